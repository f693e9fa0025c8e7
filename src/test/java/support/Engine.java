package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import finarea.MobileVoip.ui.activities.MainActivity;

import org.robolectric.Robolectric;

import shared.MobileVoip.MobileApplication;

/**
 * The test's side of the engine and of the phone: the engine's answers through the app's own
 * IUserAccount, and what the app sent.
 */
public class Engine {

    public static MobileApplication app() {
        return MobileApplication.instance;
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the permission request the main screen makes when it starts
        shadowOf(app()).clearNextStartedActivities();
        return activity;
    }

    public static String text(int id) {
        return app().getString(id);
    }

    /** Waits for the app's worker threads until the engine was asked for the request. */
    public static void awaitRequest(String request) throws InterruptedException {
        for (int i = 0; i < 500 && !requested(request); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("no request " + request + " in " + requests(), requested(request));
    }

    public static boolean requested(String request) {
        synchronized (CJavaVoipCommonCodebaseItf.class) {
            for (String made : CJavaVoipCommonCodebaseItf.requests) {
                if (made.startsWith(request)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the button with that text in the view tree; false when there is none. */
    public static boolean click(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
                return child.performClick();
            }
            if (child instanceof ViewGroup && click((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts a list screen shows. */
    public static List<String> listed(Fragment screen) {
        ListView list = (ListView) ((ViewGroup) screen.getView()).getChildAt(((ViewGroup) screen.getView()).getChildCount() - 1);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    public static Intent last(String action) {
        List<Intent> sent = broadcasts(action);
        assertTrue("no broadcast " + action, sent.size() > 0);
        return sent.get(sent.size() - 1);
    }

    /** A phone in its home network with a SIM. */
    public static void homeNetwork() {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("26201");
        shadowOf(telephony).setNetworkOperator("26201");
    }

    /** A stored account that the engine reports as logged on. */
    public static void logOn() {
        app().userControl.setSipUserAccount("alice", "secret", "", "", -1, "", 5060);
        report(IUserAccount.UserState.LoggedOn);
    }

    public static void report(IUserAccount.UserState state) {
        app().userControl.IUserAccountUserLogonResult(IUserAccount.ConnectionType.TCP, state, 0, "");
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reference of the engine's last request of that name. */
    public static int reference(String request) {
        List<String> requests = CJavaVoipCommonCodebaseItf.requests;
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith(request)) {
                return Integer.parseInt(requests.get(i).substring(requests.get(i).lastIndexOf('#') + 1));
            }
        }
        throw new AssertionError("no request " + request + " in " + requests);
    }

    public static List<String> requests() {
        return CJavaVoipCommonCodebaseItf.requests;
    }

    /** The broadcasts sent with that action, oldest first. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
