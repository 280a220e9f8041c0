// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A row with a title and a subtitle; a tap calls its OnClickListener. */
public class MaterialSettingsTextItem extends MaterialSettingsItem {

    public interface OnClickListener {
        void onClick(MaterialSettingsTextItem item);
    }

    private String mTitle = "";
    private String mSubtitle = "";
    private OnClickListener mOnClickListener;
    private TextView mSubtitleView;

    public MaterialSettingsTextItem(MaterialSettingsFragment fragment, String key) {
        super(fragment, key);
    }

    public MaterialSettingsTextItem setTitle(String title) {
        mTitle = title;
        return this;
    }

    public MaterialSettingsTextItem setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        return this;
    }

    public MaterialSettingsTextItem setOnclick(OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    /** Changes the subtitle, on screen too when the row is showing. */
    public void updateSubTitle(String subtitle) {
        mSubtitle = subtitle;
        if (mSubtitleView != null) {
            showSubtitle(mSubtitleView, subtitle);
        }
    }

    private static void showSubtitle(TextView view, String subtitle) {
        view.setText(subtitle);
        view.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        row.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        title.setText(mTitle);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(0xDE000000);
        row.addView(title);

        mSubtitleView = new TextView(context);
        mSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mSubtitleView.setTextColor(0x8A000000);
        showSubtitle(mSubtitleView, mSubtitle);
        row.addView(mSubtitleView);

        setClickableBackground(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(MaterialSettingsTextItem.this);
                }
            }
        });
        return row;
    }
}
