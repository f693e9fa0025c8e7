package app.control;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * What the phone's SIM and mobile network tell about where the user is.
 */
public class ClientControl {

    public enum OperatorState {
        valid,
        roaming,
        no_mobile_network,
        no_valid_Operator
    }

    private final TelephonyManager telephonyManager;

    public ClientControl(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The mobile country code of the SIM, or -1 when there is none.
     */
    public int getPhoneCountry() {
        return countryCode(telephonyManager.getSimOperator());
    }

    public OperatorState getOperatorState() {
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator == null || networkOperator.isEmpty()) {
            return OperatorState.no_mobile_network;
        }
        if (countryCode(networkOperator) == -1) {
            return OperatorState.no_valid_Operator;
        }
        return telephonyManager.isNetworkRoaming() ? OperatorState.roaming : OperatorState.valid;
    }

    /**
     * An operator is its three-digit country code followed by a two- or three-digit network code.
     */
    private static int countryCode(String operator) {
        if (operator == null || !operator.matches("\\d{5,6}")) {
            return -1;
        }
        return Integer.parseInt(operator.substring(0, 3));
    }
}
