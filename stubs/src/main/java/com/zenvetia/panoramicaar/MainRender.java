// Stand-in for the panorama viewer library (not served): its GL renderer. It does not draw the sphere; it clears the
// surface with the panorama's average colour. What the app relies on is real: a background thread loads the panorama
// and, when asked, writes a 400x200 JPEG thumbnail at exactly thumbnailSavePath; then it sends doneWhat to the
// handler (also when no thumbnail was needed or the file could not be read), without waiting for a GL frame.
package com.zenvetia.panoramicaar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainRender implements GLSurfaceView.Renderer {
    private static final String TAG = "MainRender";
    private static final int THUMBNAIL_WIDTH = 400;
    private static final int THUMBNAIL_HEIGHT = 200;
    /** The panorama is kept at least this wide after downsampling. */
    private static final int LOADED_MIN_WIDTH = 800;

    private final Object mLock = new Object();
    private final Thread mLoadThread;
    private Status mStatus;
    private TouchEvent mTouchEvent;
    private Bitmap mPanoBitmap;
    private volatile int mClearColor = Color.DKGRAY;
    private boolean mReleased;

    public MainRender(Context context, int[] wh, final boolean needCreateThumbnail, final String panoFilePath, Status status,
                      final String thumbnailSavePath, final Handler handler, final int doneWhat) {
        mStatus = status;
        mLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                load(needCreateThumbnail, panoFilePath, thumbnailSavePath);
                synchronized (mLock) {
                    if (!mReleased) {
                        handler.obtainMessage(doneWhat).sendToTarget();
                    }
                }
            }
        }, TAG);
        mLoadThread.start();
    }

    private void load(boolean needCreateThumbnail, String panoFilePath, String thumbnailSavePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(panoFilePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.v(TAG, "cannot read panorama " + panoFilePath);
            return;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= LOADED_MIN_WIDTH) {
            options.inSampleSize *= 2;
        }
        Bitmap pano = decodeFile(panoFilePath, options);
        if (pano == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        if (needCreateThumbnail) {
            writeThumbnail(pano, thumbnailSavePath);
        }
        Bitmap pixel = Bitmap.createScaledBitmap(pano, 1, 1, true);
        mClearColor = pixel.getPixel(0, 0);
        pixel.recycle();
        synchronized (mLock) {
            if (mReleased) {
                pano.recycle();
            } else {
                mPanoBitmap = pano;
            }
        }
    }

    /** BitmapFactory.decodeStream on the file (decodeFile's own close fails under Robolectric on newer JDKs). */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeThumbnail(Bitmap pano, String path) {
        Bitmap thumbnail = Bitmap.createScaledBitmap(pano, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true);
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.v(TAG, "cannot write thumbnail " + path + ": " + e);
        } finally {
            thumbnail.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void setTouchEvent(TouchEvent touchEvent) {
        mTouchEvent = touchEvent;
    }

    public void releaseResource() {
        synchronized (mLock) {
            mReleased = true;
            if (mPanoBitmap != null) {
                mPanoBitmap.recycle();
                mPanoBitmap = null;
            }
        }
        mLoadThread.interrupt();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int color = mClearColor;
        GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
