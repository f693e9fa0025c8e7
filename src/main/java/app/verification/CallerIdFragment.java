/*
 * Lists the account's verified numbers and lets the user start an automatic verification, then
 * moves the parent wizard to its next step once that request reports it is verified. A tap on "Add
 * number" stores the request in a field. The verification-update broadcast reads that field, and
 * the field is set back to null after one step is shown. A phone-verification broadcast redraws
 * the list from FillMenuItems. The fragment must sit inside a VerificationHost parent.
 */
package app.verification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.control.VoipUserAccount;

import finarea.MobileVoip.enums.VerificationState;
import finarea.MobileVoip.ui.fragments.ListScreenFragment;

import keycollect.MobiCalls.R;

import shared.MobileVoip.BroadcastHelper;
import shared.MobileVoip.BroadcastSubscription;

import wizard.VerificationHost;

/**
 * First step of the caller-ID wizard: the account's verified numbers, and "Add number", which
 * asks for an automatic verification. Its result leads to the number to call
 * (AutoVerifyCallerIdFragment) or, when it failed, to entering a number.
 */
public class CallerIdFragment extends ListScreenFragment {

    /**
     * The pending request from "Add number". It is null when none is waiting or once its result
     * has been handled.
     */
    private VoipUserAccount.PhoneVerification request = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        addButton(R.string.CallerId_AddNumber, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new tap replaces any earlier pending request, so only the newest one is
                // checked when updates arrive.
                request = getApp().userControl.requestAutoVerification();
            }
        });
        // Filled once here and redrawn on each PHONE_VERIFICATION_UPDATE broadcast.
        show(getApp().userControl.FillMenuItems());
        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.subscribe("finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastHelper.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                onVerificationUpdate();
            }
        });
        broadcastSubscription.subscribe("finarea.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastHelper.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                show(getApp().userControl.FillMenuItems());
            }
        });
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    private void onVerificationUpdate() {
        // Updates that come with no request pending, or before it is verified, are ignored. The
        // request is kept so a later update can act on it.
        if (request == null || !request.isVerified()) {
            return;
        }
        // The cast holds only when this fragment is a child of a VerificationHost; any other
        // parent throws ClassCastException here.
        VerificationHost host = (VerificationHost) getParentFragment();
        // Only rcSuccess leads to the step with the number from the request. Every other result
        // code leads to manual number entry.
        if (request.getResultCode() == VoipUserAccount.PhoneVerification.VerificationResultCode.rcSuccess) {
            AutoVerifyCallerIdFragment next = new AutoVerifyCallerIdFragment();
            next.setAutoVerifyNumber(request.getPhoneNumber());
            host.showStep(next);
        } else {
            NumberEntryFragment next = new NumberEntryFragment();
            next.setHost(host);
            host.setVerificationState(VerificationState.addCallerId);
            host.showStep(next);
        }
        // Cleared so a later broadcast cannot show a step again for a request that was already
        // handled.
        request = null;
    }
}
