package app.control;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import finarea.MobileVoip.ui.activities.BaseActivity;
import finarea.MobileVoip.ui.activities.CallActivity;

import shared.MobileVoip.MobileApplication;
import util.Logger;

/**
 * Places the calls of each type through the engine: VoIP calls get the call screen and the
 * ringback tone, callback calls ring the user's own number first, and local-access calls dial the
 * local number the engine gives for the destination.
 */
public class CallService implements ILocalAccess {

    private final Context context;
    private final ToneListener tones;
    private int callReference = 0;
    private int accessNumberReference = 0;

    public CallService(Context context, ToneListener tones) {
        this.context = context;
        this.tones = tones;
    }

    public boolean startVoip(int callType, String number, String name) {
        return placeVoipCall(number, name, null);
    }

    public boolean startDirect(BaseActivity activity, String number, String name, String photo) {
        return placeVoipCall(number, name, photo);
    }

    /**
     * A refused call sounds the busy tone and returns false, so the caller can fall back to a
     * regular call.
     */
    private boolean placeVoipCall(String number, String name, String photo) {
        int[] reference = new int[1];
        if (CallControl.getInstance().StartCall(reference, number) != 0) {
            tones.startBusy();
            return false;
        }
        callReference = reference[0];
        context.startActivity(new Intent(context, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("number", number)
                .putExtra("name", name)
                .putExtra("photo", photo));
        tones.startRingback();
        return true;
    }

    public void endCall() {
        CallControl.getInstance().EndCall(callReference);
    }

    /**
     * The user's caller id is called back and then connected to the number.
     */
    public boolean startCallBack(BaseActivity activity, String number, String name) {
        return Phone2PhoneControl.getInstance().StartCall(new int[1], MobileApplication.instance.userControl.getAccountId(), number) == 0;
    }

    public boolean startIndirect(String number, String name, BaseActivity activity) {
        return startCallBack(activity, number, name);
    }

    public void startLocalAccess(BaseActivity activity, String number, String name) {
        int[] reference = new int[1];
        if (LocalAccess.getInstance().GetAccessNumber(reference, number) == 0) {
            accessNumberReference = reference[0];
        }
    }

    @Override
    public void ILocalAccessAccessNumberResult(int iReference, int iResult, String sAccessNumber) {
        Logger.debug("CALLSERVICE", "access number " + sAccessNumber + " for " + iReference + ", result " + iResult);
        if (iReference == accessNumberReference && iResult == 0) {
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sAccessNumber)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
