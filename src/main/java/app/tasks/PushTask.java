package app.tasks;

import shared.MobileVoip.MobileApplication;
import util.Logger;

/**
 * Stand-in for the outside push notification service (fetches the user's push messages), which this program does not have: it logs the request.
 */
public class PushTask {

    private final MobileApplication application;

    public PushTask(MobileApplication application) {
        this.application = application;
    }

    public void execute() {
        Logger.debug("PushTask", "requested for " + application.userControl.getUserName());
    }
}
