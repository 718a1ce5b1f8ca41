package com.zenvetia.worldcam.fileManage.objects;

import android.graphics.Bitmap;

/**
 * One panorama in the grid. The counter is the order in which the item was selected (0 when not
 * selected) and clicked tells whether it is selected. The bitmap caches the loaded thumbnail and
 * stays null until it has been loaded.
 */
public class PanoramaItems {
    private String mID;
    private String mName;
    private String mImagePath;
    private String mThumbnailPath;
    private long mDateTime;
    private long mFixTime;
    private String mDate;
    private int mCounter = 0;
    private boolean mClicked = false;
    private Bitmap mBitmap = null;

    public PanoramaItems(String id, String name, String imagePath, String thumbnailPath, long dateTime, long fixTime, String date) {
        mID = id;
        mName = name;
        mImagePath = imagePath;
        mThumbnailPath = thumbnailPath;
        mDateTime = dateTime;
        mFixTime = fixTime;
        mDate = date;
    }

    public String getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public long getDateTime() {
        return mDateTime;
    }

    public long getFixTime() {
        return mFixTime;
    }

    public String getDate() {
        return mDate;
    }

    public int getCounter() {
        return mCounter;
    }

    public void setCounter(int counter) {
        mCounter = counter;
    }

    public boolean getClicked() {
        return mClicked;
    }

    public void setClicked(boolean clicked) {
        mClicked = clicked;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
