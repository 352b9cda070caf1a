package org.welvelix.services.jcr.util;

/**
 * Stands in for the platform's JCR text utilities: hands on to Jackrabbit's.
 */
public class Text {
  public static String escapeIllegalJcrChars(String name) {
    return org.apache.jackrabbit.util.Text.escapeIllegalJcrChars(name);
  }
}
