package com.zenvetia.worldcam.fileManage.others;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Utility {

    /** The current time in Unix seconds. */
    public static long getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    /** Formats Unix seconds with the pattern in the default time zone. */
    public static String convertUnixTimeToString(long unixTime, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(unixTime * 1000));
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /** Decodes the file, downscaled by sampleSize; null if it cannot be decoded. */
    public static Bitmap loadBitmap(String path, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
