/*
 * Builds, in code, a phone-number field and three buttons, one per verification method. Each
 * button calls submit with its method. submit checks the number, starts the request that matches
 * the method through the account control, stores the number and method in the host, and shows the
 * code-entry step. The host comes from setHost or, if none was set, from the parent fragment when
 * the view is created.
 */
package app.verification;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.control.VoipUserAccount.PhoneVerification.VerificationMethod;

import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import keycollect.MobiCalls.R;

import wizard.VerificationHost;

/**
 * The number to verify and how: by text message, by a phone call, or with a code the user already
 * has. The code is then entered in VerificationCodeFragment.
 */
public class NumberEntryFragment extends BaseFragment {

    /**
     * Given through setHost before the view exists, or taken from the parent fragment in
     * onCreateView.
     */
    private VerificationHost host = null;
    private boolean canGoBack = false;
    private EditText numberField;

    public void setHost(VerificationHost host) {
        this.host = host;
    }

    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A host passed through setHost, as CallerIdFragment does, wins over the parent fragment.
        if (host == null) {
            host = (VerificationHost) getParentFragment();
        }
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        numberField = new EditText(getContext());
        // Opens the phone keypad for this field.
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(numberField);
        root.addView(methodButton(R.string.NumberEntry_Text, VerificationMethod.Text));
        root.addView(methodButton(R.string.NumberEntry_Call, VerificationMethod.PhoneCall));
        root.addView(methodButton(R.string.NumberEntry_HaveCode, VerificationMethod.Validate));
        return root;
    }

    /**
     * The method is final so the anonymous click listener can capture it. Each button therefore
     * submits its own method.
     */
    private Button methodButton(int text, final VerificationMethod method) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(method);
            }
        });
        return button;
    }

    /**
     * An empty number is refused. Text waits for the SMS retriever before it asks for the
     * message; Validate asks nothing, the user has a code.
     */
    private void submit(VerificationMethod method) {
        // Trimming makes input of only spaces count as empty.
        String number = numberField.getText().toString().trim();
        if (number.isEmpty()) {
            getApp().userControl.showToast(getString(R.string.NumberEntry_MissingNumber), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        // Both requests receive the trimmed text as typed. No normalization happens at this point.
        if (method == VerificationMethod.Text) {
            getApp().userControl.startSmsRetriever(number);
        } else if (method == VerificationMethod.PhoneCall) {
            getApp().userControl.requestNarratorVerification(number);
        }
        // The number and method are stored in the host for all three methods, before the next step
        // is shown.
        host.setPhoneNumber(number);
        host.setVerificationMethod(method);
        host.showStep(new VerificationCodeFragment());
    }
}
