/*
 * Loads comsdk.ini (common SDK settings) and platinfo.ini (channel parameters) from the app's
 * assets once and answers lookups from them. The first getInstance(Context) builds the singleton
 * and copies three server URLs from comsdk.ini into QdConfig; the no-argument getInstance throws
 * until then. getCommonSdkInfo and getAppPackageInfo build the maps that ComLostReporter sends
 * with each report.
 */
package com.obvifen.commonsdk;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.obvifen.commonsdk.configure.QdConfig;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 平台信息: assets 下 comsdk.ini (通用SDK设置) 与 platinfo.ini (渠道参数)
 */
public class QdPlatInfo {
	private static final String TAG = QdPlatInfo.class.getName();
	private static QdPlatInfo instance = null;

	private final Context context;
	private final Properties comSdkSetting;
	private final Properties platInfo;

	private QdPlatInfo(Context context) {
		// Keeps the application context, so the singleton does not hold on to the Activity it was
		// created from.
		this.context = context.getApplicationContext();
		comSdkSetting = load(context, "comsdk.ini");
		platInfo = load(context, "platinfo.ini");

		String[] urlKeys = {QdConfig.Qd_Config_URL, QdConfig.Qd_Loign_Entrance, QdConfig.Qd_PayNo_URL};
		for (String key : urlKeys) {
			String url = comSdkSetting.getProperty(key);
			// A missing or blank value leaves the QdConfig default in place. A padded value such
			// as " x " is stored as "x".
			if (url != null && url.trim().length() != 0) {
				QdConfig.set(key, url.trim());
			}
		}
	}

	/**
	 * A missing or unreadable file is logged and yields empty Properties, so every lookup on it
	 * returns null.
	 */
	private static Properties load(Context context, String file) {
		Properties properties = new Properties();
		try {
			// Reading through a UTF-8 Reader keeps non-Latin values intact. Properties.load on a
			// raw stream would decode them as ISO-8859-1.
			Reader reader = new InputStreamReader(context.getAssets().open(file), "utf-8");
			properties.load(reader);
			reader.close();
		} catch (Exception e) {
			QdLogger.e(TAG, "load " + file + " fail: " + e.getMessage());
		}
		return properties;
	}

	public static synchronized QdPlatInfo getInstance() {
		if (instance == null) {
			throw new NullPointerException("QdPlatInfo not be initialized");
		}
		return instance;
	}

	/**
	 * Once the singleton exists, later calls ignore their context argument.
	 */
	public static synchronized QdPlatInfo getInstance(Context context) {
		if (instance == null) {
			instance = new QdPlatInfo(context);
		}
		return instance;
	}

	public String getPlatInfoValue(String key) {
		return platInfo.getProperty(key);
	}

	public String getComSdkSettingValue(String key) {
		return comSdkSetting.getProperty(key);
	}

	public String getDitchName() {
		return getComSdkSettingValue("ditch_name");
	}

	public String getDitchId() {
		return getComSdkSettingValue("ditch_id");
	}

	public String getSdkProviderName() {
		return getComSdkSettingValue("sdk");
	}

	public String getSdkVersion() {
		return getComSdkSettingValue("sdk_version");
	}

	public boolean getIsDebugMode() {
		// parseBoolean is true only for "true" in any letter case. A missing key (null) or a value
		// such as "yes" gives false; the same holds for the flags below.
		return Boolean.parseBoolean(getComSdkSettingValue("debug_mode"));
	}

	public boolean getForceValidateUserInfo() {
		return Boolean.parseBoolean(getComSdkSettingValue("force_validate_user_info"));
	}

	public boolean getForceSDKUID() {
		return Boolean.parseBoolean(getComSdkSettingValue("force_sdk_uid"));
	}

	public boolean getForceUseCommonPayNo() {
		return Boolean.parseBoolean(getComSdkSettingValue("force_use_common_pay_no"));
	}

	/** 每次请求通用服务器时带上的通用SDK身份 */
	public Map<String, String> getCommonSdkInfo() {
		Map<String, String> info = new HashMap<String, String>();
		// AppId and UID are read when this runs and are null until ComSDKAbstract's fields have
		// been assigned.
		info.put("commonGameID", ComSDKAbstract.AppId);
		info.put("ditchId", getDitchId());
		info.put("ditchName", getDitchName());
		info.put("sdk", getSdkProviderName());
		info.put("sdkVersion", getSdkVersion());
		info.put("commonSdkVersion", CommonSdkFactory.getCommonSdkVersion());
		info.put("uid", ComSDKAbstract.UID);
		return info;
	}

	public Map<String, String> getAppPackageInfo() {
		Map<String, String> info = new HashMap<String, String>();
		info.put("packageName", context.getPackageName());
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			info.put("versionName", packageInfo.versionName);
			// If the package lookup fails, the map holds only packageName.
			info.put("versionCode", String.valueOf(packageInfo.versionCode));
		} catch (Exception e) {
			QdLogger.e(TAG, "get package info fail: " + e.getMessage());
		}
		return info;
	}
}
