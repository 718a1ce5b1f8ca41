// Stand-in for the tips overlay library (not served): plays queued tip windows one after another over their activity.
package com.zenvetia.tipsmanager;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import java.util.LinkedList;

public class TipsManager {
    private final Handler mHandler;
    private final LinkedList<TipsWindow> mWindows = new LinkedList<>();
    private View mCurrentView;

    public TipsManager(Handler handler) {
        mHandler = handler;
    }

    public void add(TipsWindow window) {
        mWindows.add(window);
    }

    public void play() {
        showNext();
    }

    /** The highlighted target was tapped: the next tip, or after the last one the click_tips message. */
    void onTargetTapped() {
        if (mWindows.isEmpty()) {
            hide();
            mHandler.obtainMessage(R.id.click_tips).sendToTarget();
        } else {
            showNext();
        }
    }

    /** The dismiss button ends the walkthrough without a message. */
    void onDismiss() {
        mWindows.clear();
        hide();
    }

    private void showNext() {
        hide();
        TipsWindow window = mWindows.poll();
        if (window == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) window.getActivity().getWindow().getDecorView();
        mCurrentView = window.createView(this);
        decor.addView(mCurrentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hide() {
        if (mCurrentView != null && mCurrentView.getParent() != null) {
            ((ViewGroup) mCurrentView.getParent()).removeView(mCurrentView);
        }
        mCurrentView = null;
    }
}
