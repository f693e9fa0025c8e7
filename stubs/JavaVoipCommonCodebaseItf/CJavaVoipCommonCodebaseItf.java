// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf;

import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.Charge.ICharge;
import JavaVoipCommonCodebaseItf.Chat.IChat;
import JavaVoipCommonCodebaseItf.Chat.IStorage;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Connections.IConnections;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.Media.IMedia;
import JavaVoipCommonCodebaseItf.Notibox.INotiboxMessage;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.Payment.IPayment;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.Test.ITest;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The engine's entry. Init starts an empty engine session and keeps the app's interfaces, through
 * which the real engine answers; here a test plays the engine on them. Every request is written
 * down in requests ("Name arg ..."), so that what the app asked can be seen.
 */
public class CJavaVoipCommonCodebaseItf {
    private static final CJavaVoipCommonCodebaseItf instance = new CJavaVoipCommonCodebaseItf();

    public static final List<String> requests = new ArrayList<>();
    /** Permission queries answer true unless a test's own call put their name here. */
    public static final Set<String> refused = new HashSet<>();
    private static int nextReference = 0;

    public IUserAccount userAccount;
    public IUserAlert userAlert;
    public IMedia media;
    public ITest test;
    public ILocalAccess localAccess;
    public IConfigurationStorage configurationStorage;

    public static CJavaVoipCommonCodebaseItf getInstance() {
        return instance;
    }

    public void Init(ICallControl iCallControl, IConnections iConnections, IUserAlert iUserAlert,
                     IConfigurationStorage iConfigurationStorage, IMedia iMedia, IUserAccount iUserAccount,
                     IP2P ip2p, IChat chat, IStorage chatStorage, ICharge iCharge, IPhone2PhoneControl iPhone2PhoneControl,
                     ISms iSms, ILocalAccess iLocalAccess, ITest iTest, INotiboxMessage iNotiboxMessage, IPayment iPayment) {
        requests.clear();
        refused.clear();
        JavaVoipCommonCodebaseItf.UserAccount.UserAccount.reset();
        JavaVoipCommonCodebaseItf.Media.Media.getInstance().MuteMicrophone(false);
        userAlert = iUserAlert;
        configurationStorage = iConfigurationStorage;
        media = iMedia;
        userAccount = iUserAccount;
        localAccess = iLocalAccess;
        test = iTest;
    }

    public void Exit() {
        requests.add("Exit");
        userAccount = null;
        userAlert = null;
        media = null;
        test = null;
        localAccess = null;
    }

    /**
     * Writes down a request, hands out a fresh reference into ids (when given, written down as
     * " #reference") and accepts it.
     */
    public static synchronized int request(int[] ids, String request) {
        if (ids != null) {
            ids[0] = ++nextReference;
            request += " #" + ids[0];
        }
        requests.add(request);
        return 0;
    }

    public static boolean allowed(String query) {
        return !refused.contains(query);
    }
}
