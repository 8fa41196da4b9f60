package com.recngo.release;

/**
 * Build constants (the Maven build generates none).
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.recngo.release";
	public static final String BUILD_TYPE = "release";
	// The RevenueCat API key; none is configured in this build
	public static final String REVENUE_CAT_KEY = "";
}
