/*
 * Collects device model, brand, Android release and ANDROID_ID once, on the first
 * getInstance(Context); the no-argument getInstance throws until then. ComLostReporter sends the
 * map with each report.
 */
package com.obvifen.commonsdk.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备信息, 随每次请求发往通用服务器
 */
public class QdDeviceInfo {
	private static QdDeviceInfo instance = null;

	private final Map<String, String> deviceInfo = new HashMap<String, String>();

	private QdDeviceInfo(Context context) {
		deviceInfo.put("model", Build.MODEL);
		deviceInfo.put("brand", Build.BRAND);
		deviceInfo.put("osVersion", Build.VERSION.RELEASE);
		deviceInfo.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static synchronized QdDeviceInfo getInstance() {
		if (instance == null) {
			throw new NullPointerException("QdDeviceInfo not be initialized");
		}
		return instance;
	}

	public static synchronized QdDeviceInfo getInstance(Context context) {
		if (instance == null) {
			instance = new QdDeviceInfo(context);
		}
		return instance;
	}

	public Map<String, String> getDeviceInfo() {
		// Returns a copy, so callers cannot change the stored values.
		return new HashMap<String, String>(deviceInfo);
	}
}
