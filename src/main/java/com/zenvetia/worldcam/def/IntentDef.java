/*
 * Groups string keys in nested classes and int request codes, where each code is a distinct value
 * from 10 to 20.
 */
package com.zenvetia.worldcam.def;

public class IntentDef {
    public static class WebView {
        /**
         * Not final, so any code may reassign this key.
         */
        public static String REFRESH = "refresh";
    }

    public static class NewProject {
        public static String ADD_PROJECT = "add project";
    }

    public final static int REQUEST_BLUETOOTH_ON = 10;
    public final static int REQUEST_PERMISSION = 14;
    public final static int GOOGLE_MAP = 15;
    public final static int NEW_PROJECT = 16;
    public final static int Update_PROJECT = 17;
    public final static int Update_Name = 18;
    public final static int TIP_TO_ADD_PROJECT = 19;
    public final static int PAYPAL = 20;
}
