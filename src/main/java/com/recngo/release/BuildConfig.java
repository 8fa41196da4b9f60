package com.recngo.release;

/**
 * Build constants (the Maven build generates none).
 */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.recngo.release";
	public static final String BUILD_TYPE = "release";
	// The RevenueCat API key: a placeholder (the SDK refuses a blank one); this build's runs talk to the
	// RevenueCat stand-in (README, stubs/billing), which answers every user unpaid whatever the key
	public static final String REVENUE_CAT_KEY = "goog_placeholder";
}
