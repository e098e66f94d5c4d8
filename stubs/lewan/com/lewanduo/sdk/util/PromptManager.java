/* Stand-in for the Lewan channel SDK: its exit dialog, a plain AlertDialog. */
package com.lewanduo.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;

public class PromptManager {
	public interface ExitClickListener {
		void onExit();

		void onCancer();

		void onmore();
	}

	public static void showExitSystem(Activity activity, final ExitClickListener listener) {
		new AlertDialog.Builder(activity).setTitle("Exit the game?")
				.setPositiveButton("Exit", (dialog, which) -> listener.onExit())
				.setNegativeButton("Cancel", (dialog, which) -> listener.onCancer())
				.setNeutralButton("More games", (dialog, which) -> listener.onmore())
				.show();
	}
}
