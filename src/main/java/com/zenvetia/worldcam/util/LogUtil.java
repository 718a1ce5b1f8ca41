package com.zenvetia.worldcam.util;

import android.app.Activity;
import android.os.Build;

public class LogUtil {
    /** Mail body for a problem report: the prompt, then app version, Android version and model. */
    public static String getFeedbackInfo(Activity activity, String prompt) {
        return prompt + "\n"
                + "App version: " + DateTimeUtil.getBuildVersion(activity) + "\n"
                + "Android version: " + Build.VERSION.RELEASE + "\n"
                + "Device model: " + Build.MODEL + "\n";
    }
}
