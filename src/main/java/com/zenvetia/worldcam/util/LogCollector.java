package com.zenvetia.worldcam.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.def.AppDef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Collects the app's logcat into getExternalFilesDir(null)/my_app.log and mails it as an
 * attachment.
 */
public class LogCollector {
    private static final String LOG_FILE_NAME = "my_app.log";
    private final Activity mActivity;

    public LogCollector(Activity activity) {
        mActivity = activity;
    }

    /** Runs "logcat -d" and writes its output to the log file. Runs off the UI thread. */
    public boolean collect() {
        File dir = mActivity.getExternalFilesDir(null);
        if (dir == null) {
            return false;
        }
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            try (InputStream in = process.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, LOG_FILE_NAME))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            Log.v(AppDef.DEBUG_TAG, "log collect failed: " + e);
            return false;
        }
    }

    /**
     * Starts an ACTION_SEND mail with the file attached through the app's FileProvider. Returns
     * false when the file cannot be shared or no app handles the intent.
     */
    public boolean sendLogFile(String address, String subject, String body, String preface,
                               String attachmentPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, preface + "\n" + body);
        try {
            Uri uri = FileProvider.getUriForFile(mActivity,
                    mActivity.getString(R.string.provider_google), new File(attachmentPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } catch (IllegalArgumentException e) {
            return false;
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            return false;
        }
        mActivity.startActivity(intent);
        return true;
    }
}
