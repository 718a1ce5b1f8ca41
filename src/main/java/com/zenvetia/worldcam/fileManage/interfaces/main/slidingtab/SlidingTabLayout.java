/*
 * A horizontal scroll view holding a SlidingTabStrip, with one tab for each page of a ViewPager
 * whose adapter must be a MainFragmentPagerAdapter. setViewPager clears the strip, records the
 * current page, installs its own page-change listener and builds the tabs, so setCustomTabView has
 * to be called first to take effect. Page scrolls move the strip's indicator and scroll the row to
 * keep the current tab visible, recolour the tab texts once a new page settles, and are relayed to
 * the optional plain and extended listeners. Tapping a tab selects its page, and updateNumber
 * shows or hides a count badge on a tab.
 */
package com.zenvetia.worldcam.fileManage.interfaces.main.slidingtab;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.fileManage.interfaces.main.MainFragmentPagerAdapter;

import java.util.ArrayList;

public class SlidingTabLayout extends HorizontalScrollView {

    public interface OnPageChangeExtListener {
        void onPageScrolledExt(int position);
    }

    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    /**
     * Converted to pixels in the constructor; at a density of 2.0 this gives 48 px, kept to the
     * left of any tab other than the first when scrolling.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private final SlidingTabStrip mTabStrip;
    private int mTitleOffset;
    private int mTabViewLayoutID;
    private int mTabViewIconID;
    /**
     * Looked up in each custom tab view; default text tabs have no badge.
     */
    private int mTabViewNumberID = R.id.frameLayout_Tab_Number;
    private OnPageChangeExtListener mViewPagerPageChangeExtListener;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private Context mContext;
    /**
     * The page last settled on. It sets the starting colour and selection of the tabs, and
     * onPageScrolled compares against it to notice a page change.
     */
    int mLastPosition = 0;
    private boolean mRecordPosition = false;
    private ViewPager mViewPager;



    /**
     * An index in this list matches a page only while every tab has a text view; the recolouring
     * loop and the layout message index it by page.
     */
    public ArrayList<TextView> mTabViewTextList = new ArrayList<TextView>();
    /**
     * Filled only for tabs whose layout contains the badge, so updateNumber's index counts badges,
     * not pages.
     */
    private ArrayList<FrameLayout> mTabViewNumberList = new ArrayList<FrameLayout>();

    /**
     * Receives one empty Message after the two tabs are laid out.
     */
    private Handler mHandler;

    public SlidingTabLayout(Context context) {
        this(context, null);
        mContext = context;
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the view's width when the tabs together are narrower
        // than it.
        setFillViewport(true);

        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        // The strip is the only child, and every tab is a child of the strip, so a strip child
        // index equals a page position.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Stored rather than registered on the pager, because setViewPager replaces the pager's
        // listener with the internal one, which relays each callback here.
        this.mViewPagerPageChangeListener = listener;
    }

    public void setOnPageChangeExtListener(OnPageChangeExtListener listener) {
        // Called once each time the pager settles on a different page, with that page's position.
        this.mViewPagerPageChangeExtListener = listener;
    }

    /**
     * Set the custom layout which is used to create the tabs.
     *
     * @param layoutResId layout id to be used for custom tab views
     * @param iconTextViewId id of the {@link TextView} in the inflated view
     */
    public void setCustomTabView(int layoutResId, int iconTextViewId) {
        // A layout id of 0 keeps the default text tabs from createDefaultTabView.
        mTabViewLayoutID = layoutResId;
        mTabViewIconID = iconTextViewId;
    }

    // 把ViewPager的頁面技術與TabStrip的Item個數相同，建立在此。
    public void setViewPager(ViewPager viewPager) {
        // 把 SlidingTabStrip表現的分隔器 與tab內容說明文字 都清掉，等新的ViewPager個數產生後，再重新產生對應的個數之Item。
        mTabStrip.removeAllViews();
        this.mViewPager = viewPager;
        if (viewPager != null) {
            // Read before the tabs are built so that their starting colours and selection match
            // the page already showing.
            mLastPosition = mViewPager.getCurrentItem();
            // setOnPageChangeListener replaces any single listener set on the pager before.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip(); // 把ViewPager的頁面技術與TabStrip的Item個數相同，建立在此。
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab
     * view is not set via {@link #setCustomTabView(int, int)}.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // If we're running on Honeycomb or newer, then we can use the
            // Theme's selectableItemBackground to ensure that the View has a
            // pressed state
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps to match the
            // Action Bar tab style
            textView.setAllCaps(true);
        }

        // At a density of 1.5 the 16 dp padding becomes 24 px on every side.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    // 把ViewPager的頁面技術與TabStrip的Item個數相同，並依序把ViewPager與其對應的Tab之名字be設定。
    private void populateTabStrip() {
        // The cast when setting the tab text requires a MainFragmentPagerAdapter, or it throws
        // ClassCastException.
        final PagerAdapter adapter = mViewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        // Cleared so that a second setViewPager does not keep views from tabs that were removed.
        mTabViewTextList.clear();
        mTabViewNumberList.clear();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabIconTextView = null;
            FrameLayout tabNumberLayout = null;

            if (mTabViewLayoutID != 0) {

                int viewPagerWidth = mViewPager.getWidth();
                // Inflate from the resource
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutID, mTabStrip, false);
                // Divides the pager width among the pages, for example 1080 px over 2 pages gives
                // each tab at least 540 px; before the pager is laid out its width is 0 and no
                // minimum applies.
                tabView.setMinimumWidth(viewPagerWidth/adapter.getCount());
                tabIconTextView = (TextView) tabView.findViewById(mTabViewIconID);
                // Null when the custom layout has no badge frame, and such a tab adds nothing to
                // the badge list.
                tabNumberLayout = (FrameLayout) tabView.findViewById(mTabViewNumberID);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
                // A default tab is its own text view and has no badge.
                tabIconTextView = (TextView) tabView;
            }

            if (tabIconTextView != null) {

                // IDs are fixed for positions 0 and 1, and the current page's tab starts white. Any
                // other position keeps its inflated id and colour.
                switch (i) {
                    case 0:
                        tabIconTextView.setId(R.id.tips_holder_slidingtab_panorama);
                        tabIconTextView.setTextColor(getResources().getColor(mLastPosition == 0 ? R.color.white : R.color.title_normal));
                        break;

                    case 1:
                        tabIconTextView.setId(R.id.tips_holder_slidingtab_plan);
                        tabIconTextView.setTextColor(getResources().getColor(mLastPosition == 1 ? R.color.white : R.color.title_normal));
                        break;
                }

                tabIconTextView.setText(((MainFragmentPagerAdapter) adapter).getTabTextID(i));
                tabIconTextView.setVisibility(VISIBLE);
                tabIconTextView.setSelected(mLastPosition == i);
                mTabViewTextList.add(tabIconTextView);
            }

            if (tabNumberLayout != null) {
                // Badges start hidden until updateNumber gives a positive count.
                tabNumberLayout.setVisibility(GONE);

                mTabViewNumberList.add(tabNumberLayout);
            }

            // One shared listener serves every tab and finds the tab by comparing instances.
            tabView.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabView); // mTabStrip新增物件。

            tabView.requestLayout();
        }

