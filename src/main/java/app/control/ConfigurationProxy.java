/*
 * Answers the engine's configuration-storage callbacks: application info gets the app_name string
 * and the MobiCalls type. The unique number is read from the private "configuration" preferences;
 * on the first request it is made as a random UUID and stored, so later requests return the same
 * value.
 */
package app.control;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import keycollect.MobiCalls.R;

/**
 * Tells the engine which application this is, and a number unique to this installation, made once
 * and kept in the preferences.
 */
public class ConfigurationProxy implements IConfigurationStorage {

    private final Context context;

    public ConfigurationProxy(Context context) {
        this.context = context;
    }

    @Override
    public void IConfigurationStorageGetApplicationInfo(CApplicationInfo info) {
        info.sApplicationName = context.getString(R.string.app_name);
        info.eApplicationType = ApplicationType.MobiCalls;
    }

    @Override
    public boolean IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr) {
        SharedPreferences preferences = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
        String number = preferences.getString("UniqueNr", null);
        if (number == null) {
            number = UUID.randomUUID().toString();
            // commit writes synchronously, so the stored value exists before the number is handed
            // to the engine.
            preferences.edit().putString("UniqueNr", number).commit();
        }
        uniqueNr.sNumber = number;
        return true;
    }
}
