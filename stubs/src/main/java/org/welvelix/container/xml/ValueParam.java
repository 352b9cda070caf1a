package org.welvelix.container.xml;

/**
 * Stands in for the platform's value-param of a component's configuration.
 */
public class ValueParam {
  private final String value;

  public ValueParam(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
