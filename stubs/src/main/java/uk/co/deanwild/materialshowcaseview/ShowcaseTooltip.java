// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), which is not served by
// Maven Central: a small working version of its tip overlays.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

/** The text bubble of a tip: text, its colour and size, and the bubble's corner radius. */
public class ShowcaseTooltip {

    private final Context mContext;
    private int mCorner;
    private int mTextColor = Color.BLACK;
    private int mTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private float mTextSize = 16;
    private String mText = "";

    private ShowcaseTooltip(Context context) {
        mContext = context;
    }

    public static ShowcaseTooltip build(Context context) {
        return new ShowcaseTooltip(context);
    }

    /** Corner radius of the bubble in px. */
    public ShowcaseTooltip corner(int corner) {
        mCorner = corner;
        return this;
    }

    public ShowcaseTooltip textColor(int color) {
        mTextColor = color;
        return this;
    }

    /** Text size in the given TypedValue unit; a later call replaces an earlier one. */
    public ShowcaseTooltip textSize(int unit, float size) {
        mTextSizeUnit = unit;
        mTextSize = size;
        return this;
    }

    public ShowcaseTooltip text(String text) {
        mText = text;
        return this;
    }

    /** A white rounded bubble holding the text. */
    TextView createView() {
        TextView view = new TextView(mContext);
        view.setText(mText);
        view.setTextColor(mTextColor);
        view.setTextSize(mTextSizeUnit, mTextSize);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                mContext.getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.WHITE);
        bubble.setCornerRadius(mCorner);
        view.setBackground(bubble);
        return view;
    }
}
