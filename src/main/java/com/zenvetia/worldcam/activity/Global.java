package com.zenvetia.worldcam.activity;

import com.zenvetia.worldcam.manager.BLEManager;

/**
 * State shared between the screens. Every field is a non-final static, so tests and the start
 * command can point baseUrl at another server before RestfulClient is first used.
 */
public class Global {
    /** Server root; it must end with "/". */
    public static String baseUrl = "https://test.panoapp.example/";
    /** URL SampleWebViewActivity loads. */
    public static String WebViewURL;
    /** Id of the last pano added to a project. */
    public static String nowId;
    /** -1 means no location has been picked. */
    public static double Latitude = -1;
    public static double Longitude = -1;
    public static String Address;
    public static boolean ShowExit;
    /** The web view shows the pricing page. */
    public static boolean Payment;
    /** The web view is the map picker. */
    public static boolean GetLocation;
    /** Current project search; null means no search. */
    public static String SearchName;
    /** Project that was open when the web view closed. */
    public static String ProjectIdNow;
    /** Version of R.raw.table; the stored copy is replaced when its version is lower. */
    public static int TableVersion = 1;
    public static BLEManager mBleManager;
}
