/*
 * Shows a short toast with the new user state's friendly text on the main activity's UI thread.
 * Nothing happens without an activity, and the previous state is not used.
 */
package app.dialogs;

import android.widget.Toast;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import finarea.MobileVoip.ui.activities.MainActivity;

/**
 * Tells the user on the main screen that their state has changed.
 */
public class UserStateNotifier {

    public static void notifyUserState(final MainActivity activity, final IUserAccount.UserState current, IUserAccount.UserState previous) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, current.toUserFriendlyString(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
