/*
 * Posts funnel step reports to the performance URL kept in QdConfig, each one on a newly started
 * thread. getInstance lazily creates one shared reporter. Each report bundles the common SDK
 * identity, the device info and the package info. It therefore needs QdPlatInfo and QdDeviceInfo
 * to be initialised with a Context first; otherwise their no-argument getInstance throws, and the
 * worker thread only logs that exception.
 */
package com.obvifen.commonsdk;

import com.obvifen.commonsdk.configure.QdConfig;
import com.obvifen.commonsdk.util.QdDeviceInfo;

import org.json.JSONObject;

/**
 * 流失统计: 上报玩家进入游戏走到了哪一步
 * 101 初始化开始, 103 初始化完成, 104 登录成功, 102/105/106 游戏上报, 107 创建角色, 108 进入服务器
 */
public class ComLostReporter {
	private static final String TAG = ComLostReporter.class.getName();
	private static ComLostReporter instance = null;

	public static synchronized ComLostReporter getInstance() {
		if (instance == null) {
			instance = new ComLostReporter();
		}
		return instance;
	}

	public void doLostReport(final int step) {
		final String url = QdConfig.get(QdConfig.Qd_Performance_Post_URL);
		// A null or blank URL drops the report for good. Nothing is queued or retried once the URL
		// is set later.
		if (url == null || url.trim().length() == 0) {
			QdLogger.i(TAG, "lost report " + step + " not sent, no report url");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jObject = new JSONObject();
					jObject.put("type", "lostReport");
					jObject.put("step", step);
					jObject.put("qdCommonSdkInfo", new JSONObject(QdPlatInfo.getInstance().getCommonSdkInfo()));
					jObject.put("qdDeviceInfo", new JSONObject(QdDeviceInfo.getInstance().getDeviceInfo()));
					jObject.put("qdpackageInfo", new JSONObject(QdPlatInfo.getInstance().getAppPackageInfo()));
					QdHttpRequest.sendPost(url, "data=" + jObject.toString(), 15000);
				} catch (Exception e) {
					QdLogger.e(TAG, "lost report " + step + " got Exception : " + e);
				}
			}
		}).start();
	}
}
