package org.welvelix.container;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the platform's container: holds the components registered with it.
 */
public class ExoContainer {
  private final List<Object> components = new ArrayList<>();

  public void registerComponentInstance(Object component) {
    components.add(component);
  }

  public Object getComponentInstanceOfType(Class<?> type) {
    return components.stream().filter(type::isInstance).findFirst().orElse(null);
  }
}
