// Stand-in for the tips overlay library (not served): a tip's target, a view of the activity looked up by id when the tip is shown.
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class ViewTarget {
    private final int mViewId;
    private final Activity mActivity;

    public ViewTarget(int viewId, Activity activity) {
        mViewId = viewId;
        mActivity = activity;
    }

    public View getView() {
        return mActivity.findViewById(mViewId);
    }

    /** The target's bounds in window coordinates, or null while it is missing, hidden or not laid out. */
    public Rect getBounds() {
        View view = getView();
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
