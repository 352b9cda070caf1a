package org.welvelix.services.cms.impl;

import java.text.Normalizer;

/**
 * Stands in for the platform's document utilities.
 */
public class Utils {
  /** Drops accents and makes "-" of each character other than a letter, digit, ".", "-" or "_". */
  public static String cleanString(String name) {
    return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\p{L}\\p{N}._-]", "-");
  }
}
