package com.zenvetia.worldcam.util;

import android.util.Log;

import com.zenvetia.worldcam.def.AppDef;

/**
 * Debug logging, active only while AppDef.ENABLE_DEBUG is true.
 */
public class DebugUtil {
    public static void WriteLog(String msg) {
        LogV(msg);
    }

    public static void LogV(String msg) {
        if (AppDef.ENABLE_DEBUG) {
            Log.v(AppDef.DEBUG_TAG, String.valueOf(msg));
        }
    }
}
