// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** A section title in the list, bold, in the theme's accent colour. */
public class MaterialSettingsHeaderItem extends MaterialSettingsItem {

    private String mTitle = "";

    public MaterialSettingsHeaderItem(MaterialSettingsFragment fragment) {
        super(fragment, null);
    }

    public MaterialSettingsHeaderItem setTitle(String title) {
        mTitle = title;
        return this;
    }

    @Override
    View createView(Context context) {
        TextView header = new TextView(context);
        header.setText(mTitle);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        TypedValue accent = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        header.setTextColor(found && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && accent.type <= TypedValue.TYPE_LAST_COLOR_INT ? accent.data : 0xFF3F51B5);
        int pad = dp(context, 16);
        header.setPadding(pad, pad, pad, dp(context, 8));
        return header;
    }
}
