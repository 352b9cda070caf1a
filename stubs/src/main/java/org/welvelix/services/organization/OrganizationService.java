package org.welvelix.services.organization;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Stands in for the platform's organization service: holds the groups that it is given by id.
 */
public class OrganizationService {
  private final GroupHandler groupHandler;

  public OrganizationService(List<String> groupIds) {
    groupHandler = new GroupHandler(groupIds.stream().map(Group::new).collect(Collectors.toList()));
  }

  public GroupHandler getGroupHandler() {
    return groupHandler;
  }
}
