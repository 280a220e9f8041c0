// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

/** Where the settings items keep their values (check boxes: a boolean under the item's key). */
public interface MaterialSettingsStorageInterface {

    void save(String key, boolean value);

    /** The value saved under key, or defaultValue when none was saved. */
    boolean load(String key, boolean defaultValue);
}
