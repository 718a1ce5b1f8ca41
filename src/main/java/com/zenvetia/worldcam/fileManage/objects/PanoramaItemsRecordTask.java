package com.zenvetia.worldcam.fileManage.objects;

import android.os.AsyncTask;

/**
 * Records which grid position an image-load task serves.
 */
public class PanoramaItemsRecordTask {
    public int mPosition;
    public AsyncTask mAsyncTask;

    public PanoramaItemsRecordTask(int position, AsyncTask task) {
        mPosition = position;
        mAsyncTask = task;
    }
}
