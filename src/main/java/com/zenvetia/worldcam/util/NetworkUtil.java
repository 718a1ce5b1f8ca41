/*
 * Network helpers: isConnected reports whether an active network is connected, and
 * checkNetworkError turns a RestfulClient error code into a localized message, optionally shown as
 * a Toast.
 */
package com.zenvetia.worldcam.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.retrofit.RestfulClient;

public class NetworkUtil {
    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // A missing connectivity service counts as offline, as does no active network.
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The message for an HTTP error code; shown as a Toast too when show is true. */
    public static String checkNetworkError(Activity activity, int code, boolean show) {
        int res;
        switch (code) {
            case RestfulClient.ERROR_CODE_DATA_TYPE_ERROR: res = R.string.Com_error_400; break;
            case RestfulClient.ERROR_CODE_UNAUTHORIZED: res = R.string.Com_error_401; break;
            case RestfulClient.ERROR_CODE_RESOURCE_NOT_FOUND: res = R.string.Com_error_404; break;
            case RestfulClient.ERROR_CODE_UPLOAD_LIMIT: res = R.string.Com_error_406; break;
            case RestfulClient.ERROR_CODE_INTERNAL_SERVER_ERROR: res = R.string.Com_error_500; break;
            // Any code not listed above gets the unknown-error message.
            default: res = R.string.Com_error_unknown; break;
        }
        String message = activity.getString(res);
        if (show) {
            // The Toast needs the UI thread when show is true; the message is returned either way.
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        return message;
    }
}
