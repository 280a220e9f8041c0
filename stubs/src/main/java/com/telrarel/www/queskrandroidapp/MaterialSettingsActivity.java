// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of a settings screen: its content is a MaterialSettingsFragment listing the items that the
 * subclass adds with addItem (after super.onCreate). The subclass says where values are kept by
 * initStorageInterface, asked once.
 */
public abstract class MaterialSettingsActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG = "material_settings";

    private MaterialSettingsFragment mFragment;
    private MaterialSettingsStorageInterface mStorageInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager has already restored the fragment.
        mFragment = (MaterialSettingsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new MaterialSettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mFragment, FRAGMENT_TAG)
                    .commitNow();
        }
    }

    /** The fragment that shows the items; items are created with it. */
    public MaterialSettingsFragment getFragment() {
        return mFragment;
    }

    public void addItem(MaterialSettingsItem item) {
        mFragment.addItem(item);
    }

    public MaterialSettingsStorageInterface getStorageInterface() {
        if (mStorageInterface == null) {
            mStorageInterface = initStorageInterface();
        }
        return mStorageInterface;
    }

    public abstract MaterialSettingsStorageInterface initStorageInterface();
}
