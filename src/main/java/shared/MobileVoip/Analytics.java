package shared.MobileVoip;

import util.Logger;

/**
 * Stand-in for the outside analytics service, which this program does not have: it logs the
 * events it is given.
 */
public class Analytics {

    public void trackEvent(String category, String action, String label, long value) {
        Logger.debug("Analytics", "event " + category + "/" + action + "/" + label + "=" + value);
    }

    public void logEvent(String event, String action) {
        Logger.debug("Analytics", "log " + event + ": " + action);
    }

    public void logPurchaseEvent(String event, String action, String credit) {
        Logger.debug("Analytics", "purchase " + event + ": " + action + " (" + credit + ")");
    }
}
