/*
 * Brings up MainActivity with native graphics and fakes a sign-in by setting an account and
 * calling the logon callback directly. It then prints the visible view tree and saves a PNG of the
 * window. The operator codes are set on the shadow TelephonyManager before the activity is built.
 * Idling the main looper after logon lets queued UI updates run before the screen is read.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import finarea.MobileVoip.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shared.MobileVoip.MobileApplication;

/**
 * Starts the app and its main screen under Robolectric, signs in an account with this side
 * playing the engine, prints the screen's texts and buttons and writes target/screen.png.
 * Run it with: mvn -B test -Dtest=MainScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLauncher {

    @Test
    public void start() throws Exception {
        MobileApplication app = MobileApplication.instance;
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("26201");
        shadowOf(telephony).setNetworkOperator("26201");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        app.userControl.setSipUserAccount("demo", "secret", "", "", -1, "", 5060);
        app.userControl.startSignIn("demo");
        // The logon callback is answered as the engine would, with TCP, LoggedOn, code 0 and empty
        // text.
        app.userControl.IUserAccountUserLogonResult(IUserAccount.ConnectionType.TCP, IUserAccount.UserState.LoggedOn, 0, "");
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle() + " ==");
        print(screen);
        // The bitmap size comes from the decor view, which setup has already laid out; a width or
        // height of zero would make createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /**
     * Walks the views depth-first and skips any view that is not visible, along with all its
     * children. Button and EditText both extend TextView, so they are tested first: buttons print
     * in brackets, edit fields print their hint in angle brackets, and other non-empty texts print
     * as they are. A TextView with empty text is not a ViewGroup, so it prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof EditText) {
            System.out.println("<" + ((EditText) view).getHint() + ">");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
