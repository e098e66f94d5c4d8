/* Stand-in for the Lewan channel SDK: the sign-in answer interface. */
package com.lewanduo.sdk.view;

public class LoginView {
	public interface LoginStateInfo {
		void onLoginSuccess(String result);

		void onLoginFailed(String msg);

		void onLoginCancel();
	}
}
