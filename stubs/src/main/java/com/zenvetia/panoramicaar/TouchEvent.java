// Stand-in for the panorama viewer library (not served): turns touches on the viewer into view changes in Status -
// a one-finger drag turns the view (yaw/pitch), a two-finger pinch zooms (field of view).
package com.zenvetia.panoramicaar;

import android.view.MotionEvent;

public class TouchEvent {
    /** Degrees turned per dp dragged at a 90 degree field of view. */
    private static final float DEGREES_PER_DP = 0.2f;

    private final Status mStatus;
    private float mLastX;
    private float mLastY;
    private float mLastSpacing;
    private boolean mPinching;

    public TouchEvent(Status status) {
        mStatus = status;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPinching = false;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    mPinching = true;
                    mLastSpacing = spacing(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPinching && event.getPointerCount() >= 2) {
                    float spacing = spacing(event);
                    if (mLastSpacing > 0 && spacing > 0) {
                        mStatus.setFov(mStatus.getFov() * mLastSpacing / spacing);
                    }
                    mLastSpacing = spacing;
                } else if (!mPinching) {
                    float scale = DEGREES_PER_DP / mStatus.getDensity() * mStatus.getFov() / 90f;
                    mStatus.setYaw(mStatus.getYaw() - (event.getX() - mLastX) * scale);
                    mStatus.setPitch(mStatus.getPitch() + (event.getY() - mLastY) * scale);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen carries on dragging from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mPinching = event.getPointerCount() > 2;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
            default:
                mPinching = false;
                break;
        }
        return true;
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
