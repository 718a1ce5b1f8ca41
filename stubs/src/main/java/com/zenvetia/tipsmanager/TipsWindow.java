// Stand-in for the tips overlay library (not served): one tip - a dimmed layer with a hole (circle or rectangle) around
// the target view, a title and description, and an optional dismiss button. Tapping inside the hole goes on.
package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

public class TipsWindow {
    private final Activity mActivity;
    private String mTitle;
    private String mDescription;
    private ViewTarget mMainTarget;
    private boolean mMainTargetVisible;
    private boolean mButtonDismiss;
    private FocusRegionType mDrawType = FocusRegionType.CIRCLE;

    public TipsWindow(Activity activity) {
        mActivity = activity;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setMainTarget(ViewTarget target) {
        mMainTarget = target;
    }

    public void setMainTargetVisible(boolean visible) {
        mMainTargetVisible = visible;
    }

    public void setButtonDismiss(boolean buttonDismiss) {
        mButtonDismiss = buttonDismiss;
    }

    public void setDrawType(FocusRegionType type) {
        mDrawType = type;
    }

    Activity getActivity() {
        return mActivity;
    }

    View createView(TipsManager manager) {
        return new Overlay(mActivity, this, manager);
    }

    private static class Overlay extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {
        private final TipsWindow mWindow;
        private final TipsManager mManager;
        private final LinearLayout mPanel;
        private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mHole = new RectF();
        private final float mDensity;
        private boolean mHasHole;

        Overlay(Context context, TipsWindow window, TipsManager manager) {
            super(context);
            mWindow = window;
            mManager = manager;
            mDensity = context.getResources().getDisplayMetrics().density;
            mDimPaint.setColor(0xB0000000);

            mPanel = new LinearLayout(context);
            mPanel.setOrientation(LinearLayout.VERTICAL);
            mPanel.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = (int) (16 * mDensity);
            mPanel.setPadding(pad, pad, pad, pad);
            addText(window.mTitle, 20);
            addText(window.mDescription, 16);
            if (window.mButtonDismiss) {
                Button button = new Button(context);
                button.setText("OK");
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mManager.onDismiss();
                    }
                });
                mPanel.addView(button);
            }
            addView(mPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        private void addText(String text, int sizeSp) {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setTextColor(Color.WHITE);
            view.setTextSize(sizeSp);
            view.setGravity(Gravity.CENTER);
            mPanel.addView(view);
        }

        /** Puts the hole around the target's current bounds, relative to this overlay. */
        private void updateHole() {
            Rect bounds = mWindow.mMainTarget == null ? null : mWindow.mMainTarget.getBounds();
            mHasHole = mWindow.mMainTargetVisible && bounds != null;
            if (!mHasHole) {
                return;
            }
            int[] origin = new int[2];
            getLocationInWindow(origin);
            mHole.set(bounds);
            mHole.offset(-origin[0], -origin[1]);
            float margin = 8 * mDensity;
            if (mWindow.mDrawType == FocusRegionType.CIRCLE) {
                float radius = (float) Math.hypot(mHole.width(), mHole.height()) / 2 + margin;
                mHole.set(mHole.centerX() - radius, mHole.centerY() - radius, mHole.centerX() + radius, mHole.centerY() + radius);
            } else {
                mHole.inset(-margin, -margin);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            super.onDetachedFromWindow();
        }

        /** Once the target is laid out: text below a hole in the upper half, above one in the lower half. */
        @Override
        public void onGlobalLayout() {
            updateHole();
            float y;
            if (!mHasHole) {
                y = (getHeight() - mPanel.getHeight()) / 2f;
            } else if (mHole.centerY() < getHeight() / 2f) {
                y = mHole.bottom;
            } else {
                y = mHole.top - mPanel.getHeight();
            }
            mPanel.setTranslationY(Math.max(0, y));
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            updateHole();
            mPath.reset();
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (mHasHole) {
                if (mWindow.mDrawType == FocusRegionType.CIRCLE) {
                    mPath.addOval(mHole, Path.Direction.CW);
                } else {
                    mPath.addRect(mHole, Path.Direction.CW);
                }
            }
            canvas.drawPath(mPath, mDimPaint);
            super.dispatchDraw(canvas);
        }

        /** Every touch stays in the overlay; lifting inside the hole (anywhere when there is none) goes on. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                updateHole();
                if (!mHasHole || insideHole(event.getX(), event.getY())) {
                    mManager.onTargetTapped();
                }
            }
            return true;
        }

        private boolean insideHole(float x, float y) {
            if (mWindow.mDrawType == FocusRegionType.RECT) {
                return mHole.contains(x, y);
            }
            return Math.hypot(x - mHole.centerX(), y - mHole.centerY()) <= mHole.width() / 2;
        }
    }
}
