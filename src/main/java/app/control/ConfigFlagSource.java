/*
 * Declares a feature-flag check keyed by ConfigKey, where each key carries a string resource id.
 */
package app.control;

import keycollect.MobiCalls.R;

/**
 * Feature flags of this build.
 */
public interface ConfigFlagSource {

    enum ConfigKey {
        call_back(R.string.flag_call_back),
        local_access(R.string.flag_local_access),
        sms(R.string.flag_sms),
        show_mobile_top_up(R.string.flag_show_mobile_top_up),
        inapp_billing(R.string.flag_inapp_billing),
        buy_credit(R.string.flag_buy_credit);

        /**
         * Fixed per constant where it is declared; getResId hands it out unchanged.
         */
        private final int resId;

        ConfigKey(int resId) {
            this.resId = resId;
        }

        public int getResId() { return resId; }
    }

    boolean isFlagEnabled(ConfigKey flag);
}
