/*
 * Public static debug switches and tag strings; none is final, so any code can reassign them.
 */
package com.zenvetia.worldcam.def;

public class AppDef {
    public static String DEBUG_TAG = "Devtest";

	public static boolean ENABLE_DEBUG = true;
	public static boolean IS_DEBUG = true;

	public static String LOGO_TAG = "WorldCam";
}
