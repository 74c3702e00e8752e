/*
 * Sink for the library's log messages at debug, warn and error levels.
 */
package io.rollout.logging;

public interface Logger {
    void debug(String message);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);
}
