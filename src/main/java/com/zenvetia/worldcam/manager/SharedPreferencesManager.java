/*
 * Keeps login, session and hint flags in the app's default SharedPreferences, with one getter and
 * setter pair per key from SharedPreferencesDef. Each getter supplies a default when the key is
 * missing: an empty string, false, 0, or "0" for the user status. Each setter opens its own editor
 * and calls commit(), which writes to disk synchronously before returning, and the boolean result
 * is ignored. Two setter calls are two separate writes.
 */
package com.zenvetia.worldcam.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvetia.worldcam.def.SharedPreferencesDef;

public class SharedPreferencesManager
{
	private SharedPreferences preferences;
	/**
	 * Leaves preferences null, so code outside this class must use the Context constructor.
	 */
	private SharedPreferencesManager()
	{

	}
	public SharedPreferencesManager(Context context)
	{
		// Every instance reads the same default file, so a value written through one instance is
		// seen by all.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

	}
	public String GetAccount()
	{
		return preferences.getString(SharedPreferencesDef.ACCOUNT, "");
	}
	public void SetAccount(String value)
	{
		preferences.edit().putString(SharedPreferencesDef.ACCOUNT,value).commit();
	}

    /**
     * getBoolean returns a primitive that is boxed here, so the result is never null.
     */
    public Boolean GetHadLogin()
    {
        return preferences.getBoolean(SharedPreferencesDef.HAD_LOGIN, false);
    }
    /**
     * A null argument throws NullPointerException when it is unboxed for putBoolean; the other
     * Boolean setters behave the same.
     */
    public void SetHadLogin(Boolean value)
    {
        preferences.edit().putBoolean(SharedPreferencesDef.HAD_LOGIN,value).commit();
    }


    public Boolean GetTip()
    {
        return preferences.getBoolean(SharedPreferencesDef.HAD_TIP, false);
    }
    public void SetTip(Boolean value)
    {
        preferences.edit().putBoolean(SharedPreferencesDef.HAD_TIP,value).commit();
    }

    public Boolean GetPhotoTip()
    {
        return preferences.getBoolean(SharedPreferencesDef.HAD_PHOTO_TIP, false);
    }
    public void SetPhotoTip(Boolean value)
    {
        preferences.edit().putBoolean(SharedPreferencesDef.HAD_PHOTO_TIP,value).commit();
    }


    public String GetUserStatus()
    {
        return preferences.getString(SharedPreferencesDef.USER_STATUS, "0");
    }
    public void SetUserStatus(String value)
    {
        preferences.edit().putString(SharedPreferencesDef.USER_STATUS,value).commit();
    }


    public int GetTableVersion()
    {
        // 0 doubles as the value returned when no version has been stored.
        return preferences.getInt(SharedPreferencesDef.TABLE_VERSION, 0);
    }
    public void SetTableVersion(int value)
    {
        preferences.edit().putInt(SharedPreferencesDef.TABLE_VERSION,value).commit();
    }

    public String GetToken()
    {
        return preferences.getString(SharedPreferencesDef.TOKEN, "");
    }
    public void SetToken(String value)
    {
        preferences.edit().putString(SharedPreferencesDef.TOKEN,value).commit();
    }

    public String GetId()
    {
        return preferences.getString(SharedPreferencesDef.Id, "");
    }
    public void SetId(String value)
    {
        preferences.edit().putString(SharedPreferencesDef.Id,value).commit();
    }

    public String GetNickname()
    {
        return preferences.getString(SharedPreferencesDef.Nickname, "");
    }
    public void SetNickname(String value)
    {
        preferences.edit().putString(SharedPreferencesDef.Nickname,value).commit();
    }

    public int GetJwtExpiresIn()
    {
        return preferences.getInt(SharedPreferencesDef.JwtExpiresIn, 0);
    }
    /**
     * The number is stored exactly as given; no unit conversion or expiry calculation happens
     * here.
     */
    public void SetJwtExpiresIn(int value)
    {
        preferences.edit().putInt(SharedPreferencesDef.JwtExpiresIn,value).commit();
    }

    public String GetRoleType()
    {
        return preferences.getString(SharedPreferencesDef.RoleType, "");
    }
    public void SetRoleType(String value)
    {
        preferences.edit().putString(SharedPreferencesDef.RoleType,value).commit();
    }
}
