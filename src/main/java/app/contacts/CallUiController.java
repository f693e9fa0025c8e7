package app.contacts;

import finarea.MobileVoip.ui.activities.MainActivity;

/**
 * The main screen's call input.
 */
public class CallUiController {

    private static final CallUiController instance = new CallUiController();

    public static CallUiController getInstance() {
        return instance;
    }

    /**
     * Clears the typed number once a call has been started from it.
     */
    public void reset() {
        if (MainActivity.instance != null) {
            MainActivity.instance.numberField.setText("");
        }
    }
}
