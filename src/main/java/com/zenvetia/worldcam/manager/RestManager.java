/*
 * Converts passwords to and from the Base64 form of their UTF-8 bytes, a reversible encoding
 * rather than encryption; null or empty input gives an empty string.
 */
package com.zenvetia.worldcam.manager;

import android.util.Base64;

public class RestManager {
    public static String encodePassword(String plain) {
        String ret = "";
        if(plain != null && plain.length() > 0)
        {
            byte[] bytesOfPlain = new byte[0];
            try {
                bytesOfPlain = plain.getBytes("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Base64.DEFAULT ends the output with a newline, so "abc" becomes YWJj followed by a
            // line break.
            ret = Base64.encodeToString(bytesOfPlain, Base64.DEFAULT);
        }
        return ret;
    }
    public static String decodePassword(String encoded){
        String ret = "";
        if(encoded != null && encoded.length() > 0) {

            try {

                ret = new String(
                        Base64.decode(encoded, Base64.DEFAULT), "UTF-8");

            } catch (Exception e) {
                // Malformed Base64 makes decode throw IllegalArgumentException, which is caught
                // here, so an empty string is returned.
                e.printStackTrace();
            }
        }
        return ret;
    }

}
