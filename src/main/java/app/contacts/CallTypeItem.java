/*
 * Holds one entry of the call-type menu: its icon, view id, display label, the account action it
 * stands for and the config key that gates it. Only the icon, label and menu id have getters.
 */
package app.contacts;

import android.graphics.drawable.Drawable;

import app.control.ConfigFlagSource;
import app.control.VoipUserAccount;

public class CallTypeItem {

    private Drawable icon;

    private String label;

    private VoipUserAccount.AccountAction callType;

    private ConfigFlagSource.ConfigKey feature;

    private int menuItemId;

    /**
     * callType and feature may be null: CallTypeMenu passes a null feature for VOIP Call and a
     * null callType for Top Up.
     */
    public CallTypeItem(Drawable icon, int menuItemId, String label, VoipUserAccount.AccountAction callType, ConfigFlagSource.ConfigKey feature) {

        this.icon = icon;

        this.label = label;

        this.callType = callType;

        this.feature = feature;

        this.menuItemId = menuItemId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public int getMenuItemId() {
        return menuItemId;
    }
}
