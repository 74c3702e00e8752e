/*
 * Keeps one logger in a static volatile field. setLogger replaces it for the whole process, and
 * every getLogger call reads it.
 */
package io.rollout.logging;

/**
 * Holds the logger every part of the library writes to. The default one writes to standard error.
 */
public class Logging {
    /**
     * Volatile, so a logger set on one thread is used by all threads afterwards.
     */
    private static volatile Logger logger = new Logger() {
        @Override
        public void debug(String message) {
            System.err.println("DEBUG " + message);
        }

        @Override
        public void warn(String message, Throwable throwable) {
            // The throwable is printed by its toString, without a stack trace.
            System.err.println("WARN " + message + " " + throwable);
        }

        @Override
        public void error(String message) {
            System.err.println("ERROR " + message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            System.err.println("ERROR " + message + " " + throwable);
        }
    };

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger logger) {
        Logging.logger = logger;
    }
}
