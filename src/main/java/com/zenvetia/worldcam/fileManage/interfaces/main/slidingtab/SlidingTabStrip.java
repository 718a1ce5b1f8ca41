package com.zenvetia.worldcam.fileManage.interfaces.main.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. Under the selected tab it draws an indicator bar
 * that slides toward the next tab as the pager scrolls, and between tabs it draws short dividers.
 * Colours come from the custom colorizer when one is set, otherwise from the colour arrays, which
 * repeat when there are more tabs than colours.
 */
class SlidingTabStrip extends LinearLayout {
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DIVIDER_THICKNESS_DIPS = 1;
    private static final float DIVIDER_HEIGHT_RATIO = 0.5f;

    private final int mIndicatorThickness;
    private final Paint mIndicatorPaint = new Paint();
    private final Paint mDividerPaint = new Paint();
    private int[] mIndicatorColors = {Color.WHITE};
    private int[] mDividerColors = {Color.TRANSPARENT};
    private SlidingTabLayout.TabColorizer mCustomTabColorizer;
    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout skips onDraw unless told otherwise.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
        mDividerPaint.setStrokeWidth(Math.max(1, (int) (DIVIDER_THICKNESS_DIPS * density)));
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        mCustomTabColorizer = customTabColorizer;
        invalidate();
    }

    /** Replaces any custom colorizer, so the last colour setting wins. */
    void setSelectedIndicatorColors(int... colors) {
        mCustomTabColorizer = null;
        mIndicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        mCustomTabColorizer = null;
        mDividerColors = colors;
        invalidate();
    }

    /** positionOffset in [0, 1) is how far the pager has moved from position toward the next page. */
    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    private int getIndicatorColor(int position) {
        if (mCustomTabColorizer != null) {
            return mCustomTabColorizer.getIndicatorColor(position);
        }
        return mIndicatorColors.length == 0 ? Color.TRANSPARENT : mIndicatorColors[position % mIndicatorColors.length];
    }

    private int getDividerColor(int position) {
        if (mCustomTabColorizer != null) {
            return mCustomTabColorizer.getDividerColor(position);
        }
        return mDividerColors.length == 0 ? Color.TRANSPARENT : mDividerColors[position % mDividerColors.length];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();

        if (mSelectedPosition >= 0 && mSelectedPosition < childCount) {
            View selectedTab = getChildAt(mSelectedPosition);
            float left = selectedTab.getLeft();
            float right = selectedTab.getRight();
            int color = getIndicatorColor(mSelectedPosition);

            // Mid-scroll the bar lies between this tab and the next, by the pager offset.
            if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                View nextTab = getChildAt(mSelectedPosition + 1);
                left += mSelectionOffset * (nextTab.getLeft() - left);
                right += mSelectionOffset * (nextTab.getRight() - right);
                color = ColorUtils.blendARGB(color, getIndicatorColor(mSelectedPosition + 1), mSelectionOffset);
            }

            mIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }

        // A divider at the right edge of every tab but the last, centred vertically.
        float dividerTop = height * (1f - DIVIDER_HEIGHT_RATIO) / 2f;
        float dividerBottom = dividerTop + height * DIVIDER_HEIGHT_RATIO;
        for (int i = 0; i < childCount - 1; i++) {
            View tab = getChildAt(i);
            mDividerPaint.setColor(getDividerColor(i));
            canvas.drawLine(tab.getRight(), dividerTop, tab.getRight(), dividerBottom, mDividerPaint);
        }
    }
}
