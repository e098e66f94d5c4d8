/*
 * Creates plugin objects by reflection from the comma-separated plugins setting and fans each
 * notification out to them. Every public notifier passes a method name and parameter types to
 * invoke. invoke calls the public method with exactly that signature on each plugin in list order,
 * skipping plugins without it. A plugin's exception is logged without stopping the remaining
 * plugins. The first getInstance(Activity, BinderLayer) builds the singleton; the no-argument form
 * throws until then.
 */
package com.obvifen.commonsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 插件管理: comsdk.ini 的 plugins 列出插件类名(逗号分隔), 每个插件有 public (Activity, BinderLayer) 构造函数;
 * 每个通知调用插件上同名同参数的 public 方法(插件没有该方法则跳过)
 */
public class QdPluginsManager {
	private static final String TAG = QdPluginsManager.class.getName();
	/**
	 * Shared signature arrays for no-argument methods and for a single Map argument.
	 */
	private static final Class<?>[] NONE = new Class<?>[0];
	private static final Class<?>[] MAP = {Map.class};
	private static QdPluginsManager instance = null;

	private final List<Object> plugins = new ArrayList<Object>();

	private QdPluginsManager(Activity context, BinderLayer binder) {
		// Also creates QdPlatInfo if it does not exist yet. A missing plugins key leaves the list
		// empty, so every notification does nothing.
		String names = QdPlatInfo.getInstance(context).getComSdkSettingValue("plugins");
		if (names == null) {
			return;
		}
		// Names are trimmed and blank entries skipped, so "a, ,b" loads a and b.
		for (String name : names.split(",")) {
			if (name.trim().length() == 0) {
				continue;
			}
			try {
				// Each class needs a public (Activity, BinderLayer) constructor. A class that
				// fails to load is logged and skipped, and the rest still load.
				plugins.add(Class.forName(name.trim()).getConstructor(Activity.class, BinderLayer.class).newInstance(context, binder));
				QdLogger.i(TAG, "plugin loaded: " + name.trim());
			} catch (Exception e) {
				QdLogger.e(TAG, "plugin " + name.trim() + " can not be loaded: " + e);
			}
		}
	}

	public static synchronized QdPluginsManager getInstance() {
		if (instance == null) {
			throw new NullPointerException("QdPluginsManager not be initialized");
		}
		return instance;
	}

	public static synchronized QdPluginsManager getInstance(Activity context, BinderLayer binder) {
		if (instance == null) {
			instance = new QdPluginsManager(context, binder);
		}
		return instance;
	}

	private Method find(Object plugin, String method, Class<?>[] types) {
		try {
			// getMethod sees only public methods, inherited ones included, and parameter types
			// must match exactly. For example, pay(HashMap) does not match the Map signature.
			return plugin.getClass().getMethod(method, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private void invoke(String method, Class<?>[] types, Object... args) {
		QdLogger.i(TAG, "plugins " + method);
		for (Object plugin : plugins) {
			Method m = find(plugin, method, types);
			if (m == null) {
				continue;
			}
			try {
				m.invoke(plugin, args);
			} catch (Exception e) {
				// getCause unwraps the plugin's own exception from InvocationTargetException. For
				// reflection failures such as IllegalAccessException it can be null.
				QdLogger.e(TAG, plugin.getClass().getName() + "." + method + " got Exception : " + e.getCause());
			}
		}
	}

	/**
	 * True when at least one plugin has a public pay(Map).
	 */
	public boolean hasPayPlugin() {
		for (Object plugin : plugins) {
			if (find(plugin, "pay", MAP) != null) {
				return true;
			}
		}
		return false;
	}

	public void register() { invoke("register", NONE); }

	public void paySucc(Bundle bundle) { invoke("paySucc", new Class<?>[]{Bundle.class}, bundle); }

	public void onCreate() { invoke("onCreate", NONE); }

	public void login() { invoke("login", NONE); }

	public void logout() { invoke("logout", NONE); }

	public void pay(Map<String, Object> params) { invoke("pay", MAP, params); }

	public void onPay(Map<String, Object> params) { invoke("onPay", MAP, params); }

	public void onResume() { invoke("onResume", NONE); }

	public void onPause() { invoke("onPause", NONE); }

	public void onDestroy() { invoke("onDestroy", NONE); }

	public void onStart() { invoke("onStart", NONE); }

	public void onStop() { invoke("onStop", NONE); }

	public void onRestart() { invoke("onRestart", NONE); }

	public void onNewIntent(Intent intent) { invoke("onNewIntent", new Class<?>[]{Intent.class}, intent); }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The signature uses primitive int, so a plugin must declare int parameters, not Integer.
		// invoke unboxes the boxed arguments.
		invoke("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
	}

	public void onCreateRole(Map<String, Object> params) { invoke("onCreateRole", MAP, params); }

	public void onLevelUp(Map<String, Object> params) { invoke("onLevelUp", MAP, params); }

	public void firstEnter(String platformUserId) { invoke("firstEnter", new Class<?>[]{String.class}, platformUserId); }

	public void onEnterServer(Map<String, Object> params) { invoke("onEnterServer", MAP, params); }
}
