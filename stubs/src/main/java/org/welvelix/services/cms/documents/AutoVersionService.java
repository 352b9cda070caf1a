package org.welvelix.services.cms.documents;

import javax.jcr.Node;

import org.welvelix.services.jcr.RepositoryService;

/**
 * Stands in for the platform's auto-versioning: records a version of the document's current
 * content in the stand-in repository.
 */
public class AutoVersionService {
  public void autoVersion(Node node) {
    RepositoryService.addVersion(node);
  }
}
