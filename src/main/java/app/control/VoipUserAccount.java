/*
 * Declares the contract an account object offers on top of the shared user-account and user-alert
 * interfaces. It covers querying account info, user state and allowed actions, starting a credit
 * purchase or a phone verification, and showing toasts and dialogs. Next to these methods it holds
 * the value types the calls exchange: dialog contents with Android click listeners, settings and
 * named entries, billing and request handlers, and enums, some of which convert to and from
 * integer codes.
 */
package app.control;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public interface VoipUserAccount
        extends IUserAccount, IUserAlert
{
	/**
	 * Title, message and two buttons for one dialog; each button pairs a label with the Android
	 * listener run when it is clicked.
	 */
	class AlertContent
	{
		public String title;
		public String message;
		public AlertButton positiveButton;
		public AlertButton negativeButton;
		
		public AlertContent(String title, String message, AlertButton positiveButton, AlertButton negativeButton)
		{
			this.title = title;
			this.message = message;
			this.positiveButton = positiveButton;
			this.negativeButton = negativeButton;
		}

		public static class AlertButton
		{
			public String label;
			public DialogInterface.OnClickListener listener;
			
			public AlertButton(String label, DialogInterface.OnClickListener listener)
			{
				this.label = label;
				this.listener = listener;
			}
		}
	};

	/**
	 * The constructor sets only the listener, so label and weight start as null and enabled starts
	 * as false until they are assigned.
	 */
	public class SettingsItem
	{
		/**
		 * Declares no methods; it only gives the listener field a type.
		 */
		public interface SettingsListener {};

		public String label;
		public SettingsListener listener;
		public Float weight;
		public boolean enabled;

		public SettingsItem(SettingsListener listener)
		{
			this.listener = listener;
		}
	}

	/**
	 * Orders entries by label alone, ignoring case; priority, count and position play no part in
	 * the comparison.
	 */
	public class NamedEntry
		implements Comparable
	{
		public String label;
		public int priority;
		public int count;
		public int position;

		/**
		 * A null other entry sorts before this one (returns 1). A null label on either side throws
		 * NullPointerException. For example, "apple" against "Banana" gives a negative result, so
		 * apple comes first.
		 */
		public int compareLabels(NamedEntry otherObject)
		{
			if (otherObject == null)
			{
				return 1;
			}
			else
			{
				return this.label.compareToIgnoreCase(otherObject.label);
			}
		}

		/**
		 * Casts without checking, so comparing with anything other than a NamedEntry throws
		 * ClassCastException.
		 */
		public int compareTo(Object otherObject)
		{
			return compareLabels((NamedEntry)otherObject);
		}

		/**
		 * Returns the label, so the entry prints as its label text.
		 */
		@Override
		public String toString()
		{
			return label;
		}
	};

	/**
	 * The actions passed to canPerform to ask whether the account allows them.
	 */
	enum AccountAction
	{
		LogIn,
		LogOut,
		ManageCallerId,
		BuyCredit,
		ForgotPassword,
		CreateUser,
		SendMessage,
		CallVoip,
		CallBack,
		LocalAccess,
		ViewVOIPContacts,
		SendInvitations,
		ForgotUsername,
		MobileTopUp
	};

	enum ReceiveState
	{
		Idle(0),
		Receiving(1),
		Received(2);

		private final int value;

		ReceiveState(int value)
		{
			this.value = value;
		}

		public int getValue() { return value; }

		/**
		 * The reverse of getValue for codes 0 to 2; any other value throws
		 * InvalidParameterException, so ret is never null when returned.
		 */
		public static ReceiveState fromValue(int value)
		{
			ReceiveState ret = null;

			switch (value)
			{
				case 0:
					ret = Idle;
					break;
				case 1:
					ret = Receiving;
					break;
				case 2:
					ret = Received;
					break;

				default:
					throw new InvalidParameterException();
			}
			return ret;
		}
	}


	/**
	 * Holds an integer code for each state but, unlike ReceiveState, offers no conversion back
	 * from a code.
	 */
	public enum CreationState
	{
		Idle(0),
		Creating(1),
		Asking_Validate_Code(2),
		Wait_Request_New_Validate_Code_Result(3),
		Validating(4),
		Created(5);

		private final int value;

		CreationState(int newValue)
		{
			value = newValue;
		}

		public int getValue() { return value; }
	}

	/**
	 * The constructor takes title, text and subtitle in an order that differs from the field
	 * declarations; the empty constructor leaves all three null.
	 */
	class AlertItem
	{
		public String text;
		public String subtitle;
		public String title;

		public AlertItem(String title, String text, String subtitle)
		{
			this.text = text;
			this.subtitle = subtitle;
			this.title = title;
		}

		public AlertItem() {};
	};

	class BillingProduct {}

	interface ResultListener
	{
	}

	/**
	 * Reports either a failure or a received URL string.
	 */
	interface StatusListener
	{
		public void onFailed();
		public void onUrlReceived(String message);
	}

	/**
	 * Reports an in-app purchase as a BillingState plus flags; setUserNotified and wasUserNotified
	 * form a flag pair that the caller sets and reads.
	 */
	public interface BillingHandler
	{
		enum BillingState
		{
			Idle,
			ResolvingBillingSupported,
			RequestingProductsList,
			SelectProduct,
			InAppBillingNotPossible,
			CheckingProductAllowed,
			RequestingPurchase,
			PurchaseOk,
			PurchaseFailed,
			Error,
			Cancelled
		}

		public void setUserNotified();

		public boolean wasUserNotified();

		public BillingState getState();

		public String getErrorMessage();

		public boolean isCancelled();

		boolean isInAppBillingNotPossible();

		boolean isBusy();

	}

	/**
	 * The state of one outstanding request, which the caller can cancel and poll through getState
	 * and isDone.
	 */
	public interface RequestHandler
	{
        public enum RequestState
		{
			Idle,
			WaitResponse,
			Submitted,
			Error
		}

		public void setUserNotified();

		public void cancel();

		public RequestState getState();

		public boolean isDone();
	}

	public interface PhoneVerification
	{
        public enum VerificationMethod
		{
            Unspecified(-1),
			Text(0),
			PhoneCall(1),
			Validate(2),
            AutoVerify(3);

            private final int code;

            private VerificationMethod(int code)
            {
                this.code = code;
            }

            public int getCode()
            {
                return code;
            }

            /**
             * Unknown codes fall through default into the -1 case and map to Unspecified, so any
             * int is accepted without an exception.
             */
            public static VerificationMethod fromCode(int code)
            {
                switch(code)
                {
                    case 0: return Text;
                    case 1: return PhoneCall;
                    case 2: return Validate;
                    case 3: return AutoVerify;

                    default:
                    case -1: return Unspecified;
                }
            }
        }

		/**
		 * Codes come in numeric blocks whose names share a prefix: rcAccount in the hundreds,
		 * rcNarrator in the thousands, then rcSms, rcAutoverify and rcValidate further up. The
		 * values are not contiguous; for example, there is no 1001.
		 */
		public enum VerificationResultCode
		{
			rcUnknown(0),
			rcSuccess(1),
			rcSystemError(2),
			rcAlreadyVerified(3),

		rcNotMobileNumber(4),
		rcThirdPartyError(5),

		rcAccountCliInBlockedPrefixes(100),
		rcAccountCliInBnrFraudBlock(101),
		rcAccountCliInBlockedPRSPrefixes(102),
		rcAccountCliInvalidNumber(103),
		rcAccountCliVelocityExceeded(104),
		rcAccountUsernameVelocityExceeded(105),
		rcAccountLockVelocityExceeded(106),
		rcAccountFraudDetectionByHitList(107),
		rcAccountCliInGmsBlockedPrefixes(108),
		rcAccountCliInvalidByCarrierResult(109),
		rcPhoneVerifyDisabled(110),

		rcNarratorFailedToStartCall(1000),
		rcNarratorConnectedNoCodePlayed(1002),
		rcNarratorNoAnswer(1003),
		rcNarratorBusy(1004),

		rcSmsNotMobileNumber(10000),
		rcSmsFailed(10001),

		rcAutoverifyMaxAttemptsExceeded(20000),
		rcAutoverifyNoFreeLinenumber(20001),
		rcAutoverifyNoFreeCode(20002),
		rcAutoverifyVelocityLockAlreadySet(20003),
		rcAutoverifyNoCallStartFound(20004),
		rcAutoverifyMultipleCallEnds(20005),
		rcAutoverifyUserServerError(20006),
		rcAutoverifyMultipleCallStarts(20007),
		rcAutoverifyCallWithoutAppStart(20008),
		rcAutoverifyStarted(20009),
		rcAutoverifyCallStarted(20010),
		rcAutoverifyCancelled(20011),

		rcValidateInvalidCode(100000),
		rcValidateCodeNotFound(100001);

            private final int code;

            private VerificationResultCode(int code)
            {
                this.code = code;
            }

            public int getCode()
            {
                return code;
            }

            /**
             * Default shares the return of case 0, so any code without its own case, such as 1001
             * or 6, yields rcUnknown rather than an exception.
             */
            public static VerificationResultCode fromCode(int code)
            {
                switch (code)
                {
                    default:
                    case 0: return rcUnknown;

                    case 1: return rcSuccess;
                    case 2: return rcSystemError;
                    case 3: return rcAlreadyVerified;
					case 4: return rcNotMobileNumber;
					case 5: return rcThirdPartyError;

					case 100: return rcAccountCliInBlockedPrefixes;
					case 101: return rcAccountCliInBnrFraudBlock;
					case 102: return rcAccountCliInBlockedPRSPrefixes;
					case 103: return rcAccountCliInvalidNumber;
					case 104: return rcAccountCliVelocityExceeded;
					case 105: return rcAccountUsernameVelocityExceeded;
					case 106: return rcAccountLockVelocityExceeded;
					case 107: return rcAccountFraudDetectionByHitList;
					case 108: return rcAccountCliInGmsBlockedPrefixes;
					case 109: return rcAccountCliInvalidByCarrierResult;
					case 110: return rcPhoneVerifyDisabled;

					case 1000: return rcNarratorFailedToStartCall;
					case 1002: return rcNarratorConnectedNoCodePlayed;
					case 1003: return rcNarratorNoAnswer;
					case 1004: return rcNarratorBusy;

						case 10000: return rcSmsNotMobileNumber;
						case 10001: return rcSmsFailed;

						case 20000: return rcAutoverifyMaxAttemptsExceeded;
						case 20001: return rcAutoverifyNoFreeLinenumber;
						case 20002: return rcAutoverifyNoFreeCode;
						case 20003: return rcAutoverifyVelocityLockAlreadySet;
						case 20004: return rcAutoverifyNoCallStartFound;
						case 20005: return rcAutoverifyMultipleCallEnds;
						case 20006: return rcAutoverifyUserServerError;
						case 20007: return rcAutoverifyMultipleCallStarts;
						case 20008: return rcAutoverifyCallWithoutAppStart;
							case 20009: return rcAutoverifyStarted;
							case 20010: return rcAutoverifyCallStarted;
							case 20011: return rcAutoverifyCancelled;

					case 100000: return rcValidateInvalidCode;
					case 100001: return rcValidateCodeNotFound;
				}
			}
		}

		String getPhoneNumber();
		boolean isVerified();
		VerificationMethod getMethod();
		VerificationResultCode getResultCode();

		boolean isRetryAllowed();
	}

	public interface VerificationCallback
	{
		void onVerification(PhoneVerification verification);
	}


	IUserAccount.UserAccountInfo getAccountInfo();

    void startBuyCredit();

    boolean showBuyCreditDialog();

    String getAccountId();

	SettingsItem getSettings();

	IConfigurationStorage.ApplicationType getApplicationType();

    IUserAccount.UserState getUserState();

	boolean canPerform(AccountAction action);

	void showPopupToast(String title, String message, int duration, int gravity);

	void showAlertDialog(String title, String message, AlertContent.AlertButton positiveButton, AlertContent.AlertButton negativeButton);

	void showToast(String s, int iDuration, int iGravity);

	/**
	 * Starts the verification of the given number after the user's call to it has ended, and
	 * returns its record.
	 */
	PhoneVerification requestCallEndVerification(String number);

	ArrayList FillMenuItems();
}
