/*
 * Process-wide string settings keyed by the constants below, seeded with three server URL defaults
 * that QdPlatInfo may overwrite from comsdk.ini. get and set synchronise on the class, so threads
 * such as the lost-report workers see the latest value. A key that was never set reads as null.
 */
package com.obvifen.commonsdk.configure;

import com.obvifen.commonsdk.QdLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用SDK的全局配置, 各线程共享; 服务器地址默认指向通用SDK服务器, comsdk.ini 可覆盖
 */
public class QdConfig {
	private static final String TAG = QdConfig.class.getName();

	public static final String Qd_Config_URL = "Qd_Config_URL";
	public static final String Qd_Loign_Entrance = "Qd_Loign_Entrance";
	public static final String Qd_PayNo_URL = "Qd_PayNo_URL";
	public static final String Qd_Performance_Post_URL = "Qd_Performance_Post_URL";
	public static final String Qd_LogCat_Post_URL = "Qd_LogCat_Post_URL";
	public static final String Qd_LogCat_Enabled = "Qd_LogCat_Enabled";
	public static final String Qd_ObvifenPay_Enabled = "Qd_ObvifenPay_Enabled";
	public static final String Qd_ComSdk_UID = "Qd_ComSdk_UID";
	public static final String Qd_ComSdk_Time = "Qd_ComSdk_Time";
	public static final String Qd_ComSdk_Token = "Qd_ComSdk_Token";
	public static final String Qd_Sdk_UID = "Qd_Sdk_UID";

	/**
	 * HashMap accepts null values, so set(key, null) makes get return null; the tests use this to
	 * clear the performance URL.
	 */
	private static final Map<String, String> values = new HashMap<String, String>();

	static {
		values.put(Qd_Config_URL, "http://sdk.common.vendor.example/comsdk/config.php");
		values.put(Qd_Loign_Entrance, "http://sdk.common.vendor.example/comsdk/login.php");
		values.put(Qd_PayNo_URL, "http://sdk.common.vendor.example/comsdk/payno.php");
	}

	public static synchronized String get(String key) {
		return values.get(key);
	}

	public static synchronized void set(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Same as set, but logs the key and value first.
	 */
	public static void updateGlobalConfigValue(String key, String value) {
		QdLogger.i(TAG, "update global config " + key + " = " + value);
		set(key, value);
	}
}
