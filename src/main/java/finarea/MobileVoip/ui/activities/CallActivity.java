/*
 * Builds the call screen in code from the Intent's "name" and "number" extras. Its buttons forward
 * to the application's media controller and call service. On creation the screen raises
 * CallManager's call count and takes the screen wake lock. Hanging up ends the call in the call
 * service and then has CallManager stop it for this activity.
 */
package finarea.MobileVoip.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.CallManager;

import keycollect.MobiCalls.R;

import shared.MobileVoip.MobileApplication;

/**
 * The screen of a running call: who is called, mute, speaker and hang up.
 */
public class CallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept final so the anonymous click listeners can use it.
        final MobileApplication app = MobileApplication.instance;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        // A missing extra leaves the text empty.
        name.setText(getIntent().getStringExtra("name"));
        TextView number = new TextView(this);
        number.setText(getIntent().getStringExtra("number"));
        root.addView(name);
        root.addView(number);
        root.addView(button(R.string.CallActivity_Mute, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.mediaController.toggleMute();
            }
        }));
        root.addView(button(R.string.CallActivity_Speaker, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.mediaController.toggleSpeaker();
            }
        }));
        root.addView(button(R.string.CallActivity_HangUp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call service ends the call before CallManager is told to stop it with this
                // activity.
                app.callService.endCall();
                CallManager.getInstance().stopCall(CallActivity.this);
            }
        }));
        setContentView(root);

        CallManager.getInstance().incrementCallCount(this);
        // This is the lock that ServiceHolder.releaseResources turns off again.
        CallManager.getInstance().setScreenWakeLock(this, true);
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Only closes the screen; it does not end the call.
     */
    public void finishCallUi() {
        finish();
    }
}
