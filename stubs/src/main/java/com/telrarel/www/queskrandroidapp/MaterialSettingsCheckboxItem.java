// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row with a title, an optional subtitle and a check box. The box starts from the value the
 * storage interface holds under the item's key, or the default value when it holds none; each
 * change (a tap on the box or the row) is saved there under the key and then told to the
 * OnCheckedChangeListener.
 */
public class MaterialSettingsCheckboxItem extends MaterialSettingsItem {

    public interface OnCheckedChangeListener {
        void onCheckedChange(MaterialSettingsCheckboxItem item, boolean isChecked);
    }

    private String mTitle = "";
    private String mSubtitle = "";
    private boolean mDefaultValue;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public MaterialSettingsCheckboxItem(MaterialSettingsFragment fragment, String key) {
        super(fragment, key);
    }

    public MaterialSettingsCheckboxItem setTitle(String title) {
        mTitle = title;
        return this;
    }

    public MaterialSettingsCheckboxItem setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        return this;
    }

    public MaterialSettingsCheckboxItem setDefaultValue(boolean defaultValue) {
        mDefaultValue = defaultValue;
        return this;
    }

    public MaterialSettingsCheckboxItem setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
        return this;
    }

    @Override
    View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(context, 16);
        row.setPadding(pad, pad, pad, pad);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(mTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(0xDE000000);
        texts.addView(title);
        if (mSubtitle != null && !mSubtitle.isEmpty()) {
            TextView subtitle = new TextView(context);
            subtitle.setText(mSubtitle);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            subtitle.setTextColor(0x8A000000);
            texts.addView(subtitle);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final CheckBox box = new CheckBox(context);
        box.setChecked(mFragment.getStorageInterface().load(mKey, mDefaultValue));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFragment.getStorageInterface().save(mKey, isChecked);
                if (mOnCheckedChangeListener != null) {
                    mOnCheckedChangeListener.onCheckedChange(MaterialSettingsCheckboxItem.this, isChecked);
                }
            }
        });
        row.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setClickableBackground(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                box.toggle();
            }
        });
        return row;
    }
}
