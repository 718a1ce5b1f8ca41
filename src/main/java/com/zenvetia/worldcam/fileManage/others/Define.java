package com.zenvetia.worldcam.fileManage.others;

public class Define {
    /** Whether the device supports AR; the plan tab exists only when it is true. */
    public static boolean mSupportAR = false;
    /** Screen width in pixels, set by MaterialActivity. */
    public static int mWindowWidth;
}
