/*
 * Base class for channel adapters. Each do method is a hook that by default only logs
 * ClassName.method(), so a subclass overrides just what its channel needs. The three static fields
 * are shared process-wide, and QdPlatInfo reads two of them into every common-server identity map.
 */
package com.obvifen.commonsdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

/**
 * 渠道适配层的基类: 每个 do 方法都是一个钩子, 默认只记录调用, 渠道按需覆盖
 */
public abstract class ComSDKAbstract {
	private static final String TAG = ComSDKAbstract.class.getName();

	/**
	 * Static fields, null until assigned. getCommonSdkInfo reads AppId and UID at call time, so
	 * reports carry whatever value was written last.
	 */
	public static String AppId;
	public static String AppKey;
	public static String UID;

	/**
	 * Not assigned anywhere in this class.
	 */
	protected BinderLayer binder;

	private void hook(String method) {
		// Uses the runtime class name, so a subclass logs under its own name, e.g.
		// ComSDKPlatform.doexit(), which the tests count.
		QdLogger.i(TAG, getClass().getSimpleName() + "." + method + "()");
	}

	public void doinit(Activity context) { hook("doinit"); }

	public void doopenLogin(ICommonCallback callback) { hook("doopenLogin"); }

	public void doopenLoginExtra(int type, ICommonCallback callback) { hook("doopenLoginExtra"); }

	public void doOpenCommonLogin(ICommonCallback callback) { hook("doOpenCommonLogin"); }

	public void doSendStatistic(int type, String msg, ICommonCallback callback) { hook("doSendStatistic"); }

	public void dologin(Map<String, Object> params) { hook("dologin"); }

	public void doopenPay(Map<String, Object> params, ICommonCallback callback) { hook("doopenPay"); }

	public void doPreGetCommonPayNo(Map<String, Object> params) { hook("doPreGetCommonPayNo"); }

	public void doOnGetUid(JSONObject response) { hook("doOnGetUid"); }

	public void doOnEnterServer(Map<String, Object> params) { hook("doOnEnterServer"); }

	public void doOnCreateRole(Map<String, Object> params) { hook("doOnCreateRole"); }

	public void doOnLevelUp(Map<String, Object> params) { hook("doOnLevelUp"); }

	public void dosetUserInfo(int pid, int sid, int rid, String platformUserId,
			String platformUserName, String serverName, String roleName,
			int roleLevel, String extraInfo) { hook("dosetUserInfo"); }

	public void doopenUserPanel() { hook("doopenUserPanel"); }

	public void dologout(String username, ICommonCallback callback) { hook("dologout"); }

	public void doexit() { hook("doexit"); }

	public void doplayAnimation() { hook("doplayAnimation"); }

	public int dogetLoginState(String username) {
		hook("dogetLoginState");
		return 0;
	}

	public String dogetError(String username) {
		hook("dogetError");
		return null;
	}

	public String dogetChannelId() {
		hook("dogetChannelId");
		// Reads ditch_id from comsdk.ini. The no-argument getInstance throws NullPointerException
		// until QdPlatInfo has been created with a Context.
		return QdPlatInfo.getInstance().getDitchId();
	}

	public String dogetPlatformAppId() {
		hook("dogetPlatformAppId");
		// Reads app_id from platinfo.ini.
		return QdPlatInfo.getInstance().getPlatInfoValue("app_id");
	}

	public void doonResume() { hook("doonResume"); }

	public void doonPause() { hook("doonPause"); }

	public void doonDestroy() { hook("doonDestroy"); }

	public void doonStart() { hook("doonStart"); }

	public void doonStop() { hook("doonStop"); }

	public void doonRestart() { hook("doonRestart"); }

	public void doonNewIntent(Intent intent) { hook("doonNewIntent"); }

	public void doonActivityResult(int requestCode, int resultCode, Intent data) { hook("doonActivityResult"); }

	public void dodoSdkQuit(Runnable run) {
		hook("dodoSdkQuit");
		// Runs the callback at once on the caller's thread; a null callback is skipped.
		if (run != null) {
			run.run();
		}
	}
}
