/*
 * Starts and stops the shared VoIP engine and publishes its lifecycle. start hands every callback
 * interface to the engine's Init, runs the app bootstrap and moves the state from Starting to
 * Started. stop calls the engine's Exit and moves from Stopping to Stopped. Each state change is
 * logged and broadcast, and reaching Stopped schedules the whole process to be killed a few
 * seconds later. The started flag makes a second start, or a stop before start, return false
 * without doing anything.
 */
package app.control;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CLock;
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

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import finarea.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.AppServices;
import util.AppBootstrap;
import util.BatchScope;
import util.Logger;

public class VoipBaseController {

    /**
     * Set only after Init and the bootstrap return, so a throw there leaves it false while the
     * state stays Starting.
     */
    private boolean started = false;

    private VoipState state = VoipState.Unstarted;

    private Context context;

    public VoipBaseController(Context context) {
        this.context = context;

        CJavaVoipCommonCodebaseItf.getInstance();
    }

    /**
     * Synchronized together with getState, so readers see the state either before or after a
     * change. The broadcast carries the state's value, not its name.
     */
    private synchronized void setState(VoipState newState) {

        BatchScope.begin();
        try {
            AppServices.logger.log(AppServices.LogArea.Application, "Voip base is " + newState.toString());
            this.state = newState;

            if (newState == VoipState.Stopped) {
                // Wait a little, then kill process
                final boolean bIsSlowDevice = BaseActivity.isSlowDevice();
                // Example: on a device reported as slow the kill fires after 5000 ms, otherwise
                // after 2000 ms; the broadcast below still goes out first. new Handler() needs a
                // Looper on the calling thread.
                int iKillProcessDelay = (bIsSlowDevice) ? 5000 : 2000;

                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug("AppVVCBControl", ">>>>>>>>>> KILL PROCESS <<<<<<<");
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }, iKillProcessDelay
                );
            }

            Intent stateIntent = new Intent("finarea.MobileVoip.Value.VCCB_STATE");
            stateIntent.putExtra("finarea.MobileVoip.Value.CURRENT_STATE", newState.getValue());

            // Only the trace runs under CLock; the broadcast is sent after the lock is released.
            CLock.getInstance().myLock();
            try {
                BatchScope.trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", newState.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }

            context.sendBroadcast(stateIntent);
        }
        finally {
            BatchScope.end();
        }
    }

    public synchronized VoipState getState() {
        return state;
    }

    public boolean start(ICallControl iCallControl, IConnections iConnections, IUserAlert iUserAlert,
                         IConfigurationStorage iConfigurationStorage, IMedia iMedia, IUserAccount iUserAccount,
                         IP2P ip2p, IChat chat, IStorage chatStorage, ICharge iCharge, IPhone2PhoneControl iPhone2PhoneControl,
                         ISms iSms, ILocalAccess iLocalAccess, ITest iTest, INotiboxMessage iNotiboxMessage, IPayment iPayment) {

        if (!started) {

            BatchScope.begin();
            try {
                // Starting is broadcast before Init, so receivers see the engine coming up.
                setState(VoipState.Starting);

                CJavaVoipCommonCodebaseItf.getInstance().Init(iCallControl, iConnections,
                        iUserAlert, iConfigurationStorage, iMedia,
                        iUserAccount, ip2p, chat, chatStorage,
                        iCharge, iPhone2PhoneControl, iSms,
                        iLocalAccess, iTest, iNotiboxMessage, iPayment);

                AppBootstrap.getInstance().initialize();

                setState(VoipState.Started);
                started = true;

                return true;
            } finally {
                BatchScope.end();
            }
        }
        return false;
    }

    public boolean stop() {
        BatchScope.begin();
        try {
            if (!started) {
                return false;
            }

            // Setting Stopped also schedules the process kill, so code that runs after stop
            // returns has only that delay to finish.
            setState(VoipState.Stopping);

            CJavaVoipCommonCodebaseItf.getInstance().Exit();

            setState(VoipState.Stopped);
            started = false;
        }
        finally {
            BatchScope.end();
        }
        return true;
    }
}
