package finarea.MobileVoip.ui.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.control.CallManager;
import app.control.VoipUserAccount;

import shared.MobileVoip.MobileApplication;

/**
 * Base of the app's activities: knows the current and last activity, shows the account control's
 * toasts and alert dialogs, and holds what a call keeps while it runs.
 */
public class BaseActivity extends FragmentActivity {

    public static BaseActivity currentActivity = null;
    public static BaseActivity lastActivity = null;

    private static boolean exitApplication = false;
    private static int pendingAlertId = -1;

    private final ServiceHolder serviceHolder = new ServiceHolder();

    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("finarea.MobileApplication.Value.ALERTDIALOG_ID", -1);
            if (currentActivity == BaseActivity.this) {
                showAlert(MobileApplication.instance.userControl.getAlert(id));
            } else if (currentActivity == null) {
                pendingAlertId = id;
            }
        }
    };

    /**
     * The call's foreground service, when one runs, and the resources a call holds.
     */
    public class ServiceHolder {
        private Service foregroundService = null;

        public boolean isServiceForeground() {
            return foregroundService != null;
        }

        public Service getForegroundService() {
            return foregroundService;
        }

        public void releaseResources() {
            CallManager.getInstance().setScreenWakeLock(BaseActivity.this, false);
        }
    }

    public static boolean isSlowDevice() {
        return ((ActivityManager) MobileApplication.instance.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }

    public static boolean isCallActive() {
        return CallManager.getInstance().getActiveCallCount() > 0;
    }

    /**
     * Once set, every activity that comes to the front closes.
     */
    public static void setExitApplication(boolean exit) {
        exitApplication = exit;
    }

    /**
     * Alerts are received while the activity exists: the activity in front shows one; one raised
     * while no activity is in front shows when one comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(alertReceiver, new IntentFilter("finarea.MobileApplication.Value.ALERTDIALOG"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(alertReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        if (exitApplication) {
            finish();
        }
        showPendingAlert();
    }

    @Override
    protected void onPause() {
        lastActivity = this;
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onPause();
    }

    public ServiceHolder getServiceHolder() {
        return serviceHolder;
    }

    public Drawable loadDrawable(int id) {
        return ContextCompat.getDrawable(this, id).mutate();
    }

    private void showPendingAlert() {
        VoipUserAccount.AlertContent alert = MobileApplication.instance.userControl.getAlert(pendingAlertId);
        pendingAlertId = -1;
        showAlert(alert);
    }

    private void showAlert(VoipUserAccount.AlertContent alert) {
        if (alert == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(alert.title).setMessage(alert.message);
        if (alert.positiveButton != null) {
            builder.setPositiveButton(alert.positiveButton.label, alert.positiveButton.listener);
        }
        if (alert.negativeButton != null) {
            builder.setNegativeButton(alert.negativeButton.label, alert.negativeButton.listener);
        }
        builder.show();
    }

    public void showPopupToast(Intent popUp) {
        String title = popUp.getStringExtra("finarea.MobileApplication.Value.POPUP_TOAST_TITLE");
        String text = popUp.getStringExtra("finarea.MobileApplication.Value.POPUP_TOAST_TEXT");
        Toast toast = Toast.makeText(this, title == null ? text : title + "\n" + text,
                popUp.getIntExtra("finarea.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_SHORT));
        toast.setGravity(popUp.getIntExtra("finarea.MobileApplication.Value.POPUP_TOAST_GRAVITY", 0), 0, 0);
        toast.show();
    }

    /**
     * The account control calls this before it stores the new state, so the call-type buttons
     * are rebuilt afterwards, on the main thread.
     */
    public void onUserLoggedOn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.instance != null) {
                    MainActivity.instance.showCallTypes();
                }
            }
        });
    }

    /**
     * The innermost visible fragment's class name, or null when none is shown.
     */
    public String getTopFragmentName() {
        String name = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        while (fragments != null) {
            Fragment visible = null;
            for (Fragment fragment : fragments) {
                if (fragment.isVisible()) {
                    visible = fragment;
                }
            }
            if (visible == null) {
                break;
            }
            name = visible.getClass().getName();
            fragments = visible.getChildFragmentManager().getFragments();
        }
        return name;
    }

    /**
     * Regular phone call, when a call cannot go through the app.
     */
    public void startCallFallback(int callType, String phoneNumber, String name) {
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
    }

    /**
     * Shows a destination of the main screen's menu.
     */
    public void navigateTo(int navId, Bundle args) {
        startActivity(new Intent(this, MainActivity.class).putExtra("navId", navId).putExtra("args", args));
    }
}
