package org.welvelix.services.security;

/**
 * Stands in for the platform's conversation state. Nobody signs in to the stand-in host, so no
 * thread has a current user, as in a scheduled run.
 */
public class ConversationState {
  public static ConversationState getCurrent() {
    return null;
  }
}
