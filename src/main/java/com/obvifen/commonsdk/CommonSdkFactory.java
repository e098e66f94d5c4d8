/*
 * Holds the common SDK version string, sent as commonSdkVersion in getCommonSdkInfo.
 */
package com.obvifen.commonsdk;

public class CommonSdkFactory {
	private static final String COMMON_SDK_VERSION = "1.0.0";

	public static String getCommonSdkVersion() {
		return COMMON_SDK_VERSION;
	}
}
