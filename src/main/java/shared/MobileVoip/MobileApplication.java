/*
 * Builds the application's controllers when the application is created. It first sets itself as
 * the static instance and opens the private preferences. Session, configuration, network info and
 * contacts are joined into the user control; network info also goes to the media controller, the
 * ring-tone player to the call service, and the contacts to the SMS store. Finally it starts the
 * VoIP base controller, with the user control, configuration, media, call service and diagnostics
 * in its interface slots and the other slots left null. exit raises the exiting flag and then
 * stops that controller.
 */
package shared.MobileVoip;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.control.AppUserControl;
import app.control.CallService;
import app.control.ClientControl;
import app.control.ConfigFlagSource;
import app.control.ConfigurationProxy;
import app.control.DiagnosticTestController;
import app.control.MediaController;
import app.control.NetworkInfo;
import app.control.ResourceFlagReader;
import app.control.RingTonePlayer;
import app.control.SessionControl;
import app.control.SettingsControl;
import app.control.SmsStore;
import app.control.VerificationControl;
import app.control.VoipBaseController;
import app.control.VoipContacts;

/**
 * Creates every controller, joins them and starts the engine with the program's implementations
 * of its interfaces.
 */
public class MobileApplication extends Application {

    /**
     * Set in onCreate; anything that reads it before then sees null.
     */
    public static MobileApplication instance = null;

    public SharedPreferences preferences;
    public ConfigFlagSource flagReader;
    public AppUserControl userControl;
    public CallService callService;
    public VerificationControl verificationControl;
    public MediaController mediaController;
    public RingTonePlayer ringTonePlayer;
    public DiagnosticTestController diagnosticTestController;
    public NetworkInfo networkInfo;
    public VoipContacts voipContacts;
    public SmsStore smsStore;
    public VoipBaseController voipBaseController;

    private Analytics analytics;
    private boolean exiting = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any controller is built, so instance is already set while they are being
        // constructed.
        instance = this;
        // The name is the package plus "_preferences", which is the name the default shared
        // preferences use.
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        flagReader = new ResourceFlagReader(this);
        analytics = new Analytics();

        SessionControl sessionControl = new SessionControl();
        ConfigurationProxy configuration = new ConfigurationProxy(this);
        networkInfo = new NetworkInfo(this);
        voipContacts = new VoipContacts();
        userControl = new AppUserControl(this, 0);
        // The user control gets all its collaborators here, before the engine is started with it
        // below.
        userControl.setControls(sessionControl, configuration, networkInfo, new SettingsControl(), voipContacts, new ClientControl(this));

        mediaController = new MediaController(this);
        mediaController.setContext(this);
        mediaController.setNetworkInfo(networkInfo);
        ringTonePlayer = new RingTonePlayer(this);
        callService = new CallService(this, ringTonePlayer);
        verificationControl = new VerificationControl(this);
        diagnosticTestController = new DiagnosticTestController(this);
        smsStore = new SmsStore(this, voipContacts);

        voipBaseController = new VoipBaseController(this);
        // userControl fills two of the interface slots; every slot without an implementation gets
        // null.
        voipBaseController.start(null, null, userControl, configuration, mediaController, userControl,
                null, null, null, null, null, null, callService, diagnosticTestController, null, null);
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * The balance text last reported by the engine.
     */
    public String getPurchaseLabel() {
        return userControl.getSettings().label;
    }

    public boolean isExiting() {
        return exiting;
    }

    public void exit() {
        // The flag is set before the stop, so isExiting already returns true while the controller
        // is stopping.
        exiting = true;
        voipBaseController.stop();
    }
}
