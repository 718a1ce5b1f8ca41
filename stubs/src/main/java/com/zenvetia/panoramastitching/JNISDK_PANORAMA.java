// Stand-in for the native panorama stitching SDK (not served; originally JNI): a plain Java stitcher computed from
// its input files. GetCircle finds the bright fisheye disc (cx, r in image pixels; cy measured up from the image's
// bottom edge, the way CustomCameraActivity draws it), GenerateTempImg unwraps that disc (angle across, radius down)
// into temp_<n>.jpg in the temp folder, Stitching joins the temp images side by side into one 2:1 JPEG at exactly the
// output path. CreatePanoram/DestoryPanoram only reset the session and are safe in any order, any number of times.
package com.zenvetia.panoramastitching;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNISDK_PANORAMA {
    private static final String TAG = "JNISDK_PANORAMA";
    /** Pixels at or below this luminance count as the dark surround of the fisheye disc. */
    private static final int LUMA_THRESHOLD = 40;
    private static final int TEMP_SIZE = 256;
    private static final int PANO_HEIGHT = 512;
    private static final Pattern CAPTURE_NAME = Pattern.compile("capture_0*(\\d+)");
    private static final Pattern TEMP_NAME = Pattern.compile("temp_(\\d+)\\.jpg");

    private static int sTempCount;

    public static synchronized int CreatePanoram(byte[] sdkDir) {
        sTempCount = 0;
        return new File(new String(sdkDir)).isDirectory() ? 1 : 0;
    }

    public static synchronized void DestoryPanoram() {
        sTempCount = 0;
    }

    /** Returns 1 and fills xyr with cx, cy, r when the image is a bright disc on dark corners, else 0. */
    public static int GetCircle(byte[] imagePath, int[] xyr) {
        int[] full = new int[2];
        Bitmap bitmap = decode(new String(imagePath), 0, 256, full);
        if (bitmap == null) {
            return 0;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = pixels(bitmap);

        int c = Math.max(1, Math.min(w, h) / 20);
        if (!isDark(px, w, 0, 0, c) || !isDark(px, w, w - c, 0, c) || !isDark(px, w, 0, h - c, c) || !isDark(px, w, w - c, h - c, c)) {
            return 0;
        }
        int[] rows = new int[h];
        int[] cols = new int[w];
        int bright = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (luma(px[y * w + x]) > LUMA_THRESHOLD) {
                    rows[y]++;
                    cols[x]++;
                    bright++;
                }
            }
        }
        // Rows and columns with only a stray bright pixel or two do not widen the disc.
        int minRun = Math.max(2, Math.min(w, h) / 100);
        int top = first(rows, minRun), bottom = last(rows, minRun), left = first(cols, minRun), right = last(cols, minRun);
        if (top < 0 || left < 0) {
            return 0;
        }
        float rx = (right - left + 1) / 2f;
        float ry = (bottom - top + 1) / 2f;
        float r = (rx + ry) / 2;
        if (Math.abs(rx - ry) > 0.1f * Math.max(rx, ry) || r < Math.min(w, h) / 8f) {
            return 0;
        }
        float cx = (left + right + 1) / 2f;
        float cy = (top + bottom + 1) / 2f;
        int inside = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (luma(px[y * w + x]) > LUMA_THRESHOLD && Math.hypot(x + 0.5f - cx, y + 0.5f - cy) <= r * 1.05f) {
                    inside++;
                }
            }
        }
        // A disc: nearly all bright pixels lie in the circle (not a square or scattered light) and fill most of it.
        if (inside < 0.95f * bright || inside < 0.5f * Math.PI * r * r) {
            return 0;
        }
        float scale = (float) full[0] / w;
        xyr[0] = Math.round(cx * scale);
        xyr[1] = Math.round((h - cy) * scale);
        xyr[2] = Math.round(r * scale);
        return 1;
    }

    /** Unwraps the disc at (cx, cy, radius) of the image into tempDir/temp_<n>.jpg; 1 on success, 0 on failure. */
    public static int GenerateTempImg(byte[] imagePath, int cx, int cy, int radius, byte[] tempDir) {
        String path = new String(imagePath);
        int[] full = new int[2];
        Bitmap bitmap = radius <= 0 ? null : decode(path, 2 * radius, TEMP_SIZE, full);
        if (bitmap == null) {
            return 0;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = pixels(bitmap);
        float scale = (float) w / full[0];
        float scx = cx * scale;
        float scy = (full[1] - cy) * scale;
        float sr = radius * scale;

        int[] out = new int[TEMP_SIZE * TEMP_SIZE];
        for (int u = 0; u < TEMP_SIZE; u++) {
            double angle = 2 * Math.PI * (u + 0.5) / TEMP_SIZE;
            for (int v = 0; v < TEMP_SIZE; v++) {
                double rho = sr * (v + 0.5) / TEMP_SIZE;
                int x = (int) Math.floor(scx + rho * Math.cos(angle));
                int y = (int) Math.floor(scy + rho * Math.sin(angle));
                out[v * TEMP_SIZE + u] = x >= 0 && x < w && y >= 0 && y < h ? px[y * w + x] : Color.BLACK;
            }
        }
        Bitmap temp = Bitmap.createBitmap(out, TEMP_SIZE, TEMP_SIZE, Bitmap.Config.ARGB_8888);
        Matcher matcher = CAPTURE_NAME.matcher(new File(path).getName());
        int n;
        synchronized (JNISDK_PANORAMA.class) {
            n = matcher.find() ? Integer.parseInt(matcher.group(1)) : ++sTempCount;
        }
        boolean written = writeJpeg(temp, new File(new String(tempDir), "temp_" + n + ".jpg"));
        temp.recycle();
        return written ? 1 : 0;
    }

    /** Joins tempDir's temp_<n>.jpg in order of n side by side into one 2:1 JPEG at outputPath; 1 on success, 0 if none. */
    public static int Stitching(byte[] tempDir, byte[] outputPath) {
        File[] temps = new File(new String(tempDir)).listFiles();
        if (temps == null) {
            return 0;
        }
        temps = filterTemps(temps);
        if (temps.length == 0) {
            return 0;
        }
        Bitmap pano = Bitmap.createBitmap(2 * PANO_HEIGHT, PANO_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pano);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < temps.length; i++) {
            Bitmap temp = decodeFile(temps[i].getPath(), null);
            if (temp != null) {
                Rect slot = new Rect(i * pano.getWidth() / temps.length, 0, (i + 1) * pano.getWidth() / temps.length, PANO_HEIGHT);
                canvas.drawBitmap(temp, null, slot, paint);
                temp.recycle();
            }
        }
        boolean written = writeJpeg(pano, new File(new String(outputPath)));
        pano.recycle();
        return written ? 1 : 0;
    }

    private static File[] filterTemps(File[] files) {
        int count = 0;
        for (File file : files) {
            if (TEMP_NAME.matcher(file.getName()).matches()) {
                files[count++] = file;
            }
        }
        File[] temps = Arrays.copyOf(files, count);
        Arrays.sort(temps, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(tempNumber(a), tempNumber(b));
            }
        });
        return temps;
    }

    private static int tempNumber(File file) {
        Matcher matcher = TEMP_NAME.matcher(file.getName());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Decodes the image halved while a span of it (0: its width) keeps at least minPixels; full gets the file's own
     * width and height.
     */
    private static Bitmap decode(String path, int span, int minPixels, int[] full) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.v(TAG, "cannot read " + path);
            return null;
        }
        full[0] = options.outWidth;
        full[1] = options.outHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        int kept = span > 0 ? span : options.outWidth;
        while (kept / (options.inSampleSize * 2) >= minPixels) {
            options.inSampleSize *= 2;
        }
        return decodeFile(path, options);
    }

    /** BitmapFactory.decodeStream on the file (decodeFile's own close fails under Robolectric on newer JDKs). */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /** The bitmap's pixels, row by row; the bitmap is recycled. */
    private static int[] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        bitmap.recycle();
        return px;
    }

    private static boolean isDark(int[] px, int w, int left, int top, int size) {
        long sum = 0;
        for (int y = top; y < top + size; y++) {
            for (int x = left; x < left + size; x++) {
                sum += luma(px[y * w + x]);
            }
        }
        return sum / (size * size) <= LUMA_THRESHOLD;
    }

    private static int luma(int color) {
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    private static int first(int[] counts, int min) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= min) {
                return i;
            }
        }
        return -1;
    }

    private static int last(int[] counts, int min) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= min) {
                return i;
            }
        }
        return -1;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.v(TAG, "cannot write " + file + ": " + e);
            return false;
        }
    }
}
