package org.welvelix.services.organization;

import java.util.Arrays;
import java.util.List;

import org.welvelix.commons.utils.ListAccess;

/**
 * Stands in for the platform's group handler, over the groups that the organization holds.
 */
public class GroupHandler {
  private final List<Group> groups;

  GroupHandler(List<Group> groups) {
    this.groups = groups;
  }

  /** The groups whose id contains the keyword, case ignored. */
  public ListAccess<Group> findGroupsByKeyword(String keyword) {
    Group[] found = groups.stream().filter(group -> group.getId().toLowerCase().contains(keyword.toLowerCase())).toArray(Group[]::new);
    return new ListAccess<>() {
      public Group[] load(int index, int length) {
        return Arrays.copyOfRange(found, index, index + length);
      }

      public int getSize() {
        return found.length;
      }
    };
  }
}
