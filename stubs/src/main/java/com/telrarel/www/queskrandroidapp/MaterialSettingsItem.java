// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/** One row of the settings list: builds its own view in code. */
public abstract class MaterialSettingsItem {

    final MaterialSettingsFragment mFragment;
    final String mKey;

    MaterialSettingsItem(MaterialSettingsFragment fragment, String key) {
        mFragment = fragment;
        mKey = key;
    }

    /** Called each time the list's view is built. */
    abstract View createView(Context context);

    static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** The theme's selectableItemBackground, for clickable rows. */
    static void setClickableBackground(View view) {
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                && value.resourceId != 0) {
            view.setBackgroundResource(value.resourceId);
        }
    }
}
