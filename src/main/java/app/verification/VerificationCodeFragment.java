/*
 * Drives the screen where the user types a verification code received by SMS or phone call, or
 * already held for validation. onCreateView picks the texts and timer from the host's verification
 * method, and the resend or redial countdown is restored from saved state or the arguments bundle.
 * Submitting hands the number and code to userControl. Two broadcast subscriptions call
 * refreshVerificationState, which reads userControl's requests and sends a Verification_Done
 * broadcast for success or failure. Most shared state is read or changed while holding the CLock
 * lock.
 */
package app.verification;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.control.VoipUserAccount.PhoneVerification;
import app.control.VoipUserAccount.PhoneVerification.VerificationResultCode;

import finarea.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import keycollect.MobiCalls.R;

import shared.MobileVoip.BroadcastHelper;
import shared.MobileVoip.BroadcastSubscription;

import util.BatchScope;
import util.Logger;

import wizard.VerificationHost;

public class VerificationCodeFragment extends BaseFragment {
	
	/**
	 * Parent fragment cast in onAttach and cleared in onDetach, so methods that use it are only
	 * valid while attached.
	 */
	private VerificationHost host = null;
	private EditText codeInput;
	private Button submitButton;
	private ProgressDialog progressDialog;
	private TextView topInfoView;
	private TextView extraInfoView;
	private CountDownTimer countDownTimer;
	/**
	 * Remaining countdown in milliseconds, persisted by saveTimerValues so a recreated view
	 * resumes where it stopped.
	 */
	private long smsTimerMillis = 0;
	private long phoneTimerMillis = 0;
	/**
	 * Last validate request already reported or present when the view opened.
	 * refreshVerificationState compares against it by reference so the same request is broadcast
	 * once only.
	 */
	private PhoneVerification pendingState;
	
	private void dismissProgress()
    {
        if (null != this.progressDialog )
        {
            if (this.progressDialog.isShowing())
            {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        }
    }

	/**
	 * The empty arguments bundle guarantees onPause has somewhere to store the timer values, which
	 * onCreateView reads back when there is no saved instance state.
	 */
	public VerificationCodeFragment() {
		super();
		if (null == getArguments()) {
			setArguments(new Bundle());
		}
	}
	
	private void saveTimerValues(Bundle bundle) {
		if (bundle != null) {
			bundle.putLong("SmsTimerValue", smsTimerMillis);
			bundle.putLong("PhoneTimerValue", phoneTimerMillis);
		}
	}
	
	private void showProgress() {
		// The dialog is built only once per visible session. It is cancelable, so the user can
		// hide it while the field stays non-null, and the check below shows it again on the next
		// call.
		if (null == progressDialog) {
			progressDialog = new ProgressDialog( this.getContext(), R.style.AlertDialogCustom );
			progressDialog.setTitle(getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle));
			progressDialog.setMessage(String.format(Locale.US, getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), host.getPhoneNumber()));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	private void startPhoneCallTimer(long millis) {

		// Ticks once per second on the given duration. Each tick stores the remaining time so a
		// pause or rotation can resume it.
		countDownTimer = new CountDownTimer(millis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				String text;
				phoneTimerMillis = millisUntilFinished;
				try {
					text = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
				} catch (Exception ex) {
					Logger.error("VERIFY", "Error: " + ex.getMessage());
					text = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
				}
				// Remaining time is shown in whole seconds by integer division, e.g. 29999 ms
				// shows 29.
				extraInfoView.setText(String.format(Locale.US, text, phoneTimerMillis / 1000));
			}
			
			@Override
			public void onFinish() {
				String text = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
				CLock.getInstance().myLock();
				try {
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					// Zeroing the value means a recreated view starts no new timer, because
					// onCreateView only starts one when the value is above 0.
					phoneTimerMillis = 0;
					text = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
				} catch (Exception ex) { 
					Logger.error("VERIFY", "Error: " + ex.getMessage());
				} finally {
					extraInfoView.setText(String.format(Locale.US, text, phoneTimerMillis));
					CLock.getInstance().myUnlock();
				}
			}
		};

		countDownTimer.start();
	}

	private void startSmsTimer(long millis) {

		countDownTimer = new CountDownTimer(millis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				String text;
				smsTimerMillis = millisUntilFinished;
				try {
					text = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
				} catch (Exception ex) {
					Logger.error("VERIFY", "Error: " + ex.getMessage());
					text = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
				}
				extraInfoView.setText(String.format(Locale.US, text, smsTimerMillis / 1000));
			}
			
			@Override
			public void onFinish() {
				String text = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
				CLock.getInstance().myLock();
				try {
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					smsTimerMillis = 0;
					text = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
					// The progress dialog opened with the SMS timer is closed when the wait ends.
					// The second call after the finally block is harmless because dismissProgress
					// does nothing once the field is null.
					dismissProgress();
				} catch (Exception ex) { 
					Logger.error("VERIFY", "Error: " + ex.getMessage());
				} finally {
					extraInfoView.setText(String.format(Locale.US, text, smsTimerMillis));
					CLock.getInstance().myUnlock();
				}
				dismissProgress();
			}
		};

