package com.obbedor.app.core.common;

/**
 * Names shared by every screen.
 */
public class Global {
	/** The application's preferences file, the same one AppConstants.PREFS_NAME names. */
	public static final String SHARED_PREFS_NAME = AppConstants.PREFS_NAME;
}
