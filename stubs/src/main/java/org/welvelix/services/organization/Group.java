package org.welvelix.services.organization;

/**
 * Stands in for the platform's group: an id such as "/spaces/staff", named by its last segment.
 */
public class Group {
  private final String id;

  public Group(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String getGroupName() {
    return id.substring(id.lastIndexOf('/') + 1);
  }
}
