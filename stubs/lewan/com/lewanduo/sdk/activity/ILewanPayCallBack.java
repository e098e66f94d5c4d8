/* Stand-in for the Lewan channel SDK: the pay answer interface. */
package com.lewanduo.sdk.activity;

import java.util.TreeMap;

public interface ILewanPayCallBack {
	void onPayFail(TreeMap<String, String> result);

	void onPaySuccess(TreeMap<String, String> result);

	void onSubmint(TreeMap<String, String> result);

	void onCancel();
}
