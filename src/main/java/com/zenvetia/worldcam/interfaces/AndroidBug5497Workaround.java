/*
 * Keeps the activity's first content view as tall as the window's visible area, so its content
 * fits above the soft keyboard. assistActivity builds an instance that registers a global-layout
 * listener on that view. On each layout pass the listener measures the visible frame and, only
 * when its height changed, sets the view's layout height to it. The listener holds the instance,
 * so nothing else needs to.
 */
package com.zenvetia.worldcam.interfaces;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * adjustResize does not resize the content of a full-screen activity when the soft keyboard
 * shows. This resizes the content view to the visible part of the window whenever that changes.
 */
public class AndroidBug5497Workaround {
    private final View mChildOfContent;
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        if (mChildOfContent == null) {
            return;
        }
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // mUsableHeightPrevious starts at 0, so the first pass always applies. For example, a
        // frame from top 0 to bottom 1200 sets height 1200. Later passes at 1200 change nothing,
        // which stops requestLayout from re-entering this listener endlessly.
        if (usableHeightNow != mUsableHeightPrevious && usableHeightNow > 0) {
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            params.height = usableHeightNow;
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }
}
