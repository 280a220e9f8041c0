// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the values in the context's default SharedPreferences file (<package>_preferences). */
public class MaterialSettingsPreferencesStorageInterface implements MaterialSettingsStorageInterface {

    private final SharedPreferences mPreferences;

    public MaterialSettingsPreferencesStorageInterface(Context context) {
        mPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    @Override
    public void save(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public boolean load(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }
}
