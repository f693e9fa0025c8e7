/*
 * Hosts the verification wizard in a FrameLayout it creates with a fixed id, and swaps the step
 * fragments into it through the child fragment manager. Each step replaces the one before it and
 * is pushed on the back stack under its class name, so the stack can later be unwound to a named
 * step. While the fragment is resumed, it listens for the verification-done broadcast and, on
 * success, pops back to the CallerIdFragment step. The fields hold the phone number, number type,
 * method, state and back flag, which the steps share through the getters and setters.
 */
package wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import app.control.VoipUserAccount;
import app.verification.CallerIdFragment;

import finarea.MobileVoip.enums.VerificationState;
import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import keycollect.MobiCalls.R;

import shared.MobileVoip.BroadcastHelper;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The caller-ID verification wizard. It holds what the steps share and shows them one after the
 * other, each with its class name as tag and back-stack name; the first step is CallerIdFragment,
 * to which a successful verification returns.
 */
public class VerificationHost extends BaseFragment {

    private String phoneNumber = null;
    private UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Mobile;
    private VoipUserAccount.PhoneVerification.VerificationMethod verificationMethod = VoipUserAccount.PhoneVerification.VerificationMethod.Unspecified;
    private VerificationState state = null;
    private boolean canGoBack = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout wizard = new FrameLayout(getContext());
        // showStep replaces into the container with this id; without the id, the transaction would
        // find no container.
        wizard.setId(R.id.verification_wizard);
        return wizard;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only on a fresh start. After recreation, the child fragment manager restores the
        // steps itself, and adding the first step again would put a duplicate on the stack.
        if (savedInstanceState == null) {
            showStep(new CallerIdFragment());
        }
    }

    public void showStep(Fragment step) {
        // The class name is both the tag and the back-stack name, so two steps of the same class
        // share one name.
        String tag = step.getClass().getName();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.verification_wizard, step, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastHelper.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                if (intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false)) {
                    // Flag 0 pops every step added after the latest CallerIdFragment entry and
                    // keeps that entry shown. A broadcast without the success extra counts as a
                    // failure and leaves the wizard where it is.
                    getChildFragmentManager().popBackStack(CallerIdFragment.class.getName(), 0);
                }
            }
        });
        // The base method is called after this subscription, and the base version subscribes
        // nothing.
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public UserAccount.PhoneNumberType getPhoneNumberType() {
        return phoneNumberType;
    }

    public VoipUserAccount.PhoneVerification.VerificationMethod getVerificationMethod() {
        return verificationMethod;
    }

    public void setVerificationMethod(VoipUserAccount.PhoneVerification.VerificationMethod verificationMethod) {
        this.verificationMethod = verificationMethod;
    }

    public void setVerificationState(VerificationState state) {
        this.state = state;
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }
}
