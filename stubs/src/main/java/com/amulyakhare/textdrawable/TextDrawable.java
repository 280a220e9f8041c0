// Stand-in for TextDrawable (com.amulyakhare.textdrawable), which is not served by Maven Central:
// a small working version that draws a filled round / round-rect shape with centred text.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import java.util.Arrays;
import java.util.Locale;

/**
 * A ShapeDrawable filled with one colour (oval for buildRound, rounded rectangle for
 * buildRoundRect), an optional border in a darker shade of that colour, and a text centred on it.
 * Width and height, when configured, are its intrinsic size; otherwise it fills its bounds. The font
 * size, when not configured, is half of the smaller side.
 */
public class TextDrawable extends ShapeDrawable {

    private final String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean mRound;
    private final float mRadius;
    private final int mWidth;
    private final int mHeight;
    private final int mFontSize;
    private final int mBorderThickness;

    private TextDrawable(Builder b, String text, int color, Shape shape, boolean round, float radius) {
        super(shape);
        mText = text == null ? "" : (b.mUpperCase ? text.toUpperCase(Locale.getDefault()) : text);
        mRound = round;
        mRadius = radius;
        mWidth = b.mWidth;
        mHeight = b.mHeight;
        mFontSize = b.mFontSize;
        mBorderThickness = b.mBorderThickness;

        getPaint().setColor(color);
        getPaint().setStyle(Paint.Style.FILL);

        mTextPaint.setColor(b.mTextColor);
        mTextPaint.setTypeface(b.mFont);
        mTextPaint.setFakeBoldText(b.mBold);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setStyle(Paint.Style.FILL);

        mBorderPaint.setColor(darker(color));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderThickness);
    }

    public static Builder builder() {
        return new Builder();
    }

    private static int darker(int color) {
        float factor = 0.85f;
        return Color.rgb((int) (Color.red(color) * factor), (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    @Override
    public void draw(Canvas canvas) {
        // The shape itself, filled with the colour.
        super.draw(canvas);

        Rect r = getBounds();
        int w = mWidth < 0 ? r.width() : mWidth;
        int h = mHeight < 0 ? r.height() : mHeight;

        int saved = canvas.save();
        canvas.translate(r.left, r.top);

        if (mBorderThickness > 0) {
            float inset = mBorderThickness / 2f;
            RectF box = new RectF(inset, inset, r.width() - inset, r.height() - inset);
            if (mRound) {
                canvas.drawOval(box, mBorderPaint);
            } else {
                canvas.drawRoundRect(box, mRadius, mRadius, mBorderPaint);
            }
        }

        float size = mFontSize < 0 ? Math.min(w, h) / 2f : mFontSize;
        mTextPaint.setTextSize(size);
        float baseline = h / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, w / 2f, baseline, mTextPaint);

        canvas.restoreToCount(saved);
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    /** One builder for the whole chain: beginConfig() ... endConfig() return the same object. */
    public static class Builder {
        private int mTextColor = Color.WHITE;
        private Typeface mFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
        private int mFontSize = -1;
        private boolean mBold;
        private boolean mUpperCase;
        private int mWidth = -1;
        private int mHeight = -1;
        private int mBorderThickness;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            mTextColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            mFont = font;
            return this;
        }

        /** Text size in px. */
        public Builder fontSize(int size) {
            mFontSize = size;
            return this;
        }

        public Builder bold() {
            mBold = true;
            return this;
        }

        public Builder toUpperCase() {
            mUpperCase = true;
            return this;
        }

        /** Intrinsic width in px. */
        public Builder width(int width) {
            mWidth = width;
            return this;
        }

        /** Intrinsic height in px. */
        public Builder height(int height) {
            mHeight = height;
            return this;
        }

        /** Border thickness in px, drawn in a darker shade of the fill colour. */
        public Builder withBorder(int thickness) {
            mBorderThickness = thickness;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /** An oval (a circle when square) filled with color, text centred. */
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color, new OvalShape(), true, 0);
        }

        /** A rectangle with corners of the given radius (px) filled with color, text centred. */
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            float[] radii = new float[8];
            Arrays.fill(radii, radius);
            return new TextDrawable(this, text, color, new RoundRectShape(radii, null, null), false, radius);
        }
    }
}
