/*
 * Plays one scripted game session against BinderLayer under Robolectric and prints each step. It
 * starts a ComServer, initialises the SDK, logs in through the login dialog, reports role events,
 * pays, runs three queries, cycles pause and resume, then quits and logs out. At the end it lists
 * the requests the server received. Each step goes through call or press, and both end in idle, so
 * main-looper work and toasts are drained before the next step.
 */
import static com.obvifen.commonsdk.IBinderCall.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import com.obvifen.commonsdk.BinderLayer;
import com.obvifen.commonsdk.IBinderCall;
import com.obvifen.commonsdk.ICommonCallback;

import comserver.ComServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game's part: one session through BinderLayer, under Robolectric, against the common SDK server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	private BinderLayer sdk;
	/**
	 * Number of toasts already printed. getShownToasts keeps the whole history, so idle starts
	 * from this index to print each toast once.
	 */
	private int toasts = 0;
	/**
	 * Set by the game callback when login succeeds. await polls it, and its uid becomes
	 * platformUserId in the role reports.
	 */
	private Bundle login;
	private Activity game;

	@Test
	public void session() throws Exception {
		ComServer server = new ComServer();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = new BinderLayer(game, (what, errCode, info, bundle) -> {
			System.out.println("  <- game callback: what=" + what + " errCode=" + errCode + " bundle=" + bundle);
			if (what == ICommonCallback.Do_Common_Login_Success) {
				login = bundle;
			}
		});
		call("Init", Action_Qd_Init, params("appid", "9001", "appkey", "example-app-key"));

		call("Open_Common_Login", Action_Qd_Open_Common_Login, null);
		// The login dialog is the newest AlertDialog, and its fields are found by view tag. This
		// instance is kept so the pay step can tell when a newer dialog has appeared.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.content).findViewWithTag("userName")).setText("player1");
		((EditText) dialog.findViewById(android.R.id.content).findViewWithTag("password")).setText("secret");
		press(dialog, DialogInterface.BUTTON_POSITIVE, "Login with player1 / secret");
		// await gives up quietly after 40 idle rounds, so login is still null here if no success
		// answer arrived.
		await(() -> login != null);

		Map<String, Object> role = params("sid", "7", "serverName", "Server 7", "roleName", "Hero",
				"roleLevel", "1", "platformUserId", login.getString("uid"));
		call("On_Enter_Server", Action_Qd_On_Enter_Server, role);
		call("On_Create_Role", Action_Qd_On_Create_Role, role);
		// The same map goes to all three reports, so changing it here affects only the level-up
		// report, which is sent after the other two.
		role.put("roleLevel", "2");
		call("On_Level_Up", Action_Qd_On_Level_Up, role);

		call("Open_Pay", Action_Qd_Open_Pay, params("price", "6", "roleName", "Hero", "chargeId", "gold_60"));
		// The pay dialog appears asynchronously, so this waits until the newest dialog is no
		// longer the login dialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		System.out.println("  pay dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Pay");

		for (String query : new String[] {"Get_Login_State", "Get_Channel_Id", "Get_Platform_App_Id"}) {
			String[] ret = new String[2];
			// Each query code is read by reflection from the IBinderCall field named Action_Qd_
			// plus the query name. getInt(null) works because interface constants are static.
			sdk.doCallFunc(IBinderCall.class.getField("Action_Qd_" + query).getInt(null), ret, new HashMap<String, Object>(), null);
			System.out.println("-> " + query + ": ret=" + Arrays.toString(ret));
		}
		call("On_Pause", Action_Qd_On_Pause, null);
		call("On_Resume", Action_Qd_On_Resume, null);
		System.out.println("  floating ball shown: " + (game.getWindow().getDecorView().findViewWithTag("RoundView") != null));

		call("Do_Sdk_Quit", Action_Qd_Do_Sdk_Quit, null);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "Exit");
		call("Logout", Action_Qd_Logout, null);
		call("On_Destroy", Action_Qd_On_Destroy, null);

		// Gives the lost-report threads, which post in the background, time to reach the server
		// before its request list is printed.
		Thread.sleep(500);
		System.out.println("Requests that reached the common SDK server stand-in:");
		for (String[] request : server.requests) {
			System.out.println("  " + request[0] + "  " + request[1].substring(0, Math.min(110, request[1].length())) + "...");
		}
		server.stop();
	}

	private static Map<String, Object> params(String... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			// Takes arguments in key, value order: params("a","1","b","2") gives {a=1, b=2}. An
			// odd count throws ArrayIndexOutOfBoundsException at the last key.
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	private void call(String name, int func, Map<String, Object> params) throws Exception {
		System.out.println("-> doCallFunc(Action_Qd_" + name + ", " + params + ")");
		sdk.doCallFunc(func, new String[2], params, null);
		idle();
	}

	private void press(AlertDialog dialog, int button, String what) throws Exception {
		System.out.println("  player presses " + what);
		dialog.getButton(button).performClick();
		idle();
	}

	/** Runs the game's main looper a while, printing each toast the SDK shows. */
	private void idle() throws Exception {
		// Twenty rounds, each an idle plus a 25 ms sleep, take about half a second per call,
		// letting background threads hand results to the main looper.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
			}
			Thread.sleep(25);
		}
	}

	private void await(BooleanSupplier done) throws Exception {
		// Runs at most 40 idle calls, about 20 seconds, then returns whether or not the condition
		// held.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
			idle();
		}
	}
}
