// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), which is not served by
// Maven Central: a small working version of its tip overlays.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tip: a semi-transparent overlay added to the activity's decor view, with a clear hole
 * (rectangle or circle, grown by the shape padding) over the target view, the tooltip bubble
 * next to the hole and a "GOT IT" button. The overlay takes every touch; the button, or with
 * dismissOnTouch a tap anywhere on the overlay, dismisses it. The listener hears onShowcaseDisplayed when it is added
 * and onShowcaseDismissed when it is removed.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final int DIM_COLOR = 0xCC000000;

    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mDimPath = new Path();
    private final Rect mHole = new Rect();
    private final LinearLayout mContent;

    private View mTarget;
    private boolean mDismissOnTouch;
    private boolean mRectangleShape;
    private ShowcaseTooltip mTooltip;
    private int mTooltipMargin;
    private int mShapePadding;
    private IShowcaseListener mListener;
    private Runnable mSequenceCallback;
    private boolean mShowing;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        // Clickable, the overlay takes every touch so the screen below stays untouched.
        setClickable(true);
        mDimPaint.setColor(DIM_COLOR);
        mDimPath.setFillType(Path.FillType.EVEN_ODD);

        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setGravity(Gravity.CENTER_HORIZONTAL);
        int side = dp(16);
        mContent.setPadding(side, 0, side, 0);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    void setSequenceCallback(Runnable callback) {
        mSequenceCallback = callback;
    }

    /** Adds the overlay to the activity's decor view and tells the listener. */
    void show(Activity activity) {
        if (mShowing) {
            return;
        }
        mContent.removeAllViews();
        if (mTooltip != null) {
            mContent.addView(mTooltip.createView(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView gotIt = new TextView(getContext());
        gotIt.setText("GOT IT");
        gotIt.setTextColor(Color.WHITE);
        gotIt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        gotIt.setPadding(dp(16), dp(12), dp(16), dp(12));
        gotIt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mContent.addView(gotIt, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mDismissOnTouch) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (mContent.getParent() == null) {
            addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mShowing = true;
        if (mListener != null) {
            mListener.onShowcaseDisplayed(this);
        }
    }

    /** Removes the overlay, tells the listener, then lets the sequence show its next tip. */
    void dismiss() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (mListener != null) {
            mListener.onShowcaseDismissed(this);
        }
        if (mSequenceCallback != null) {
            mSequenceCallback.run();
        }
    }

    /** The target's rectangle in this view's coordinates, grown by the shape padding; false if none. */
    private boolean computeHole() {
        if (mTarget == null || !mTarget.isShown() || mTarget.getWidth() == 0 || mTarget.getHeight() == 0) {
            mHole.setEmpty();
            return false;
        }
        int[] target = new int[2];
        int[] own = new int[2];
        mTarget.getLocationInWindow(target);
        getLocationInWindow(own);
        int left = target[0] - own[0];
        int top = target[1] - own[1];
        mHole.set(left - mShapePadding, top - mShapePadding,
                left + mTarget.getWidth() + mShapePadding, top + mTarget.getHeight() + mShapePadding);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Put the tooltip and button below the hole when the target is in the upper half, above
        // it otherwise, centred when there is no target; always kept on screen.
        int height = bottom - top;
        int contentHeight = mContent.getMeasuredHeight();
        int y;
        if (!computeHole()) {
            y = (height - contentHeight) / 2;
        } else if (mHole.centerY() < height / 2) {
            y = mHole.bottom + mTooltipMargin;
        } else {
            y = mHole.top - mTooltipMargin - contentHeight;
        }
        y = Math.max(0, Math.min(y, height - contentHeight));
        mContent.setTranslationY(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mDimPath.reset();
        mDimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (computeHole()) {
            if (mRectangleShape) {
                mDimPath.addRect(mHole.left, mHole.top, mHole.right, mHole.bottom, Path.Direction.CW);
            } else {
                float radius = Math.max(mHole.width(), mHole.height()) / 2f;
                mDimPath.addCircle(mHole.exactCenterX(), mHole.exactCenterY(), radius, Path.Direction.CW);
            }
        }
        canvas.drawPath(mDimPath, mDimPaint);
    }

    /** Builds one tip for the activity. */
    public static class Builder {

        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        /** The view to highlight. */
        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        /** When true, a tap anywhere on the overlay dismisses the tip. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        /** The hole over the target is a rectangle instead of a circle. */
        public Builder withRectangleShape() {
            mView.mRectangleShape = true;
            return this;
        }

        public Builder setToolTip(ShowcaseTooltip tooltip) {
            mView.mTooltip = tooltip;
            return this;
        }

        /** Gap in px between the hole and the tooltip. */
        public Builder setTooltipMargin(int margin) {
            mView.mTooltipMargin = margin;
            return this;
        }

        /** Px added around the target on every side of the hole. */
        public Builder setShapePadding(int padding) {
            mView.mShapePadding = padding;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mView.mListener = listener;
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }
    }
}
