package org.welvelix.container.component;

import org.welvelix.container.ExoContainer;

/**
 * Stands in for the platform's request life cycle. The stand-in container keeps no state per
 * request, so there is nothing to open or close.
 */
public class RequestLifeCycle {
  public static void begin(ExoContainer container) {
  }

  public static void end() {
  }
}
