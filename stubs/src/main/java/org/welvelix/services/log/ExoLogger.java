package org.welvelix.services.log;

import org.slf4j.LoggerFactory;

/**
 * Stands in for the platform's ExoLogger: hands on to SLF4J.
 */
public class ExoLogger {
  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
