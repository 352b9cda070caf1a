package org.welvelix.container;

/**
 * Stands in for the platform's container context: one current container for the whole process,
 * so that Quartz's worker threads find it.
 */
public class ExoContainerContext {
  private static volatile ExoContainer currentContainer;

  public static ExoContainer getCurrentContainer() {
    return currentContainer;
  }

  public static void setCurrentContainer(ExoContainer container) {
    currentContainer = container;
  }
}
