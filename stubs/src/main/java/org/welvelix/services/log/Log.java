package org.welvelix.services.log;

import org.slf4j.Logger;

/**
 * Stands in for the platform's Log: hands on to an SLF4J logger, which fills "{}" placeholders
 * and prints a trailing exception.
 */
public class Log {
  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String format, Object... arguments) {
    logger.debug(format, arguments);
  }

  public void info(String format, Object... arguments) {
    logger.info(format, arguments);
  }

  public void error(String format, Object... arguments) {
    logger.error(format, arguments);
  }
}
