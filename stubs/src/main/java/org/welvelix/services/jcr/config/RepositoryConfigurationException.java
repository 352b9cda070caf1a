package org.welvelix.services.jcr.config;

/**
 * Stands in for the platform's exception for a repository that is not configured.
 */
public class RepositoryConfigurationException extends Exception {
}
