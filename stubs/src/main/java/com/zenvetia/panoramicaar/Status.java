// Stand-in for the panorama viewer library (not served): the viewer's modes and view direction, shared by TouchEvent
// and MainRender. Yaw wraps around, pitch and field of view are clamped.
package com.zenvetia.panoramicaar;

import android.content.Context;

public class Status {
    public static final float MIN_FOV = 30f;
    public static final float MAX_FOV = 120f;

    private final float mDensity;
    private int mPreviewMode;
    private int mScreenMode;
    private int mPreviewMotionMode;
    private float mYaw;
    private float mPitch;
    private float mFov = 90f;

    public Status(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public float getDensity() {
        return mDensity;
    }

    public int getPreviewMode() {
        return mPreviewMode;
    }

    public void setPreviewMode(int previewMode) {
        mPreviewMode = previewMode;
    }

    public int getScreenMode() {
        return mScreenMode;
    }

    public void setScreenMode(int screenMode) {
        mScreenMode = screenMode;
    }

    public int getPreviewMotionMode() {
        return mPreviewMotionMode;
    }

    public void setPreviewMotionMode(int previewMotionMode) {
        mPreviewMotionMode = previewMotionMode;
    }

    public synchronized float getYaw() {
        return mYaw;
    }

    public synchronized void setYaw(float yaw) {
        mYaw = ((yaw % 360f) + 360f) % 360f;
    }

    public synchronized float getPitch() {
        return mPitch;
    }

    public synchronized void setPitch(float pitch) {
        mPitch = Math.max(-90f, Math.min(90f, pitch));
    }

    public synchronized float getFov() {
        return mFov;
    }

    public synchronized void setFov(float fov) {
        mFov = Math.max(MIN_FOV, Math.min(MAX_FOV, fov));
    }
}
