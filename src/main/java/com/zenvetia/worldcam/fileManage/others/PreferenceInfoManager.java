package com.zenvetia.worldcam.fileManage.others;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the picture library, kept in their own SharedPreferences file.
 */
public class PreferenceInfoManager {
    private static final String PREFERENCE_NAME = "FileManagePreference";
    private static final String KEY_IS_FIRST_RUN = "IsFirstRun";
    private static PreferenceInfoManager mInstance;
    private SharedPreferences mPreferences;

    private PreferenceInfoManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceInfoManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceInfoManager(context);
        }
        return mInstance;
    }

    /** True until setIsFirstRun(false) has been stored. */
    public boolean getIsFirstRun() {
        return mPreferences.getBoolean(KEY_IS_FIRST_RUN, true);
    }

    public void setIsFirstRun(boolean isFirstRun) {
        mPreferences.edit().putBoolean(KEY_IS_FIRST_RUN, isFirstRun).apply();
    }
}
