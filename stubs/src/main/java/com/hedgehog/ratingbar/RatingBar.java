// Stand-in for the hedgehog RatingBar (com.hedgehog.ratingbar), which is not served by Maven
// Central: a small working star bar view drawn in code.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stars drawn in code, filled up to the rating (a fractional rating fills part of
 * a star). When clickable and enabled, tapping star n sets the rating to n and tells the
 * OnRatingChangeListener; setStar sets it without telling the listener.
 */
public class RatingBar extends View {

    /** Told the new rating after the user taps a star. */
    public interface OnRatingChangeListener {
        void onRatingChange(float RatingCount);
    }

    private static final int STAR_COUNT = 5;
    private static final int FILL_COLOR = 0xFFFFC107;
    private static final int EMPTY_COLOR = 0xFFD6D6D6;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStarPath = new Path();
    private final int mStarSize;
    private final int mStarGap;

    private float mStar;
    private boolean mClickable = true;
    private OnRatingChangeListener mListener;

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStarSize = dp(28);
        mStarGap = dp(6);
        mFillPaint.setColor(FILL_COLOR);
        mFillPaint.setStyle(Paint.Style.FILL);
        mEmptyPaint.setColor(EMPTY_COLOR);
        mEmptyPaint.setStyle(Paint.Style.FILL);
        buildStarPath();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** A five-pointed star fitting a square of mStarSize, with its top left at (0, 0). */
    private void buildStarPath() {
        float outer = mStarSize / 2f;
        float inner = outer * 0.4f;
        mStarPath.reset();
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = (i % 2 == 0) ? outer : inner;
            float x = outer + (float) (radius * Math.cos(angle));
            float y = outer + (float) (radius * Math.sin(angle));
            if (i == 0) {
                mStarPath.moveTo(x, y);
            } else {
                mStarPath.lineTo(x, y);
            }
        }
        mStarPath.close();
    }

    /** Sets the rating shown (0 to 5); the listener is not told. */
    public void setStar(float star) {
        mStar = Math.max(0f, Math.min(STAR_COUNT, star));
        invalidate();
    }

    /** Whether taps change the rating. */
    public void setmClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + STAR_COUNT * mStarSize + (STAR_COUNT - 1) * mStarGap;
        int height = getPaddingTop() + getPaddingBottom() + mStarSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < STAR_COUNT; i++) {
            int saved = canvas.save();
            canvas.translate(getPaddingLeft() + i * (mStarSize + mStarGap), getPaddingTop());
            canvas.drawPath(mStarPath, mEmptyPaint);
            float fill = Math.max(0f, Math.min(1f, mStar - i));
            if (fill > 0f) {
                canvas.clipRect(0, 0, mStarSize * fill, mStarSize);
                canvas.drawPath(mStarPath, mFillPaint);
            }
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mClickable || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                int index = (int) ((event.getX() - getPaddingLeft()) / (mStarSize + mStarGap));
                float rating = Math.max(0, Math.min(STAR_COUNT - 1, index)) + 1;
                setStar(rating);
                performClick();
                if (mListener != null) {
                    mListener.onRatingChange(rating);
                }
                return true;
            default:
                return true;
        }
    }
}
