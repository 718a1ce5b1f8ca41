package com.zenvetia.worldcam.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {
    /** The current local date and time as "yyyy/MM/dd HH:mm:ss". */
    public static String getNowDateInfo() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The app's versionName, or "" if the package info cannot be read. */
    public static String getBuildVersion(Activity activity) {
        try {
            String name = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
