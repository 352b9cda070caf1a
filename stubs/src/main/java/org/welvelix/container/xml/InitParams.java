package org.welvelix.container.xml;

import java.util.HashMap;

/**
 * Stands in for the platform's component parameters: the value-params of a component, by name.
 */
public class InitParams extends HashMap<String, ValueParam> {
  public ValueParam getValueParam(String name) {
    return get(name);
  }
}
