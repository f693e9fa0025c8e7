package app.tasks;

import shared.MobileVoip.MobileApplication;
import util.Logger;

/**
 * Stand-in for the outside device fingerprint service, which this program does not have: it logs the request.
 */
public class FingerprintTask {

    private final MobileApplication application;

    public FingerprintTask(MobileApplication application) {
        this.application = application;
    }

    public void execute() {
        Logger.debug("FingerprintTask", "requested for " + application.userControl.getUserName());
    }
}
