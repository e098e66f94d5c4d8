/* Stand-in for the Lewan channel SDK: its floating ball, a plain orange circle over the activity's content. */
package com.lewanduo.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class RoundView {
	private static RoundView instance;

	private final Activity activity;
	private View ball;

	private RoundView(Activity activity) {
		this.activity = activity;
	}

	public static synchronized RoundView getInstance(Context context) {
		if (instance == null || instance.activity != context) {
			instance = new RoundView((Activity) context);
		}
		return instance;
	}

	public void showRoundView() {
		if (ball != null) {
			return;
		}
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(0xFFFF8800);
		ball = new View(activity);
		ball.setTag("RoundView");
		ball.setBackground(circle);
		ViewGroup content = activity.findViewById(android.R.id.content);
		content.addView(ball, new FrameLayout.LayoutParams(96, 96, Gravity.START | Gravity.CENTER_VERTICAL));
	}

	public void dismissRoundView() {
		if (ball != null) {
			((ViewGroup) ball.getParent()).removeView(ball);
			ball = null;
		}
	}
}
