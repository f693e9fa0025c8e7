package report;

import util.Logger;

/**
 * Stand-in for the outside error reporting service, which this program does not have: it logs
 * what it is given.
 */
public class ErrorReporter {

    public static void report(String error) {
        Logger.error("ErrorReporter", "report: " + error);
    }

    public static void setUserName(String userName) {
        Logger.debug("ErrorReporter", "user: " + userName);
    }

    public static void log(String message) {
        Logger.debug("ErrorReporter", message);
    }
}
