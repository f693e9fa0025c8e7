/*
 * Both methods write through Logger: track writes a debug line tagged "Track." plus the category
 * name, and log writes an info line tagged "Log." plus the area name.
 */
package shared.MobileVoip;

import util.Logger;

/**
 * Application-wide log lines, by tracking category and by log area.
 */
public class AppServices {

    public enum TrackCategory {
        Creation,
        VCCB,
        User
    }

    public enum LogArea {
        Application
    }

    public static final AppServices instance = new AppServices();
    public static final AppServices logger = instance;

    public void track(TrackCategory category, String message) {
        Logger.debug("Track." + category, message);
    }

    public void log(LogArea area, String message) {
        Logger.info("Log." + area, message);
    }
}
