package org.welvelix.services.jcr.core;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Stands in for the platform's node with access control.
 */
public interface ExtendedNode extends Node {
  void clearACL() throws RepositoryException;

  void setPermissions(Map<String, String[]> permissions) throws RepositoryException;
}
