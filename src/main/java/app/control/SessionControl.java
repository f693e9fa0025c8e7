package app.control;

import finarea.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

/**
 * The session of the signed-in user: whether it is logged off, and the call it holds.
 */
public class SessionControl {

    private boolean loggedOff = true;

    public void setLoggedOff(boolean loggedOff) {
        this.loggedOff = loggedOff;
    }

    public boolean isLoggedOff() {
        return loggedOff;
    }

    /**
     * A session that ends leaves no call behind.
     */
    public void reset() {
        if (BaseActivity.isCallActive()) {
            stopCalls();
            endCall("", null);
        }
    }

    public void stopCalls() {
        CallManager.getInstance().stopCall(null);
    }

    public void endCall(String reason, Object data) {
        MobileApplication.instance.callService.endCall();
    }
}
