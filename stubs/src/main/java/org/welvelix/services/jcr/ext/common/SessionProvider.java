package org.welvelix.services.jcr.ext.common;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.security.ConversationState;

/**
 * Stands in for the platform's session provider: logs in to a workspace of the repository.
 */
public class SessionProvider {
  public SessionProvider(ConversationState conversationState) {
  }

  public static SessionProvider createSystemProvider() {
    return new SessionProvider(null);
  }

  public Session getSession(String workspaceName, Repository repository) throws RepositoryException {
    return repository.login(workspaceName);
  }
}
