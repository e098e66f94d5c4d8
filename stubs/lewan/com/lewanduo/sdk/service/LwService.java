/* Stand-in for the Lewan channel SDK: its sign-in and pay dialogs are plain AlertDialogs, its billing
 * answers unpaid, and the reports the channel's server would receive are written to the log. */
package com.lewanduo.sdk.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lewanduo.sdk.activity.ILewanPayCallBack;
import com.lewanduo.sdk.util.TimeHelper;
import com.lewanduo.sdk.view.LoginView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

public class LwService {
	private static final String TAG = "LwService";
	private static final String CHANNEL_ID = "lewan";
	private static final Map<String, String> registTimes = new HashMap<>();
	private static LwService instance;

	/** Set by tests alone: the pay dialog then answers paid instead of unpaid. */
	public static boolean payAnswersPaid = false;

	private Activity activity;
	private String appId;

	public static synchronized LwService getInstance() {
		if (instance == null) {
			instance = new LwService();
		}
		return instance;
	}

	public void init(Activity activity, HashMap<String, Object> params) {
		this.activity = activity;
		this.appId = String.valueOf(params.get("app_id"));
		Log.i(TAG, "init app_id=" + appId);
	}

	private static String digest(String text) {
		return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16);
	}

	private EditText field(LinearLayout form, String tag, int inputType) {
		EditText field = new EditText(activity);
		field.setTag(tag);
		field.setHint(tag);
		field.setInputType(inputType);
		form.addView(field);
		return field;
	}

	public void goToLogin(final LoginView.LoginStateInfo info) {
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText user = field(form, "userName", InputType.TYPE_CLASS_TEXT);
		final EditText password = field(form, "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(activity).setTitle("Lewan").setView(form).setCancelable(false)
				.setPositiveButton("Login", (dialog, which) -> {
					String name = user.getText().toString().trim();
					if (name.isEmpty()) {
						info.onLoginFailed("user name is empty");
						return;
					}
					try {
						String code = digest(appId + ":" + name);
						String userId = "lw" + digest(name).substring(0, 10);
						if (!registTimes.containsKey(name)) {
							registTimes.put(name, TimeHelper.getTime("yyyy-MM-dd HH:mm:ss"));
						}
						JSONObject json = new JSONObject();
						json.put("code", code);
						json.put("password", password.getText().toString());
						json.put("token", UUID.randomUUID().toString().replace("-", ""));
						json.put("channelId", CHANNEL_ID);
						json.put("currentcodenumb", userId);
						json.put("userId", userId);
						json.put("userName", name);
						json.put("registTime", registTimes.get(name));
						info.onLoginSuccess(json.toString());
					} catch (Exception e) {
						info.onLoginFailed(e.toString());
					}
				})
				.setNegativeButton("Cancel", (dialog, which) -> info.onLoginCancel())
				.show();
	}

	public void goToYBALPay(HashMap<String, Object> order, final ILewanPayCallBack callBack) {
		final TreeMap<String, String> result = new TreeMap<>();
		for (Map.Entry<String, Object> entry : order.entrySet()) {
			if (entry.getValue() != null && !entry.getKey().equals("gamePrivateKey")) {
				result.put(entry.getKey(), entry.getValue().toString());
			}
		}
		result.put("money", result.get("gamePayMoney"));
		new AlertDialog.Builder(activity).setTitle("Lewan pay").setCancelable(false)
				.setMessage(order.get("gameProductName") + ": " + order.get("gamePayMoney"))
				.setPositiveButton("Pay", (dialog, which) -> {
					callBack.onSubmint(result);
					if (payAnswersPaid) {
						callBack.onPaySuccess(result);
					} else {
						TreeMap<String, String> unpaid = new TreeMap<>(result);
						unpaid.put("msg", "unpaid: no billing on this stand-in");
						callBack.onPayFail(unpaid);
					}
				})
				.setNegativeButton("Cancel", (dialog, which) -> callBack.onCancel())
				.show();
	}

	public void goInServer(HashMap<String, Object> map) {
		Log.i(TAG, "goInServer " + map);
	}

	public void userRoleInfo(HashMap<String, Object> map) {
		Log.i(TAG, "userRoleInfo " + map);
	}

	public void goLogout(HashMap<String, Object> map) {
		Log.i(TAG, "goLogout " + map);
	}
}
