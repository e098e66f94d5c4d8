/*
 * Drives BinderLayer end to end under Robolectric. Each test builds an Activity and a BinderLayer
 * whose callback records every (what, bundle) answer, waits for the server's settings to set the
 * performance URL, then calls Init. One ComServer serves the whole class, and its request list is
 * cleared before each test, so posted sees only the current test's traffic. Assertions read server
 * requests, Robolectric log lines, toasts and dialogs. Background work is waited for with await,
 * which polls, drains the main looper and fails after five seconds.
 */
package com.obvifen.commonsdk;

import static com.obvifen.commonsdk.IBinderCall.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.lewanduo.sdk.service.LwService;
import com.obvifen.commonsdk.configure.QdConfig;

import comserver.ComServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Drives BinderLayer as a game does, against the Lewan and common SDK server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BinderLayerTest {
	private static ComServer server;
	/**
	 * A thread-safe list, so answers can be appended while answer iterates it during await.
	 */
	private final List<Object[]> answers = new CopyOnWriteArrayList<>();
	private Activity game;
	private BinderLayer sdk;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ComServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void init() {
		// A static flag survives between tests, so it is reset here so that channel payments
		// answer unpaid unless a test says otherwise.
		LwService.payAnswersPaid = false;
		server.requests.clear();
		// The tests expect the settings response to set this URL. Clearing it first makes the
		// await below wait for this test's fetch instead of passing on a value left over from an
		// earlier test.
		QdConfig.set(QdConfig.Qd_Performance_Post_URL, null);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = new BinderLayer(game, (what, errCode, info, bundle) -> answers.add(new Object[] {what, bundle}));
		await(() -> QdConfig.get(QdConfig.Qd_Performance_Post_URL) != null);
		// Init runs after the URL is known.
		call(Action_Qd_Init, params("appid", "9001", "appkey", "key"));
	}

	private static Map<String, Object> params(String... keyValues) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	private String[] call(int func, Map<String, Object> params) {
		String[] ret = new String[2];
		sdk.doCallFunc(func, ret, params, null);
		idle();
		return ret;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) {
		// Checks the condition first. While it is false, the loop sleeps 10 ms, drains the main
		// looper and fails once five seconds have passed.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) {
				fail("waited 5s in vain");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Idles for about 400 ms before checks that something did not happen, giving late background
	 * work a chance to show up.
	 */
	private static void settle() {
		long end = System.currentTimeMillis() + 400;
		await(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Returns the first recorded bundle for the code, or an empty Bundle when the answer carried
	 * null, so assertNotNull still passes. Returns null if no such answer exists.
	 */
	private Bundle answer(int what) {
		for (Object[] answer : answers) {
			if ((int) answer[0] == what) {
				return answer[1] == null ? new Bundle() : (Bundle) answer[1];
			}
		}
		return null;
	}

	private Bundle awaitAnswer(int what) {
		await(() -> answer(what) != null);
		return answer(what);
	}

	/**
	 * The path must match exactly; the text only needs to appear somewhere in the body.
	 */
	private static boolean posted(String path, String text) {
		return server.requests.stream().anyMatch(r -> r[0].equals(path) && r[1].contains(text));
	}

	/** How many log lines hold every part. */
	private static long logged(String... parts) {
		// For example, logged("goInServer", "serverId=7") counts lines holding both strings.
		return ShadowLog.getLogs().stream().filter(l -> Stream.of(parts).allMatch(l.msg::contains)).count();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private boolean ballShown() {
		return game.getWindow().getDecorView().findViewWithTag("RoundView") != null;
	}

	/**
	 * Only the user name is filled in; the password field stays as the dialog left it.
	 */
	private AlertDialog openLogin(String user) {
		call(Action_Qd_Open_Common_Login, null);
		((EditText) dialog().getWindow().getDecorView().findViewWithTag("userName")).setText(user);
		return dialog();
	}

	private Bundle login() {
		openLogin("player1");
		press(DialogInterface.BUTTON_POSITIVE);
		// Waits for the success answer rather than the dialog, because server validation finishes
		// in the background.
		return awaitAnswer(ICommonCallback.Do_Common_Login_Success);
	}

	@Test
	public void initKeepsAppIdMakesAdapterFetchesSettingsAndReports() {
		assertEquals("9001", ComSDKAbstract.AppId);
		assertEquals("key", ComSDKAbstract.AppKey);
		assertEquals(1, logged("init app_id=10000"));
		assertEquals(1, logged("plugins onCreate"));
		assertEquals("http://127.0.0.1:18088/log", QdConfig.get(QdConfig.Qd_Performance_Post_URL));
		assertTrue(posted("/config", "\"ditchId\":\"1042\""));
		await(() -> posted("/log", "\"step\":101") && posted("/log", "\"step\":103"));
		// The test expects Init to be absent from the posted call log, even though the URL was set
		// before Init ran.
		assertFalse(posted("/log", "Action_Qd_Init"));
	}

	@Test
	public void channelLoginIsValidatedByTheServerAndReachesTheGame() {
		assertFalse(ballShown());
		// The floating ball is hidden before login and expected to be shown after it.
		Bundle login = login();
		for (String key : new String[] {"uid", "comsdk_token", "comsdk_time", "sdk_uid"}) {
			assertFalse(key, login.getString(key).isEmpty());
		}
		assertEquals("1042", login.getString("ditchid"));
		assertEquals(login.getString("uid"), QdConfig.get(QdConfig.Qd_ComSdk_UID));
		assertTrue(posted("/login", "\"token\""));
		assertTrue(ShadowToast.showedToast("\u767b\u5f55\u6210\u529f"));
		assertTrue(ballShown());
	}

	@Test
	public void channelBundleWithUidOrANullValueReachesTheGame() {
		Bundle withUid = new Bundle();
		withUid.putString("uid", "u7");
		// Feeding a channel answer straight into the proxy callback skips the dialog. A bundle
		// that already has a uid should reach the game with that uid.
		sdk.getProxyCallback().commonCallFunc(ICommonCallback.Do_Common_Login_Success, 0, "", withUid);
		assertEquals("u7", awaitAnswer(ICommonCallback.Do_Common_Login_Success).getString("uid"));
		answers.clear();
		Bundle withNull = new Bundle();
		withNull.putString("code", "c3");
		withNull.putString("token", "t3");
		// A null value in the channel bundle must not stop the login. sdk_uid is then expected to
		// come from code, so c3.
		withNull.putString("userName", null);
		sdk.getProxyCallback().commonCallFunc(ICommonCallback.Do_Common_Login_Success, 0, "", withNull);
		assertEquals("c3", awaitAnswer(ICommonCallback.Do_Common_Login_Success).getString("sdk_uid"));
	}

	@Test
	public void signInWithoutUserNameOrCancelledGivesToastOnly() {
		// An empty user name gives only the failure toast, and cancelling gives only the cancel
		// toast. After settle, no answer reached the game and no login request carried
		// ditchSdkData.
		openLogin("");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("\u767b\u5f55\u5931\u8d25"));
		call(Action_Qd_Open_Common_Login, null);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.showedToast("\u7528\u6237\u53d6\u6d88\u767b\u5f55"));
		settle();
		assertTrue(answers.isEmpty());
		assertFalse(posted("/login", "ditchSdkData"));
	}

	@Test
	public void loginRefusedByTheServerGivesToastAndNoAnswer() {
		Bundle noToken = new Bundle();
		noToken.putString("code", "c1");
		// Without a token the server refuses the login. The game sees only a toast containing
		// cCode 102 and gets no answer.
		sdk.getProxyCallback().commonCallFunc(ICommonCallback.Do_Common_Login_Success, 0, "", noToken);
		await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("cCode 102"));
		settle();
		assertTrue(answers.isEmpty());
	}

	@Test
	public void channelHooksRunAndLog() {
		call(Action_Qd_Open_Login, null);
		call(Action_Qd_Login, params());
		call(Action_Qd_Open_Login_Extra, null);
		call(Action_Qd_Send_Statistic, null);
		call(Action_Qd_Open_User_Panel, null);
		call(Action_Qd_Play_Animation, null);
		// Set_User_Info and Call_Sdk_Func_From_Lua reach no adapter hook; the test expects only
		// their doCallFunc log line.
		call(Action_Qd_Set_User_Info, null);
		call(Action_Qd_Call_Sdk_Func_From_Lua, null);
		for (String hook : new String[] {"doopenLogin", "dologin", "doopenLoginExtra", "doSendStatistic", "doopenUserPanel", "doplayAnimation"}) {
			assertEquals(hook, 1, logged("ComSDKPlatform." + hook + "()"));
		}
		assertEquals(1, logged("plugins login"));
		assertEquals(1, logged("doCallFunc Action_Qd_Set_User_Info "));
		assertEquals(1, logged("doCallFunc Action_Qd_Call_Sdk_Func_From_Lua "));
	}

	@Test
	public void payTakesTheCommonPayNumberThenTheChannelPayDialog() {
		login();
		Map<String, String> extra = new HashMap<>();
		extra.put("channelExtra", "x1");
		// Values given to AddPayExtra are expected in the body of the pay-number request.
		sdk.AddPayExtra(extra);
		Map<String, Object> pay = params("price", "6", "roleName", "Hero", "chargeId", "gold_60");
		call(Action_Qd_Open_Pay, pay);
		// The channel pay dialog opens only after the pay-number request answers, so this waits
		// for its title.
		await(() -> "Lewan pay".equals(shadowOf(dialog()).getTitle()));
		assertTrue(posted("/payno", "\"channelExtra\":\"x1\""));
		assertEquals("Gold: 6", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// The test expects BinderLayer to write comsdkOrder into the game's own pay map, and the
		// channel submit to carry that order id.
		assertEquals(1, logged("onSubmint", "gameOrderId=" + pay.get("comsdkOrder")));
		assertTrue(ShadowToast.showedToast("\u8ba2\u5355\u63d0\u4ea4\u6210\u529f"));
		assertTrue(ShadowToast.showedToast("\u652f\u4ed8\u5931\u8d25"));
		// With payAnswersPaid false, the submit-success toast and then the pay-failure toast
		// appear, and no success toast.
		assertFalse(ShadowToast.showedToast("\u652f\u4ed8\u6210\u529f"));

		LwService.payAnswersPaid = true;
		// Keeps the current dialog so the await below can detect the next pay dialog.
		AlertDialog unpaid = dialog();
		call(Action_Qd_Open_Pay, params("price", "6", "roleName", "Hero", "chargeId", "gold_60"));
		await(() -> dialog() != unpaid);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("\u652f\u4ed8\u6210\u529f"));
	}

	@Test
	public void payRefusedByTheServerGivesToastAndNoPayDialog() {
		login();
		// price is left out, so the server refuses with cCode 602 and no channel pay dialog opens.
		call(Action_Qd_Open_Pay, params("roleName", "Hero", "chargeId", "gold_60"));
		await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("cCode 602"));
		settle();
		assertFalse("Lewan pay".equals(shadowOf(dialog()).getTitle()));
	}

	@Test
	public void roleReportsReachChannelPluginsAndServer() {
		login();
		Map<String, Object> role = params("sid", "7", "serverName", "S7", "roleName", "Hero", "roleLevel", "1", "platformUserId", "p1");
		call(Action_Qd_On_Create_Role, role);
		call(Action_Qd_On_Enter_Server, role);
		call(Action_Qd_On_Level_Up, role);
		assertEquals(1, logged("goInServer", "serverId=7"));
		// Two of the three reports log userRoleInfo with level 1. The role's first entry makes
		// firstEnter run once.
		assertEquals(2, logged("userRoleInfo", "serverId=7", "roleName=Hero", "level=1"));
		assertEquals(1, logged("plugins firstEnter"));
		assertEquals(1, logged("plugins onCreateRole"));
		assertEquals(1, logged("plugins onLevelUp"));
		assertEquals(1, logged("plugins onEnterServer"));
		// Create-role and enter-server are expected to post lost-report steps 107 and 108.
		await(() -> posted("/log", "\"step\":107") && posted("/log", "\"step\":108"));
	}

	@Test
	public void gameStepsAreLostReports() {
		call(Action_Qd_On_Load_Resource, null);
		call(Action_Qd_On_Login_Game, null);
		call(Action_Qd_On_Select_Server, null);
		await(() -> posted("/log", "\"step\":102") && posted("/log", "\"step\":105") && posted("/log", "\"step\":106"));
	}

	@Test
	public void queriesAnswerInRet() {
		// Each query fills ret with a type tag and a value, e.g. str and 1042 for the channel id.
		// Get_Error gives a null value.
		assertArrayEquals(new String[] {"int", "0"}, call(Action_Qd_Get_Login_State, params()));
		assertArrayEquals(new String[] {"str", "10000"}, call(Action_Qd_Get_Platform_App_Id, params()));
		assertArrayEquals(new String[] {"str", "1042"}, call(Action_Qd_Get_Channel_Id, params()));
		assertArrayEquals(new String[] {"str", null}, call(Action_Qd_Get_Error, params()));
	}

	@Test
	public void logoutTellsChannelAndIsRefusedAfterLogoutSuccess() {
		login();
		// Logout notifies the channel and plugins, hides the ball and keeps it hidden on resume.
		// Once the channel confirms with Do_Logout_Success, a second Logout does not reach the
		// channel, so goLogout stays at one line.
		call(Action_Qd_Logout, null);
		assertEquals(1, logged("goLogout"));
		assertEquals(1, logged("plugins logout"));
		assertFalse(ballShown());
		call(Action_Qd_On_Resume, null);
		assertFalse(ballShown());
		sdk.getProxyCallback().commonCallFunc(ICommonCallback.Do_Logout_Success, 0, "", null);
		assertNotNull(answer(ICommonCallback.Do_Logout_Success));
		call(Action_Qd_Logout, null);
		assertEquals(1, logged("goLogout"));
	}

	@Test
	public void quitDialogExitConfirmsAndCancelCancels() {
		call(Action_Qd_Do_Sdk_Quit, null);
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button answers Do_Game_Exit_Confirm and not 143; the negative button then
		// answers 143.
		assertNotNull(answer(ICommonCallback.Do_Game_Exit_Confirm));
		assertNull(answer(143));
		call(Action_Qd_Do_Sdk_Quit, null);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(answer(143));
	}

	@Test
	public void exitRunsAdapterExitAndDestroysPlugins() {
		call(Action_Qd_Exit, null);
		assertEquals(1, logged("ComSDKPlatform.doexit()"));
		assertEquals(1, logged("plugins onDestroy"));
	}

	@Test
	public void lifecycleIsForwardedAndBallFollowsLogin() {
		// Before login, resume leaves the ball hidden. After login, pause hides it and resume
		// shows it again.
		call(Action_Qd_On_Resume, null);
		assertFalse(ballShown());
		login();
		call(Action_Qd_On_Pause, null);
		assertFalse(ballShown());
		call(Action_Qd_On_Resume, null);
		assertTrue(ballShown());
		call(Action_Qd_On_Start, null);
		call(Action_Qd_On_Stop, null);
		call(Action_Qd_On_Restart, null);
		Map<String, Object> result = new HashMap<>();
		// Activity-result parameters travel under requestCode, resultCode and intent; the same map
		// is reused for NewIntent.
		result.put("requestCode", 1);
		result.put("resultCode", 2);
		result.put("intent", new Intent());
		call(Action_Qd_On_Activity_Result, result);
		call(Action_Qd_On_NewIntent, result);
		for (String hook : new String[] {"doonStart", "doonStop", "doonRestart", "doonNewIntent", "doonActivityResult"}) {
			assertEquals(hook, 1, logged("ComSDKPlatform." + hook + "()"));
			// The plugin method name comes from the hook name, e.g. doonStart becomes onStart.
			assertEquals(hook, 1, logged("plugins " + hook.replace("doon", "on")));
		}
		call(Action_Qd_On_Destroy, null);
		assertFalse(ballShown());
		// After destroy, calls are no longer posted to the server log.
		call(Action_Qd_On_Pause, params("marker", "after-destroy"));
		settle();
		assertFalse(posted("/log", "after-destroy"));
	}

	@Test
	public void callLogIsPostedOnlyOnceSettingsGaveTheUrl() {
		String url = QdConfig.get(QdConfig.Qd_Performance_Post_URL);
		// While the URL is null, calls are not posted, and the test expects them not to be sent
		// later either. Once the URL is restored, a call is posted with method, params and
		// qdCommonSdkInfo in that order.
		QdConfig.set(QdConfig.Qd_Performance_Post_URL, null);
		call(Action_Qd_On_Login_Game, params("marker", "before-url"));
		QdConfig.set(QdConfig.Qd_Performance_Post_URL, url);
		call(Action_Qd_On_Pause, params("marker", "after-url"));
		await(() -> posted("/log", "\"method\":\"Action_Qd_On_Pause\",\"params\":{\"marker\":\"after-url\"},\"qdCommonSdkInfo\":{\""));
		assertFalse(posted("/log", "before-url"));
	}

	@Test
	public void proxyCallbackChangeUserReplaysKeptLoginAndForwardsCodes() {
		Bundle kept = new Bundle();
		kept.putString("code", "c9");
		kept.putString("token", "t9");
		ICommonCallback proxy = sdk.getProxyCallback();
		// Do_Change_User with a bundle answers Do_Logout_Success and keeps the bundle. The next
		// Open_Common_Login replays it as a login, with sdk_uid taken from code, and opens no new
		// dialog.
		proxy.commonCallFunc(ICommonCallback.Do_Change_User, 0, "", kept);
		assertNotNull(answer(ICommonCallback.Do_Logout_Success));
		AlertDialog before = dialog();
		call(Action_Qd_Open_Common_Login, null);
		assertEquals("c9", awaitAnswer(ICommonCallback.Do_Common_Login_Success).getString("sdk_uid"));
		assertTrue(before == dialog());

		// The test expects all three raw codes to be forwarded to the game, and together to log
		// plugins register and plugins paySucc once each.
		proxy.commonCallFunc(116, 0, "", null);
		proxy.commonCallFunc(1000, 0, "", null);
		proxy.commonCallFunc(130, 0, "", null);
		assertEquals(1, logged("plugins register"));
		assertEquals(1, logged("plugins paySucc"));
		for (int what : new int[] {116, 1000, 130}) {
			assertNotNull(answer(what));
		}
	}

	@Test
	public void sdkVersionFlagGoesWithLoginValidation() {
		// The version set here is expected to travel as sdkcode_flag in the login validation
		// request.
		sdk.SetSdkVersion("7");
		login();
		assertTrue(posted("/login", "\"sdkcode_flag\":\"7\""));
	}
}
