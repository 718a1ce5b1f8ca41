/*
 * Public static String keys, one distinct value per field; none is final, so reassigning one
 * changes the key every reader uses.
 */
package com.zenvetia.worldcam.def;

public class SharedPreferencesDef {
    public static String HAD_LOGIN = "had_login";
    public static String ACCOUNT = "account";
    public static String USER_STATUS = "user_status";
    public static String TABLE_VERSION = "table_version";
    public static String HAD_TIP = "had_tip";
    public static String HAD_PHOTO_TIP = "had_photo_tip";
    public static String TOKEN = "token";
    public static String Nickname = "nickname";
    public static String Id = "id";
    /**
     * Field name is camel case, but the key string is snake case.
     */
    public static String JwtExpiresIn = "jwt_expiresIn";
    public static String RoleType = "role_type";
}