		countDownTimer.start();
	}
	
	private void submitCode() {
		// An empty code or unknown phone number shows a toast and returns before any request is
		// made.
		if (codeInput.getText().toString().length() == 0 || host.getPhoneNumber() == null) {
			getApp().userControl.showToast(getBaseResources().getString(R.string.EnterVerificationCodeActivity_MissingFields), Toast.LENGTH_LONG, Gravity.CENTER);
			codeInput.requestFocus();
			return;
		}
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
		CLock.getInstance().myLock();
		try {
			// Clearing the remembered request before sending makes the next validate request seen
			// by refreshVerificationState count as new, even if one was recorded earlier.
			pendingState = null;
			getApp().userControl.requestPhoneVerification(host.getPhoneNumber(), codeInput.getText().toString());
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	public static int getLayoutIds() {
		return R.layout.wizard_fragment_verification_entercode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(getLayoutIds(), container, false);
		// Reset on every view creation. The PhoneCall and Validate cases below then reload the
		// current validate request so an existing one is not reported again.
		pendingState = null;
		
		topInfoView = root.findViewById(R.id.TextView_TopInfo);
		extraInfoView = root.findViewById(R.id.TextView_ExtraInfo);
		codeInput = root.findViewById(R.id.Input_VerifyCode);
		submitButton = root.findViewById(R.id.Button_SubmitVerifyCode);
		
		// With no saved state, values stored in the arguments by onPause are used instead. A
		// missing key falls back to 20000 ms for SMS and 30000 ms for a phone call, so a first
		// visit starts a 20 s or 30 s countdown.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			smsTimerMillis = savedInstanceState.getLong("SmsTimerValue", 20000);
			phoneTimerMillis = savedInstanceState.getLong("PhoneTimerValue", 30000);
		}
		
		switch (host.getVerificationMethod()) {
		case PhoneCall:
			topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
			extraInfoView.setVisibility(View.VISIBLE);
			// A value of 0 means the earlier countdown already finished, so only the static text
			// is shown.
			if (phoneTimerMillis > 0) {
				startPhoneCallTimer(phoneTimerMillis);
			}			
			extraInfoView.setText(String.format(Locale.US, getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimerMillis / 1000));
			CLock.getInstance().myLock();
			pendingState = getApp().userControl.getValidateRequest();
			CLock.getInstance().myUnlock();
			break;
		case Text:
			topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
			extraInfoView.setVisibility(View.VISIBLE);
			if (smsTimerMillis > 0) {
				// For SMS the progress dialog stays up while the countdown runs and is closed by
				// the timer's onFinish or by onPause.
				showProgress();
				startSmsTimer(smsTimerMillis);
			}
			extraInfoView.setText(String.format(Locale.US, getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), smsTimerMillis / 1000));
			break;
		// No timer is started here and the extra info text keeps its layout state, because the
		// code is already held.
		case Validate:
			topInfoView.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));
			CLock.getInstance().myLock();
			pendingState = getApp().userControl.getValidateRequest();
			CLock.getInstance().myUnlock();
			break;
		}

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try 
				{
					// The analytics event is recorded on every click, including clicks that
					// submitCode rejects for missing fields.
					mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode), 
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					submitCode();
				}
				finally
				{
					CLock.getInstance().myUnlock();
				}
			}
		});

		return root;
	}
	

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the parent fragment to implement VerificationHost.
		host = (VerificationHost) this.getParentFragment();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}
	
	@Override
	public void onPause() {
		// Stores the remaining time in the arguments bundle so onCreateView can resume it, and
		// closes the dialog so it is not left showing after the pause.
		saveTimerValues(getArguments());
		dismissProgress();
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveTimerValues(outState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CLock.getInstance().myLock();
		try {
			// The catch also covers the case where no timer was started and the field is still
			// null.
			countDownTimer.cancel();
		} catch (Throwable ex) {}
		CLock.getInstance().myUnlock();
	}
	
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		// Both update broadcasts lead to the same refresh, which rereads both requests from
		// userControl.
		subscription.subscribe("finarea.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE",
			new BroadcastHelper.BroadcastListener() {
				@Override
				public void receive(Intent data) {
					refreshVerificationState();
				}
			}
		);
		subscription.subscribe("finarea.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE",
			new BroadcastHelper.BroadcastListener() {
				@Override
				public void receive(Intent data) {
					refreshVerificationState();
				}
			}
		);
		super.registerBroadcastReceivers(subscription);
	}
	
	private void broadcastVerificationFailure(VerificationResultCode resultCode, String msisdn) {
		// These two codes return without any broadcast.
		if (resultCode == VerificationResultCode.rcValidateInvalidCode || resultCode == VerificationResultCode.rcAccountLockVelocityExceeded) {
			return; // Normal error flow.
		}
		boolean emptyStack = true;
		boolean removeMsisdn = false;
		// Already verified and the username or caller-id limits keep the clean back stack flag and
		// the number. Every other code first rewinds the host's child back stack and is flagged to
		// remove the number instead.
		if (!(resultCode == VerificationResultCode.rcAlreadyVerified || 
				resultCode == VerificationResultCode.rcAccountUsernameVelocityExceeded || 
				resultCode == VerificationResultCode.rcAccountCliVelocityExceeded)) {
			try {
				FragmentManager manager = host.getChildFragmentManager();
				if (null != manager.findFragmentByTag(NumberEntryFragment.class.getName())) {
					// Pops back to the number entry fragment but keeps it. If only the caller-id
					// fragment exists, it is popped inclusively and going back is enabled again on
					// the host.
					manager.popBackStack(NumberEntryFragment.class.getName(), 0);
				} else if (null != manager.findFragmentByTag(CallerIdFragment.class.getName())){
					manager.popBackStack(CallerIdFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					host.setCanGoBack(true);
				}
			} catch (Exception ex) { 
				Logger.error("VERIFY", "Error: " + ex.getMessage());
			} 
			removeMsisdn = true;
			emptyStack = false;
		}
		Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", emptyStack);
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removeMsisdn);
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", host.getPhoneNumber());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", host.getPhoneNumberType().getId());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getCode());
		getBaseActivity().sendBroadcast(intent);
	}
	
	private void refreshVerificationState() {
		CLock.getInstance().myLock();
		BatchScope.begin();
		try {
			PhoneVerification verification = getApp().userControl.getLastVerificationRequest();
			PhoneVerification pendingVerification = getApp().userControl.getValidateRequest();
			// Reference comparison: a request object different from the remembered one is treated
			// as new, and null pendingState accepts any request.
			if (pendingVerification != null && (pendingState == null || pendingState != pendingVerification)) {
				// Only a request that is already verified is reported, and only once. One that is
				// still in progress is skipped.
				if (pendingVerification.isVerified()) {
					pendingState = pendingVerification;
					dismissProgress();
					// A verified request that still allows retry is reported as success, and one
					// that does not is reported as failure.
					if (pendingVerification.isRetryAllowed()) {
						broadcastVerificationSuccess(pendingVerification.getResultCode());
					} else {
						broadcastVerificationFailure(pendingVerification.getResultCode(), pendingVerification.getPhoneNumber());
					}
				}
			}
			// Checked on every refresh without the pendingState guard, so repeated update
			// broadcasts can report the same verification request again.
			if (verification != null && verification.isVerified() && !verification.isRetryAllowed()) {
				broadcastVerificationFailure(verification.getResultCode(), verification.getPhoneNumber());
			}
		} finally {
			BatchScope.end();
			CLock.getInstance().myUnlock();
		}
	}

	public void broadcastVerificationSuccess(VerificationResultCode resultCode) {
		CLock.getInstance().myLock();
		try {
			UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().userControl.getPhoneNumberInfo();

			// Copies the current PhoneInfo entries, taking the last one as the newly verified
			// number. With an empty list the array is empty and nothing is changed before
			// setPhoneNumbersInternal.
			UserAccount.PhoneInfo[] phoneInfos = new UserAccount.PhoneInfo[phoneNumberInfo.phoneVerifyInfoList.size()];
			for(int i=0;i<phoneInfos.length;i++) {
				phoneInfos[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
				if(i == phoneInfos.length-1) {
					// update account phone type of newly verified number:
					phoneInfos[i].phoneNrType = host.getPhoneNumberType();
				}
			}
			getApp().userControl.setPhoneNumbersInternal(phoneInfos, true);
		} finally {
			CLock.getInstance().myUnlock();
		}
		// The broadcast is sent after the lock is released and carries the host's number and type,
		// not values from the verification request.
		Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", host.getPhoneNumber());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", host.getPhoneNumberType().getId());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getCode());
		getBaseActivity().sendBroadcast(intent);
	}
}
