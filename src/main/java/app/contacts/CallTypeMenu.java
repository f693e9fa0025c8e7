/*
 * Builds the list of call-type menu entries that the current user may use, through a lazily
 * created singleton. buildCallTypeItems reads the names in the possible_call_types string array
 * and matches each one to one of five known types. Except for VOIP Call, each type first needs its
 * config flag on in the application's flagReader. Every type then needs the user's permission from
 * userControl before a CallTypeItem is added with a tinted or untinted icon. The whole build runs
 * under the shared CLock.
 */
package app.contacts;

import JavaVoipCommonCodebaseItf.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import finarea.MobileVoip.application.MobileVoipApplication;
import finarea.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

import keycollect.MobiCalls.R;

import shared.MobileVoip.MobileApplication;

import app.control.ConfigFlagSource;
import app.control.VoipUserAccount;

public class CallTypeMenu {

    private static CallTypeMenu instance = null;

    private CallTypeMenu() {}

    /**
     * The instance is created on the first call, and later calls return that same object.
     */
    public static CallTypeMenu getInstance() {
        if(instance == null)
            instance = new CallTypeMenu();

        return instance;
    }

    /**
     * Returns a raw ArrayList whose elements are CallTypeItem, in the order the names appear in
     * the resource array. Example: for the names VOIP Call, Message and Top Up, with the sms flag
     * off and the other flags and permissions granted, the result holds two items: VOIP, then Top
     * Up.
     */
    public ArrayList buildCallTypeItems(BaseActivity activity, boolean forSearch) {
        // The lock is taken before the try, so the finally only releases a lock that was acquired.
        // It is held across every flag and permission check.
        CLock.getInstance().myLock();

        ArrayList<CallTypeItem> types = new ArrayList<>();
        try {
            Drawable menuItemIcon;

            // One AlertItem is passed to every permission check in the loop.
            VoipUserAccount.AlertItem alertItem = new VoipUserAccount.AlertItem();

            String[] typeName = activity.getResources().getStringArray(R.array.possible_call_types);

            // If the activity's Application is not a MobileVoipApplication, this cast throws
            // ClassCastException; the finally still releases the lock.
            MobileApplication application = (MobileVoipApplication) activity.getApplication();

            for (int i = 0; i < typeName.length; i++) {

                // Names are compared ignoring case, so "voip call" also matches. A name that
                // matches none of the five branches adds nothing.
                if (typeName[i].compareToIgnoreCase("VOIP Call") == 0) {

                    // VOIP Call is gated only by the permission, with no config flag, and its item
                    // carries a null feature.
                    if(application.userControl.checkPermission(VoipUserAccount.AccountAction.CallVoip, alertItem)){
                        if (forSearch) {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_call_white_48dp);
                            // The search variant keeps the drawable's own colours with any filter
                            // removed. The other variant recolours it with CallTypeDark using
                            // SRC_ATOP, which paints the colour only where the icon is opaque and
                            // keeps the icon's alpha.
                            menuItemIcon.clearColorFilter();
                        } else {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_call_white_48dp);
                            menuItemIcon.setColorFilter(ContextCompat.getColor(activity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        types.add(new CallTypeItem(menuItemIcon,R.id.fab_voip_type, typeName[i], VoipUserAccount.AccountAction.CallVoip, null));
                    }
                } else if (typeName[i].compareToIgnoreCase("Call Back") == 0) {

                    // Each of the remaining types needs its config flag enabled and then the
                    // permission; because of &&, the permission is not checked when the flag is
                    // off.
                    if (application.flagReader.isFlagEnabled(ConfigFlagSource.ConfigKey.call_back) &&
                            application.userControl.checkPermission(VoipUserAccount.AccountAction.CallBack, alertItem)) {

                        if (forSearch) {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_callback_white_36dp);
                            menuItemIcon.clearColorFilter();
                        } else {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_callback_white_36dp);
                            menuItemIcon.setColorFilter(ContextCompat.getColor(activity,
                                    R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        types.add(new CallTypeItem(menuItemIcon,R.id.fab_call_back_type, typeName[i], VoipUserAccount.AccountAction.CallBack, ConfigFlagSource.ConfigKey.call_back));
                    }

                } else if (typeName[i].compareToIgnoreCase("Local Access") == 0) {

                    if (application.flagReader.isFlagEnabled(ConfigFlagSource.ConfigKey.local_access) &&
                            application.userControl.checkPermission(VoipUserAccount.AccountAction.LocalAccess, alertItem)) {
                        if (forSearch) {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_language_white_36dp);
                            menuItemIcon.clearColorFilter();
                        } else {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_language_white_36dp);
                            menuItemIcon.setColorFilter(ContextCompat.getColor(activity,
                                    R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        types.add(new CallTypeItem(menuItemIcon,R.id.fab_local_access_type, typeName[i], VoipUserAccount.AccountAction.LocalAccess, ConfigFlagSource.ConfigKey.local_access));
                    }
                } else if (typeName[i].compareToIgnoreCase("Message") == 0) {

                    if (application.flagReader.isFlagEnabled(ConfigFlagSource.ConfigKey.sms) &&
                            application.userControl.checkPermission(VoipUserAccount.AccountAction.SendMessage, alertItem)) {

                        if (forSearch) {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_textsms_white_36dp);
                            menuItemIcon.clearColorFilter();
                        } else {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_textsms_white_36dp);
                            menuItemIcon.setColorFilter(ContextCompat.getColor(activity,
                                    R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        types.add(new CallTypeItem(menuItemIcon,R.id.fab_sms_type, typeName[i], VoipUserAccount.AccountAction.SendMessage, ConfigFlagSource.ConfigKey.sms));

                    }
                } else if (typeName[i].compareToIgnoreCase("Top Up") == 0) {
                    if (application.flagReader.isFlagEnabled(ConfigFlagSource.ConfigKey.show_mobile_top_up) &&
                            application.userControl.checkPermission(VoipUserAccount.AccountAction.MobileTopUp, alertItem)) {

                        if (forSearch) {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            menuItemIcon.clearColorFilter();
                        } else {
                            menuItemIcon = activity.loadDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            menuItemIcon.setColorFilter(ContextCompat.getColor(activity,
                                    R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        // Top Up is stored with a null account action, unlike the other four
                        // entries.
                        types.add(new CallTypeItem(menuItemIcon,R.id.fab_topup_type, typeName[i], null, ConfigFlagSource.ConfigKey.show_mobile_top_up));
                    }
                }
            }
        } finally {
            // Runs on every exit from the try, including an exception from a resource lookup or a
            // check, so the lock is released even when the build fails.
            CLock.getInstance().myUnlock();
        }
        return types;
    }
}
