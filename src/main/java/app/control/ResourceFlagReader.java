/*
 * Reads each config flag from the string resource its key names. A flag is enabled only when that
 * string equals "true" in any letter case.
 */
package app.control;

import android.content.Context;

/**
 * Reader based on string resource.
 */

public class ResourceFlagReader implements ConfigFlagSource {

    private Context context;

    public ResourceFlagReader(Context context) {
        this.context = context;
    }

    @Override
    public boolean isFlagEnabled(ConfigFlagSource.ConfigKey flag) {

        return context.getResources().getString(flag.getResId()).compareToIgnoreCase("true") == 0;
    }
}
