/*
 * Process-wide flags as non-final public static booleans, readable and writable from any class.
 * Each starts false when the class loads, and nothing here saves them, so they are false again
 * whenever the process restarts.
 */
package com.raltanor.notify.constants;

/**
 * Store static flags for the whole application.
 *
 */
public class Static{
	public static boolean isBlink = false;
	public static boolean isKeepScreenOff = false;
	public static boolean isReorientScreen = false;
	public static boolean isHideNavKeys = false;
	public static boolean isWhiteBackground = false;
	public static boolean isDisplayTime = false;
	public static boolean isDismissWProximity = false;
	public static boolean isProximity = false;
	public static boolean useDoubleTap = false;
	public static boolean isDisableVolumeKeys = false;
	public static boolean isLaunchApps = false;
	
	public static boolean useMenuButton = false;
	public static boolean useBackButton = false;
	public static boolean useHomeButton = false;
	public static boolean useVolumeButton = false;
	public static boolean useDPadButton = false;

}