        // Once the strip and the second tab have been laid out, send a message to the handler set via setHandler().
        mTabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes can report a zero width first, so the listener waits for a real
                // width and removes itself so it runs once; the removal method was renamed in API
                // 16, hence both branches.
                if (mTabStrip.getWidth() > 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        mTabStrip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else {
                        mTabStrip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    if (mTabViewTextList.size() == 2) { // 相當於 panorama 與 plan 2個tab
                        mTabViewTextList.get(1).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // A second wait, this time until the second tab's text has a
                                // height, before the handler is signalled.
                                if (mTabViewTextList.get(1).getHeight() > 0) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                        mTabViewTextList.get(1).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    }
                                    else {
                                        mTabViewTextList.get(1).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }

                                    if (mHandler != null) {
                                        // The message carries only default fields, so its arrival
                                        // is itself the signal.
                                        Message msg = new Message();
                                        mHandler.sendMessage(msg);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Scrolls the row to the current tab when the view is attached again.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    // 自己定義的 scrollToTab()
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // An empty strip or an index outside it leaves the scroll position unchanged.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // For example, tab 1 with left edge 540 and offset 0 scrolls to 540 − 48 = 492 at 48
            // px title offset; tab 0 with offset 0 scrolls to 0.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    public void updateNumber(int tabIndex, int number) {
        if (mTabViewNumberList == null || tabIndex < 0 || tabIndex >= mTabViewNumberList.size()) {
            return;
        }

        FrameLayout tabLayout = mTabViewNumberList.get(tabIndex);
        if (tabLayout == null) {
            return;
        }

        if (number > 0) {
            // Assumes the badge frame's second child is its TextView; a count of 3 shows "3",
            // while 0 or a negative count hides the badge.
            TextView tabTextView = (TextView) tabLayout.getChildAt(1);
            if (tabTextView != null) {
                tabLayout.setVisibility(VISIBLE);
                tabTextView.setText(number + "");
            }
            else {
                tabLayout.setVisibility(GONE);
            }
        }
        else {
            tabLayout.setVisibility(GONE);
        }
    }

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)} .
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The last state from onPageScrollStateChanged, which onPageSelected reads.
         */
        private int mScrollState;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset); // 根據position與Offset，去更新TabStrip的滑動指標（Sliding indicator）。

            // For example, half way (offset 0.5) from a tab 540 px wide gives an extra 270 px of
            // scroll.
            View selectedTitle = mTabStrip.getChildAt(position);
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0; // 算出position的選中Tab位置與寬度，再乘上Offset，算出應該位移的寬度（Width）。
            scrollToTab(position, extraOffset); // ★★設定HorizontalScrollView的scrollTo()。

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            // The offset is exactly 0 only when the scroll rests on a page, so together with a
            // changed position this block runs once per page change.
            if ((mLastPosition != position) && (positionOffset == 0)) {
                if (mViewPagerPageChangeExtListener != null) {
                    mViewPagerPageChangeExtListener.onPageScrolledExt(position);
                }

                PagerAdapter adapter = mViewPager.getAdapter();

                // Gives each tab white text for the settled page and the normal colour otherwise;
                // the loop uses the adapter's count, so the text list must have one entry per
                // page.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (position == i) {
                        mTabViewTextList.get(i).setTextColor(getResources().getColor(R.color.white));
                    }
                    else {
                        mTabViewTextList.get(i).setTextColor(getResources().getColor(R.color.title_normal));
                    }
                }

                mLastPosition = position;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator; a selection
            // that arrives while idle moves it here directly.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) { // SCROLL_STATE_IDLE是ViewPager的預設狀態。
                mTabStrip.onViewPagerPageChanged(position, 0); // 根據position與Offset，去更新TabStrip的滑動指標（Sliding indicator）。
                scrollToTab(position, 0); // ★★設定HorizontalScrollView的scrollTo()。
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The strip's child index is the page index, so the first instance match gives the
            // page to show.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) { // 先逐個檢查是那一個Tab？
                if (v == mTabStrip.getChildAt(i)) { // 再啟動ViewPager.setCurrentItem(i)。
                    mViewPager.setCurrentItem(i); // ★★啟動ViewPager.setCurrentItem()，並帶入正確的id。
                    return;
                }
            }
        }
    }
}
