// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** A thin grey line between sections of the list. */
public class MaterialSettingsDividerItem extends MaterialSettingsItem {

    public MaterialSettingsDividerItem(MaterialSettingsFragment fragment) {
        super(fragment, null);
    }

    @Override
    View createView(Context context) {
        View line = new View(context);
        line.setBackgroundColor(0x1F000000);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(context, 1))));
        return line;
    }
}
