package org.welvelix.services.jcr.access;

/**
 * Stands in for the platform's permission names.
 */
public class PermissionType {
  public static final String[] ALL = {"read", "add_node", "set_property", "remove"};
}
