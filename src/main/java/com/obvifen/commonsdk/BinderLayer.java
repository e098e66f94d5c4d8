/*
 * Connects a game to a platform login and payment SDK. The game calls doCallFunc with an action
 * code, which is forwarded to platformSdk and QdPluginsManager and then queued as a performance
 * post on the QdLooper. Platform results come back through the proxy callback, which can rewrite
 * or hold them before they reach destCallback. Login results may first be checked with a common
 * server on a worker thread. Payments may first fetch an order number from that server. Most
 * actions use platformSdk, so Action_Qd_Init or createPlatform must run before them, and the
 * static flags below are shared by every instance.
 */
package com.obvifen.commonsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obvifen.commonsdk.configure.QdConfig;
import com.obvifen.commonsdk.util.QdDeviceInfo;
import com.obvifen.platinfo.api.ComSDKPlatform;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BinderLayer implements IBinderCall{
	static String TAG = BinderLayer.class.getName();
	/**
	 * Static, so shared by every instance. It is set true by a forwarded Do_Logout_Success or by
	 * the first Do_Change_User, and reset to false by either login path; while it is true,
	 * Action_Qd_Logout returns at once.
	 */
	private static boolean isLogoutSuccess = false;

	public Activity mContext;

	/**
	 * Counts callback and dispatch messages for log lines only; it is never read for control flow.
	 */
	private static int MessageNum = 1;
	/**
	 * Static, yet the constructor resets it to "1" and SetSdkVersion replaces it, so the last
	 * writer wins for all instances; ChangeLogin copies it into the login bundle as
	 * "sdkcode_flag".
	 */
	private static String SdkCodeFlag = "";
	/**
	 * Channel id saved by ChangeLogin, so the worker-thread login result built later can carry it
	 * as "ditchid".
	 */
	private static String Sditchid = "0" ;
	/**
	 * Read from the platform setting "NoCom". When true, login results and payments skip the
	 * common server entirely.
	 */
	private static boolean NoCom = false;

	private ComSDKAbstract platformSdk = null;
	public ICommonCallback destCallback;
	/**
	 * Both URLs come from QdConfig in initAll; an empty or null value makes getUid or
	 * getCommonPayNo toast and give up instead of posting.
	 */
	private String comServerLoginValidateUrl = null;
	private String comServerGetPayNoUrl = null;
	/**
	 * Holds the "data" object from the most recent successful login validation response.
	 */
	private JSONObject comServerJsonDataParams = null;
	private QdLooper looperQuene = null;
	/**
	 * Set by Action_Qd_On_Create_Role and cleared by the next Action_Qd_On_Enter_Server, so
	 * firstEnter runs once per created role.
	 */
	private boolean isfirstlogin;
	/**
	 * The first Do_Change_User is turned into a logout for the game, and its bundle is kept in
	 * changekeepbundle. The next Action_Qd_Open_Common_Login then replays that bundle through
	 * ChangeLogin instead of opening a login screen.
	 */
	private boolean isfirstchangeout = false;
	private Bundle changekeepbundle = null;
	/**
	 * Extra key/value pairs merged into every Open_Pay params map; entries accumulate across
	 * AddPayExtra calls and nothing in this class clears them.
	 */
	private Map<String, String> ExtraPayPatams = null;


	/**
	 * mContext must be assigned before initAll, because initAll and the toasts it may trigger post
	 * to mContext's UI thread.
	 */
	public BinderLayer(Activity context,ICommonCallback destCallback){
		this.mContext = context;
		this.destCallback = destCallback;
		initAll(context);
		ExtraPayPatams = new HashMap<String,String>();
		this.SdkCodeFlag = "1";
		this.isfirstlogin = false;

		// Boolean.valueOf yields true only for "true" in any case; null or any other text gives
		// false. If the lookup throws, NoCom keeps its earlier static value.
		try {
			NoCom = Boolean.valueOf(QdPlatInfo.getInstance().getPlatInfoValue("NoCom"));
		} catch (Exception e1) {
			QdLogger.i(TAG, "Not setting params:'NoCom'");
		}
	}

	/**
	 * putAll overwrites keys already present, so a later map wins; a null map is ignored.
	 */
	public void AddPayExtra(Map<String, String> ExtraMap){

		if( this.ExtraPayPatams != null && ExtraMap != null){
			this.ExtraPayPatams.putAll(ExtraMap);
			Log.e("AddPayExtra","AddPayExtra is:" + ExtraMap.toString());
		}
	}

	/**
	 * A null flag is ignored; because SdkCodeFlag is static, the new value applies to every
	 * instance.
	 */
	public void SetSdkVersion(String sdkFlag){

		if( this.SdkCodeFlag != null && sdkFlag != null){
			this.SdkCodeFlag = sdkFlag;
			Log.e("SetSdkVersion","SetSdkVersion is:" + this.SdkCodeFlag);
		}
	}

	/**
	 * Proxy handed to platformSdk calls. Login success is routed to the login rewriting path, and
	 * the first change-user event is held back. Everything else is logged and forwarded unchanged
	 * to destCallback, followed by lost report 104.
	 */
	public ICommonCallback callback = new ICommonCallback() {

		@Override
		public void commonCallFunc(int what, int errCode,
								   String pInfoString, Bundle bundle) {
			String Messagesign = "";

			switch (what) {
				// Both login paths forward to destCallback themselves, possibly later from a
				// worker thread, so this case returns before the shared forwarding below.
				case ICommonCallback.Do_Common_Login_Success:
					QdLogger.i(TAG, "BinderLayer proxycallback func Do_Common_Login_Success Number is" + MessageNum);
					MessageNum++;
					if (!NoCom) {
						QdLogger.i(TAG, "Using Common");
						ChangeLogin(what, errCode, pInfoString, bundle);
					} else {
						QdLogger.i(TAG, "Using NoCom(Aboard)");
						ChangeLogin_NoCom(what, errCode, pInfoString, bundle);
					}
					return;
				// After the plugin call, these two codes still fall through to the shared
				// forwarding to the game below.
				case 116:
					QdPluginsManager.getInstance().register();
					break;
				case 1000:
					QdPluginsManager.getInstance().paySucc(bundle);
					break;
				// The bundle is stored on every change-user event. Only while isfirstchangeout is
				// false is the event sent to the game as Do_Logout_Success and then stopped; a
				// second one before the replay is forwarded unchanged.
				case Do_Change_User:
					changekeepbundle = bundle;
					if (!isfirstchangeout) {
						destCallback.commonCallFunc(ICommonCallback.Do_Logout_Success, errCode, pInfoString, bundle);
						isLogoutSuccess = true;
						isfirstchangeout = true;
						QdLogger.i(TAG, "BinderLayer proxycallback func Do_Change_User call to game Do_Logout_Success ");
						return;
					}
					break;
				default:
					break;
			}

			// Messagesign only names the event for the log line; of these codes, only
			// Do_Logout_Success changes state.
			if (what == ICommonCallback.Do_Logout_Success){
				Messagesign = "Do_Logout_Success";
				isLogoutSuccess = true;
			}else if (what == ICommonCallback.Do_Switch_Account_Success){
				Messagesign = "Do_Switch_Account_Success";
			}else if (what == ICommonCallback.Do_Game_Exit_Confirm){
				Messagesign = "Do_Game_Exit_Confirm";
			}else if (what == ICommonCallback.Do_Game_Exit_Confirm){
				Messagesign = "Do_Game_Exit_Confirm";
			}

			QdLogger.i(TAG, "BinderLayer proxycallback func " + Messagesign + "   Number is" + MessageNum);
			MessageNum++;
			destCallback.commonCallFunc(what, errCode, pInfoString, bundle);

			ComLostReporter.getInstance().doLostReport(104);

		}
	};

	/**
	 * A null bundle is logged and dropped, so the game gets no login result. Otherwise channel and
	 * SDK metadata are added to the bundle. A usable uid is then forwarded at once, or the bundle
	 * is sent to the common server and the result is delivered later on the UI thread.
	 */
	private void ChangeLogin(int what, int errCode,String pInfoString, Bundle bundle){

		if (bundle == null ){
			QdLogger.i("9sdbg", "Msg:no bundle,File:" + Thread.currentThread().getStackTrace()[1].getFileName() + ",Line:" + Thread.currentThread().getStackTrace()[1].getLineNumber());
			return ;
		}

		// Clearing this here lets Action_Qd_Logout work again after a fresh login.
		isLogoutSuccess = false;

		String ditchName = QdPlatInfo.getInstance().getDitchName();
		String ditchId = QdPlatInfo.getInstance().getDitchId();
		String commonGameID = ComSDKAbstract.AppId;
		String commonSdkVersion = CommonSdkFactory.getCommonSdkVersion();
		String sdk = QdPlatInfo.getInstance().getSdkProviderName();
		String sdkVersion = QdPlatInfo.getInstance().getSdkVersion();
		String s ="ditchName:" + ditchName + "\n";
		String s1 ="ditchId:" + ditchId + "\n";
		Sditchid = ditchId;

		String s2 ="commonGameID:" + commonGameID + "\n";
		String s3 ="commonSdkVersion:" + commonSdkVersion + "\n";
		String s4 ="sdk:" + sdk + "\n";
		String s5 = "sdkVersion:" + sdkVersion + "\n";
		QdLogger.i(TAG,s+s1+s2+s3+s4+s5);

		bundle.putString("ditchName",ditchName);
		bundle.putString("ditchId",ditchId);
		bundle.putString("commonGameID",commonGameID);
		bundle.putString("commonSdkVersion",commonSdkVersion);
		bundle.putString("sdk",sdk);
		bundle.putString("sdkVersion", sdkVersion);
		bundle.putString("sdkcode_flag",SdkCodeFlag);

		// The server round trip is skipped only when the platform does not force validation and
		// the channel bundle already has a non-blank uid. In that case, ComSDKAbstract.UID is the
		// trimmed uid and the game receives the same bundle, with metadata, synchronously.
		if (!QdPlatInfo.getInstance().getForceValidateUserInfo() && null != bundle.getString("uid") && bundle.getString("uid").trim().length() != 0) {
			ComSDKAbstract.UID = bundle.getString("uid").trim();
			QdLogger.i(TAG, "Have uid , request comserver async ");
			destCallback.commonCallFunc(what, errCode, pInfoString, bundle);
		}else {

			QdLogger.i(TAG, "does not have uid , get uid from the CommonServer ");
			// 从通用平台获取uid

			getUid(mContext, bundle, new Runnable() {
				@Override
				public void run() {

					Bundle loginResultBundle = new Bundle();
					StringBuilder sb = new StringBuilder();
					// Only the four keys uid, comsdk_token, comsdk_time and sdk_uid are copied;
					// the channel metadata added above appears only in the log. With ForceSDKUID,
					// {uid:"A", sdk_uid:"B"} becomes {comsdk_uid:"A", uid:"B"}; without it, the
					// keys are copied as they are.
					Set<String> keySet = bundle.keySet();
					for (String key : keySet) {
						Object value = bundle.get(key);
						sb.append(key + ":" + value + "\n");
						if (key.equals("uid") || key.equals("comsdk_token") || key.equals("comsdk_time") || key.equals("sdk_uid")) {

							// comsdk_uid 作为呈现给cp的唯一用户标志
							// uid 作为渠道sdk本身的标志

							if (QdPlatInfo.getInstance().getForceSDKUID()) {
								if (key.equals("uid"))
									loginResultBundle.putString("comsdk_uid", value.toString());
								else if (key.equals("sdk_uid"))
									loginResultBundle.putString("uid", value.toString());
								else
									loginResultBundle.putString(key, value.toString());
							} else {
								loginResultBundle.putString(key, value.toString());
							}
						}
					}

					// Sditchid was saved by ChangeLogin before getUid started, so it is the
					// channel id of this same login.
					if (loginResultBundle != null && Sditchid != null){
						loginResultBundle.putString("ditchid", Sditchid);
					}
					QdLogger.i(TAG, "Do_Common_Login_Success final bundle is :\n" + sb.toString());
					destCallback.commonCallFunc(what, errCode, pInfoString, loginResultBundle);
					// UID is taken from the result bundle after forwarding, so with ForceSDKUID it
					// holds the sdk_uid value, not the server uid.
					ComSDKAbstract.UID = loginResultBundle.getString("uid").trim();
					ComLostReporter.getInstance().doLostReport(104);
				}
			});
		}

	}

	/**
	 * No server check here: the metadata is only logged, not added, and the channel bundle goes to
	 * the game unchanged. UID is updated only when the bundle has a "uid" string.
	 */
	private void ChangeLogin_NoCom(int what, int errCode,String pInfoString, Bundle bundle){

		if (bundle == null ){
			QdLogger.i("9sdbg", "Msg:no bundle,File:" + Thread.currentThread().getStackTrace()[1].getFileName() + ",Line:" + Thread.currentThread().getStackTrace()[1].getLineNumber());
			return ;
		}

		isLogoutSuccess = false;

		StringBuilder strBuilder = new StringBuilder();
		String ditchName = QdPlatInfo.getInstance().getDitchName();
		String ditchId = QdPlatInfo.getInstance().getDitchId();
		String commonGameID = ComSDKAbstract.AppId;
		String commonSdkVersion = CommonSdkFactory.getCommonSdkVersion();
		String sdk = QdPlatInfo.getInstance().getSdkProviderName();
		String sdkVersion = QdPlatInfo.getInstance().getSdkVersion();
		strBuilder.append("ditchName:" + ditchName + "\n");
		strBuilder.append("ditchId:" + ditchId + "\n");
		strBuilder.append("commonGameID:" + commonGameID + "\n");
		strBuilder.append("commonSdkVersion:" + commonSdkVersion + "\n");
		strBuilder.append("sdk:" + sdk + "\n");
		strBuilder.append("sdkVersion:" + sdkVersion + "\n");

		QdLogger.i(TAG, strBuilder.toString());
		strBuilder.delete(0, strBuilder.length());
		Set<String> keySet = bundle.keySet();
		Iterator<String> it = keySet.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Bundle.getString returns null for values not stored as strings, so such entries are
			// logged as null.
			String val = bundle.getString(key);
			strBuilder.append(key + ":" + val + "\n");
		}


		QdLogger.i(TAG, "Do_Common_Login_Success final bundle is :\n" + strBuilder.toString() );

		destCallback.commonCallFunc(what, errCode, pInfoString, bundle);
		if(null != bundle.getString("uid")) {
			ComSDKAbstract.UID = bundle.getString("uid").trim();
		}
	}

	public ICommonCallback getDestCallback() {
		return destCallback;
	}

	/**
	 * Returns the proxy that this class passes to platformSdk, not the game's callback.
	 */
	public ICommonCallback getProxyCallback() {
		return callback;
	}

	/**
	 * Action_Qd_Init later replaces whatever platform is set here with a new ComSDKPlatform.
	 */
	public void createPlatform(ComSDKAbstract platformSdk){
		this.platformSdk = platformSdk;
	}

	/**
	 * http post到服务器
	 * @param urlString 服务器地址
	 * @param finalPost 待发送的字符串
	 * @param retryTime 失败是重试的次数
	 * @return 访问成功后的结果
	 * @throws Exception 重试次数超过指定次数后将抛出异常
	 */
	private String httpPostWithRetry(String urlString, String finalPost, int retryTime) throws Exception {
		// returnLine is reset at the start of each attempt, so a partial body from a timed-out
		// attempt is never returned.
		String returnLine = "";

		// Only SocketTimeoutException is retried; any other exception leaves at once after finally
		// disconnects. With retryTime 3, timeouts on tries 0 and 1 toast "retrying", and a timeout
		// on try 2 toasts the failure and rethrows.
		for (int i = 0; i < retryTime; i++) {
			HttpURLConnection connection = null;
			returnLine = "";
			boolean isSuccess = false;

			try {
				URL my_url = new URL(urlString);
				QdLogger.i(TAG, String.format("Send to ComServer URL:%s \nString:\n%s", urlString, finalPost));

				// 获得数据字节数据，请求数据流的编码，必须和下面服务器端处理请求流的编码一致
				byte[] content = finalPost.getBytes("utf-8");

				// 使用HttpURLConnection打开连接
				connection = (HttpURLConnection) my_url.openConnection();

				// 因为这个是post请求,设置为true
				connection.setDoOutput(true);
				connection.setDoInput(true);

				// Only the connect timeout is set, at 10 seconds.
				connection.setConnectTimeout(10000);

				// 设置请求的方式
				connection.setRequestMethod("POST");

				// 设置不使用缓存
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);

				connection.setRequestProperty("Connection", "keep-alive");

				// 配置请求Content-Length
				connection.setRequestProperty("Content-Length", String.valueOf(content.length));

				// 开始连接请求
				connection.connect();
				// The body is written after connect(). Reading getInputStream afterwards makes
				// HttpURLConnection throw IOException for HTTP error statuses, and those are not
				// retried.
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(content, 0, content.length);
				out.flush();
				out.close();

				// 请求返回的数据
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));


				// Lines are joined with no separator, so a multi-line reply arrives as one line;
				// this is harmless for JSON bodies.
				for(String line = reader.readLine(); line != null; line = reader.readLine()) {
					returnLine += line;
				}

				reader.close();
				isSuccess = true;
				QdLogger.i(TAG, "Get Server response: \n" + returnLine);
			} catch (SocketTimeoutException stex) {
				isSuccess = false;
				if (i >= retryTime - 1) {
					makeToast("网络异常, 访问" + urlString + ", 失败.");
					throw stex;
				} else {
					makeToast("网络超时, 正在重试...");
				}
			} finally {
				if (connection != null) {
					// 关闭连接
					connection.disconnect();
				}
			}
			if (isSuccess) {
				QdLogger.i(TAG, "访问成功: " +returnLine);
				return returnLine;
			}
		}
		// Reached only when retryTime is zero or less; then no request is made and "" is returned.
		return returnLine;
	}
	
	/**
	 * Builds the JSON {ditchSdkData, qdCommonSdkInfo, qdDeviceInfo, qdpackageInfo} and posts it as
	 * "data=<json>" with up to three tries. The server values are written into the caller's bundle
	 * from this worker thread. Then callback runs on the UI thread only when all four values are
	 * non-empty.
	 */
	private void getUid(final Context context, final Bundle bundle, final Runnable callback) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uid = "";
				String commonToken = "";
				String commonTime = "";
				String sdkUid = "";

				String ditchId = QdPlatInfo.getInstance().getDitchId();
				// A missing channel id is only logged; the validation request is still sent.
				if (ditchId == null || ditchId.trim().length() == 0) {
					QdLogger.e(TAG, "Get CommonSdk DitchId Failed");
				}

				if (comServerLoginValidateUrl != null && comServerLoginValidateUrl.trim().length()!=0) {
					QdLogger.i(TAG, "Send bundle to Server , URL = " + comServerLoginValidateUrl);

					JSONObject jObject = new JSONObject();
					JSONObject jObjectDitchSdkData = new JSONObject();
					Set<String> keySet = bundle.keySet();
					String returnLine = "";
					try {
						// Bundle values go into JSON as they are, so a value that JSONObject
						// rejects aborts the whole validation with a return and no callback.
						for (String key : keySet) {
							Object value = bundle.get(key);
							jObjectDitchSdkData.put(key, value);
						}
						jObject.put("ditchSdkData", jObjectDitchSdkData);
					} catch (JSONException e) {
						QdLogger.e(TAG, "get uid parse bundle fail:\n" + e.getMessage());
						e.printStackTrace();
						return;
					}
					// 处理info 

					Map<String, String> commonSdkInfo = QdPlatInfo.getInstance().getCommonSdkInfo();
					Map<String, String> deviceInfo = QdDeviceInfo.getInstance().getDeviceInfo();
					Map<String, String> packageInfo = QdPlatInfo.getInstance().getAppPackageInfo();
					try {
						jObject.put("qdCommonSdkInfo", new JSONObject(commonSdkInfo));
						jObject.put("qdDeviceInfo", new JSONObject(deviceInfo));
						jObject.put("qdpackageInfo", new JSONObject(packageInfo));
					} catch (JSONException e) {
						QdLogger.e(TAG, "get uid make jsonObject exception");
						e.printStackTrace();
						return;
					}

					try {
						JSONObject responseObj;

						// 拼字符串
						String finalPost = "data="+ jObject.toString();
						QdLogger.i(TAG, String.format("Send to ComServer URL:%s \nString:\n%s", comServerLoginValidateUrl, finalPost));

						returnLine = httpPostWithRetry(comServerLoginValidateUrl, finalPost, 3);

						QdLogger.i(TAG, "Get Server response: \n" + returnLine);
						responseObj = new JSONObject(returnLine);

						// The code is compared as text, so both 0 and "0" count as success.
						// org.json's get throws on a missing "code", which lands in the JSON catch
						// and toasts cCode 104.
						if (responseObj != null && responseObj.get("code") != null) {
							if(responseObj.get("code").toString().equals("0")) {
								// Get Uid
								try {
									// A missing uid only toasts cCode 103. Parsing of data
									// continues, but the final check below then stops the login.
									uid = responseObj.get("uid").toString();
									if(uid != null && uid.trim().length() != 0){
										bundle.putString("uid", uid);
									}
								} catch (JSONException e) {
									QdLogger.e(TAG, "Valida fail! No UID!");
									makeToast("Comsdk获取uid失败，cCode 103");
								}

								@SuppressWarnings("unchecked")
								Iterator<String> itKey = responseObj.keys();

								// Keys are matched case-insensitively. code and msg are skipped,
								// and only data is read; getJSONObject throws if data is not an
								// object, so doOnGetUid is not reached.
								while (itKey.hasNext()) {

									String key = itKey.next();
									if(key.toLowerCase().equals("code") || key.toLowerCase().equals("msg")){
										continue;
									}else if (key.toLowerCase().equals("data")) {
										JSONObject dataObj = responseObj.getJSONObject(key);
										comServerJsonDataParams = dataObj;
										if (dataObj != null) {
											try {
												commonToken = dataObj.get("comsdk_token").toString().trim();
												bundle.putString("comsdk_token", commonToken);
											} catch (JSONException e) {
												QdLogger.e(TAG, "Lost Commonsdk Token ");
												makeToast("ComSdk获取Token失败，cCode 109");
											}

											try {
												commonTime = dataObj.get("comsdk_time").toString().trim();

												bundle.putString("comsdk_time", commonTime);
											} catch (JSONException e) {
												QdLogger.e(TAG, "Lost Commonsdk Time ");
												makeToast("ComSdk获取Time失败，cCode 110");
											}

											try {
												sdkUid = dataObj.get("sdk_uid").toString().trim();
												bundle.putString("sdk_uid", sdkUid);
											} catch (JSONException e) {
												QdLogger.e(TAG, "Lost ditch SDK uid ");
												makeToast("ComSdk获取sdk_uid失败，cCode 111");
											}
										}else {
											QdLogger.e(TAG, "Lost data field");
											makeToast("ComSdkj获取data失败，cCode 108");
										}
									}
								}
								// 通知子类处理 comServerJsonParams
								platformSdk.doOnGetUid(responseObj);
							} else {
								// A non-zero code toasts the server code and msg, then returns, so
								// neither the config store nor the callback runs.
								String err = null;
								try {
									err = responseObj.getString("msg");
								} catch (JSONException e) {
									QdLogger.e(TAG, "Validate fail With No Message!");
									e.printStackTrace();
								}
								QdLogger.e(TAG, "Valida fail! Reason is :\n" + (err == null ?"":err));
								makeToast("ComSdk用户校验失败，cCode 102 , sCode "+ responseObj.get("code").toString() + ",msg:"+(err == null ? "":err));
								return;
							}
						}else {
							QdLogger.e(TAG, "Validate fail!");
							makeToast("ComSdk用户校验失败,cCode 101");
							return;
						}
					} catch (JSONException e) {
						QdLogger.e(TAG, "Exception, json encode or decode error! String is :\n "+returnLine);
						makeToast("ComSdkjson解析异常，cCode 104");
						e.printStackTrace();
					}catch (IOException e) {
						QdLogger.e(TAG, "Exception,IO Excetion in network!");
						makeToast("ComSdk网络异常，cCode 105" + e.toString());
						e.printStackTrace();
					}catch (Exception e) {
						QdLogger.e(TAG, "Exception, can not validate the user! url is :" + comServerLoginValidateUrl);
						makeToast("ComSdk用户校验异常，cCode 107");
						e.printStackTrace();
					}
				}else {
					makeToast("ComSdk用户校验失败，没有配置url，cCode106");
					QdLogger.e(TAG, "lost comServerLoginValidateUrl , can not validate the user!");
				}
				
				// 检查是否获取到了正确的参数
				
				if (uid == null || uid.trim().length() == 0) {
					QdLogger.e(TAG, "Lost uid or uid is empty");
				}else if (commonTime == null || commonTime.trim().length() == 0) {
					QdLogger.e(TAG, "Lost comsdk_time or comsdk_time is empty");
				}else if (commonToken == null || commonToken.trim().length() == 0) {
					QdLogger.e(TAG, "Lost comsdk_token or comsdk_token is empty");
				}else if (sdkUid == null || sdkUid.trim().length() == 0) {
					QdLogger.e(TAG, "Lost sdk_uid or sdk_uid is empty");
				}
				else {
					// 通知调用者执行后续的操作
					
					QdLogger.i(TAG, String.format("ComServer Validate Success, uid is %s , commonToken is %s , commonTime is %s , sdkUid is %s", uid ,"***" ,commonTime ,sdkUid));
					// 提交到Config
					QdConfig.set(QdConfig.Qd_ComSdk_UID, uid);
					QdConfig.set(QdConfig.Qd_ComSdk_Time, commonTime);
					QdConfig.set(QdConfig.Qd_ComSdk_Token, commonToken);
					QdConfig.set(QdConfig.Qd_Sdk_UID, sdkUid);

					((Activity)context).runOnUiThread(callback);
				}
			}
		}).start();
	}

	/**
	 * With ForceUseCommonPayNo, payment starts only after getCommonPayNo has added a server order
	 * to params; if no order is obtained, nothing is paid. Otherwise payment starts at once.
	 */
	private void doOpenPay(final Map<String, Object> params) {
		if (QdPlatInfo.getInstance().getForceUseCommonPayNo()) {
			getCommonPayNo(mContext, params, new Runnable() {
				@Override
				public void run() {
					String qdPay = QdConfig.get(QdConfig.Qd_ObvifenPay_Enabled);
					// The plugin pays only when Qd_ObvifenPay_Enabled is "true", which
					// getServerConfig sets, and a pay plugin exists. Otherwise the platform pays
					// with the proxy callback; onPay is notified in both cases.
					if (qdPay != null && qdPay.equals("true") && QdPluginsManager.getInstance().hasPayPlugin()) {
						QdLogger.i(TAG, "doOpenPay qdPay");
						QdPluginsManager.getInstance().pay(params);
					} else {
						QdLogger.i(TAG, "doOpenPay normalPay");
						platformSdk.doopenPay(params, callback);
					}
					QdPluginsManager.getInstance().onPay(params);
				}
			});
		} else {
			String qdPay = QdConfig.get(QdConfig.Qd_ObvifenPay_Enabled);
			if (qdPay != null && qdPay.equals("true") && QdPluginsManager.getInstance().hasPayPlugin()) {
				QdLogger.i(TAG, "doOpenPay qdPay");
				QdPluginsManager.getInstance().pay(params);
			} else {
				QdLogger.i(TAG, "doOpenPay normalPay");
				platformSdk.doopenPay(params, callback);
			}
			QdPluginsManager.getInstance().onPay(params);
		}
	}
    
    /**
     * Same choice as doOpenPay but with no server order step, used when NoCom is set.
     */
    private void doOpenPay_NoCom(final Map<String, Object> params) {
        String qdPay = QdConfig.get(QdConfig.Qd_ObvifenPay_Enabled);
        if (qdPay != null && qdPay.equals("true") && QdPluginsManager.getInstance().hasPayPlugin()) {
            QdLogger.i(TAG, "doOpenPay_NoCom qdPay");
            QdPluginsManager.getInstance().pay(params);
        } else {
            QdLogger.i(TAG, "doOpenPay_NoCom normalPay");
            platformSdk.doopenPay(params, callback);
        }
        QdPluginsManager.getInstance().onPay(params);
    }
	
	/**
	 * Sends the pay params as cpData with device and package info. On success it adds comsdkOrder
	 * and comsdkPayExt1 to comsdkPayExt3 to the same params map on this worker thread, then posts
	 * callback to the UI thread. A missing order number cancels the payment.
	 */
	private void getCommonPayNo(final Context context, final Map<String, Object> params, final Runnable callback) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String commonPayNo = "";
				String commonExt1 = "";
				String commonExt2 = "";
				String commonExt3 = "";
				if (comServerGetPayNoUrl != null && comServerGetPayNoUrl.trim().length()!=0) {
					QdLogger.i(TAG, "Send bundle to Server , URL = " + comServerGetPayNoUrl);
					
					JSONObject userParams = new JSONObject();
					
					Set<String> keySet = params.keySet();
					for (String key : keySet) {
						Object value = params.get(key);
						try {
							// Any value that JSONObject rejects aborts the whole order request, so
							// the payment never starts.
							userParams.put(key, value);
						} catch (JSONException e) {
							QdLogger.e(TAG, "getCommonOrder make jsonObject exception1");
							e.printStackTrace();
							return;
						}
					}
					
					JSONObject jObject = new JSONObject();
					
					Map<String, String> commonSdkInfo = QdPlatInfo.getInstance().getCommonSdkInfo();
					Map<String, String> deviceInfo = QdDeviceInfo.getInstance().getDeviceInfo();
					Map<String, String> packageInfo = QdPlatInfo.getInstance().getAppPackageInfo();
					try {
						jObject.put("cpData", userParams);
						jObject.put("qdCommonSdkInfo", new JSONObject(commonSdkInfo));
						jObject.put("qdDeviceInfo", new JSONObject(deviceInfo));
						jObject.put("qdpackageInfo", new JSONObject(packageInfo));
					} catch (JSONException e) {
						QdLogger.e(TAG, "getCommonOrder make jsonObject exception2");
						e.printStackTrace();
						return;
					}

					try {
						// 拼字符串
						String finalPost = "data=" + jObject.toString();
						QdLogger.i(TAG, String.format("Send to ComServer URL:%s \nString:\n%s", comServerGetPayNoUrl, finalPost));

						String returnLine = httpPostWithRetry(comServerGetPayNoUrl, finalPost, 3);

						QdLogger.i(TAG, "Get Server response: \n" + returnLine);
						JSONObject responseObj = new JSONObject(returnLine);
						try {
							// This inner catch handles a missing "code" (org.json get throws) and
							// toasts cCode 601.
							if (responseObj != null && responseObj.get("code") != null && responseObj.get("code").toString().equals("0")) {
								try {
									responseObj = responseObj.getJSONObject("data");
								} catch (JSONException e) {
									makeToast("ComSdk无Data数据cCode 602");
									e.printStackTrace();
									return;
								}
								try {
									// Missing comsdk_payNo leaves it "" and the final check
									// cancels; missing ext fields only toast and are sent on as
									// "".
									commonPayNo = responseObj.get("comsdk_payNo").toString();
								} catch (JSONException e) {
									QdLogger.e(TAG, "Get comsdk_payNo fail! No comsdk_payNo!");
									makeToast("Comsdk获取comsdk_payNo失败，cCode 603");
									e.printStackTrace();
								}
								try {
									commonExt1 = responseObj.get("comsdk_ext1").toString();
								} catch (JSONException e) {
									QdLogger.e(TAG, "Get comsdk_ext1 fail! No comsdk_ext1!");
									makeToast("Comsdk获取comsdk_ext1失败，cCode 605");
									e.printStackTrace();
								}
								try {
									commonExt2 = responseObj.get("comsdk_ext2").toString();
								} catch (JSONException e) {
									QdLogger.e(TAG, "Get comsdk_ext2 fail! No comsdk_ext2!");
									makeToast("Comsdk获取comsdk_ext2失败，cCode 606");
									e.printStackTrace();
								}
								try {
									commonExt3 = responseObj.get("comsdk_ext3").toString();
								} catch (JSONException e) {
									QdLogger.e(TAG, "Get comsdk_ext3 fail! No comsdk_ext3!");
									makeToast("Comsdk获取comsdk_ext3失败，cCode 607");
									e.printStackTrace();
								}
							}else {
								String err = null;
								try {
									err = responseObj.getString("msg");
								} catch (JSONException e) {
									QdLogger.e(TAG, "get comsdk_payNo failed with no msg");
									e.printStackTrace();
								}
								QdLogger.e(TAG, "get comsdk_payNo failed ! Reason is :\n" + (err == null ?"":err));
								makeToast("ComSdk获取订单失败，cCode 602 , sCode"+ responseObj.get("code").toString() + ",msg:"+(err == null ? "":err));
								return;
							}
						} catch (JSONException e) {
							QdLogger.e(TAG, "get comsdk_payNo fail!");
							makeToast("ComSdk获取订单失败,cCode 601");
							e.printStackTrace();
							return;
						}
					} catch (JSONException e) {
						QdLogger.e(TAG, "Exception, json encode or decode error!");
						makeToast("ComSdkjson解析异常，cCode 104");
						e.printStackTrace();
					}catch (IOException e) {
						QdLogger.e(TAG, "Exception,IO Excetion in network!");
						makeToast("ComSdk网络异常，cCode 105" + e.toString());
						e.printStackTrace();
					}catch (Exception e) {
						QdLogger.e(TAG, "Exception, can not validate the user! url is :" + comServerGetPayNoUrl);
						makeToast("ComSdk用户校验异常，cCode 107");
						e.printStackTrace();
					}
				}else {
					makeToast("ComSdk获取PayNo失败，没有配置url，cCode604");
					QdLogger.e(TAG, "lost comServerLoginValidateUrl , can not validate the user!");
				}
				// 检查是否获取到了正确的参数

				// 通知调用者执行后续的操作
				if (commonPayNo == null || commonPayNo.trim().length() == 0) {
					QdLogger.e(TAG, "get comsdk_payNo failed , cancel call open pay");
				}else {
					QdLogger.i(TAG, "get comsdk_payNo Success, payNo is " + commonPayNo);

					params.put("comsdkOrder", commonPayNo);
					params.put("comsdkPayExt1", commonExt1);
					params.put("comsdkPayExt2", commonExt2);
					params.put("comsdkPayExt3", commonExt3);
					((Activity)context).runOnUiThread(callback);
				}
			}
		}).start();
	}

	/**
	 * A NullPointerException from the no-argument getInstance is taken to mean "not created yet",
	 * and the Activity-taking overload creates the object. The plugin manager also receives this
	 * layer.
	 */
	private void initAll(Activity context) {
		try {
			QdPlatInfo.getInstance();
		} catch (NullPointerException e) {
			QdLogger.i(TAG, "QdPlatInfo not be initialized , just init one object");
			QdPlatInfo.getInstance(context);
		}

		try {
			QdDeviceInfo.getInstance();
		} catch (NullPointerException e) {
			QdLogger.i(TAG, "QdDeviceInfo not be initialized , just init one object");
			QdDeviceInfo.getInstance(context);
		}

		try {
			QdPluginsManager.getInstance();
		} catch (NullPointerException e) {
			QdLogger.i(TAG, "QdPluginsManager not be initialized , just init one object");
			QdPluginsManager.getInstance(context, this);
		}
		comServerLoginValidateUrl = QdConfig.get(QdConfig.Qd_Loign_Entrance);
		
		comServerGetPayNoUrl = QdConfig.get(QdConfig.Qd_PayNo_URL);
		
    	// configUrl must be non-null, because startsWith is called on it directly.
    	String configUrl = QdConfig.get(QdConfig.Qd_Config_URL);

    	// When the config URL is not the expected default host, a short toast shows the URL being
    	// used.
    	if (!configUrl.startsWith("http://sdk.common.vendor.example")) {

    		mContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(context, "comsdk using " + configUrl, Toast.LENGTH_SHORT).show();
				}
			});
    		
    	}

		// The config fetch runs on its own thread, so pay-plugin and log settings may not be
		// present yet for the first calls after construction.
		getServerConfig(configUrl);

		// The looper must be running before doCallFunc or DoComStatis queue posts on it.
		looperQuene = new QdLooper();
		looperQuene.loop();
	}
	
	/**
	 * Posts to the UI thread so that the worker threads above can show toasts.
	 */
	private void makeToast(final String str) {
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * On code "0", reads the optional log_url, logcat_url, logcatEnable and obvifenPayEnable from
	 * data. Only non-empty URLs and "true" flags are written to the global config. A "false" from
	 * the server leaves an earlier "true" in place, and a non-zero code, missing data or exception
	 * changes nothing.
	 */
	private void getServerConfig(final String url) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String logcatUrl = "";
				String logcatEnabled = "";
				String performanceLogUrl = "";
				String qdPayEnabled = "";
				
				QdLogger.i(TAG, "Get Server Config , URL = " + url);
				
				JSONObject jObject = new JSONObject();
				
				Map<String, String> commonSdkInfo = QdPlatInfo.getInstance().getCommonSdkInfo();
				Map<String, String> deviceInfo = QdDeviceInfo.getInstance().getDeviceInfo();
				Map<String, String> packageInfo = QdPlatInfo.getInstance().getAppPackageInfo();
				try {
					jObject.put("qdCommonSdkInfo", new JSONObject(commonSdkInfo));
					jObject.put("qdDeviceInfo", new JSONObject(deviceInfo));
					jObject.put("qdpackageInfo", new JSONObject(packageInfo));
				} catch (JSONException e) {
					QdLogger.e(TAG, "get server config make jsonObject exception");
					e.printStackTrace();
					return;
				}
				
				try {
					JSONObject responseObj;
					// 拼字符串
					String finalPost = "data="+ jObject.toString();
					QdLogger.i(TAG, "Send to ComServer String:\n" + finalPost);

					String returnLine = httpPostWithRetry(url, finalPost, 3);

					QdLogger.i(TAG, "Get Server response: \n" + returnLine);
					responseObj = new JSONObject(returnLine);
					
					if (responseObj != null && responseObj.get("code") != null) {
						if(responseObj.get("code").toString().equals("0")) {
							
							try {
								responseObj = responseObj.getJSONObject("data");
							} catch (JSONException e) {
								e.printStackTrace();
								return;
							}
							
							try {
								performanceLogUrl = responseObj.get("log_url").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							try {
								logcatUrl = responseObj.get("logcat_url").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							try {
								logcatEnabled = responseObj.get("logcatEnable").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							try {
								qdPayEnabled = responseObj.get("obvifenPayEnable").toString();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							String err = null;
							try {
								err = responseObj.getString("msg");
							} catch (JSONException e) {
								QdLogger.e(TAG, "Validate fail With No Message!");
								e.printStackTrace();
							}
							QdLogger.e(TAG, "Valida fail! Reason is :\n" + (err == null ?"":err));
							return;
						}
					}else {
						QdLogger.e(TAG, "Get Server Config Fail!");
					} 
				}catch (IOException e) {
					QdLogger.e(TAG, "Exception,IO Excetion in network!");
					e.printStackTrace();
				} catch (Exception e) {
					QdLogger.e(TAG, "Exception, can not get server config! url is :" + comServerLoginValidateUrl);
					e.printStackTrace();
				}

				if (performanceLogUrl != null && performanceLogUrl.trim().length()!=0) {
					QdConfig.updateGlobalConfigValue(QdConfig.Qd_Performance_Post_URL, performanceLogUrl);
				}

				if (logcatUrl != null && logcatUrl.trim().length()!=0) {
					QdConfig.updateGlobalConfigValue(QdConfig.Qd_LogCat_Post_URL, logcatUrl);
				}

				if (logcatEnabled != null && logcatEnabled.equals("true")) {
					QdConfig.updateGlobalConfigValue(QdConfig.Qd_LogCat_Enabled, "true");
				}

				if (qdPayEnabled != null && qdPayEnabled.equals("true")) {
					QdConfig.updateGlobalConfigValue(QdConfig.Qd_ObvifenPay_Enabled, "true");
				}
			}
		}).start();
	}

	/**
	 * Dispatches one action, then queues a performance post describing it. Actions that return
	 * early (Init, Logout after logout, the change-user replay) skip that post.
	 */
	@Override
	public void doCallFunc(int func, String[] ret, final Map<String, Object> params, Runnable run) {
		if (params != null) {
			StringBuilder strBuilder = new StringBuilder();
			Set<Map.Entry<String, Object>> entrySet = params.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				strBuilder.append("[ " + entry.getKey() + " : ");
				// The appkey value is masked as *** in the log.
				strBuilder.append((entry.getValue()== null ?"":("appkey".equals(entry.getKey()) ? "***" : entry.getValue().toString()) + " ], "));
			}
			QdLogger.i(TAG, "doCallFunc params:\n" + strBuilder.toString());
		}
		String callFuncType = "unknownType";
		switch (func) {
		case Action_Qd_Init:
			callFuncType = "Action_Qd_Init";
			
			// Debug mode takes appid and appkey from the settings file and also rejects blank
			// values. Otherwise they come from params, where only null is rejected. Either failure
			// ends the process with System.exit(1).
			if(QdPlatInfo.getInstance().getIsDebugMode()){
				QdLogger.i(TAG, "Debug Mode , use the params from ini file");
				ComSDKAbstract.AppId = QdPlatInfo.getInstance().getComSdkSettingValue("commonsdk_appid");
				ComSDKAbstract.AppKey = QdPlatInfo.getInstance().getComSdkSettingValue("commonsdk_appkey");
				
				if (ComSDKAbstract.AppId == null || ComSDKAbstract.AppKey == null || ComSDKAbstract.AppKey.trim().length() == 0 || ComSDKAbstract.AppId.trim().length() == 0) {
					QdLogger.e(TAG, "Init lost app appid or appkey!");
					System.exit(1);
				}
			}else {
				QdLogger.i(TAG, "Not Debug Mode , use the params from cp");
				if (params != null && params.get("appid") != null && params.get("appkey") != null) {

					ComSDKAbstract.AppId = params.get("appid").toString();
					ComSDKAbstract.AppKey = params.get("appkey").toString();
				}else {
					QdLogger.e(TAG, "Init lost app appid or appkey!");
					System.exit(1);
				}
			}
			
			// Lost reports 101 and 103 bracket the creation of the platform object.
			ComLostReporter.getInstance().doLostReport(101);
			
			// Replaces any platform set by createPlatform.
			platformSdk = new ComSDKPlatform(mContext,this);
			
			ComLostReporter.getInstance().doLostReport(103);
			QdPluginsManager.getInstance().onCreate();
			break;
		case Action_Qd_Login:
			callFuncType = "Action_Qd_Login";
			this.platformSdk.dologin(params);
			break;
		case Action_Qd_Open_Login:
			callFuncType = "Action_Qd_Open_Login";
			this.platformSdk.doopenLogin(callback);
			QdPluginsManager.getInstance().login();


			break;
		case Action_Qd_Open_Login_Extra:
			callFuncType = "Action_Qd_Open_Login_Extra";
			this.platformSdk.doopenLoginExtra(func,callback);
			break;
		case Action_Qd_Send_Statistic:
			callFuncType = "Action_Qd_Send_Statistic";
			this.platformSdk.doSendStatistic(func,"",callback);

			break;
		// This action and Action_Qd_Set_User_Info do nothing here but are still logged and posted.
		case Action_Qd_Call_Sdk_Func_From_Lua:
			callFuncType = "Action_Qd_Call_Sdk_Func_From_Lua";
			break;
		case Action_Qd_Open_Pay:
			{
				callFuncType = "Action_Qd_Open_Pay";

				// Extra pay pairs overwrite the caller's keys of the same name in params itself.
				// Then doPreGetCommonPayNo runs before either pay path.
				if(ExtraPayPatams != null && params != null) {
					params.putAll(ExtraPayPatams);
				}

				platformSdk.doPreGetCommonPayNo(params);

				if (!NoCom) {
					QdLogger.i(TAG, "Using Common");
					doOpenPay(params);
				} else {
					QdLogger.i(TAG, "Using NoCom(Aboard)");
					doOpenPay_NoCom(params);
				}
			}
			break;
		case Action_Qd_Set_User_Info:
			callFuncType = "Action_Qd_Set_User_Info";
			break;
		case Action_Qd_Open_User_Panel:
			callFuncType = "Action_Qd_Open_User_Panel";
			platformSdk.doopenUserPanel();
			break;
		case Action_Qd_Logout:
			callFuncType = "Action_Qd_Logout";

			// Once the game is logged out, a repeated logout returns before dispatch and before
			// the performance post.
			if(isLogoutSuccess){
				Log.e("LogoutError","The Game Has Been Out , Here , Error ================");
				return;
			}

			if(params == null) {
				platformSdk.dologout("",callback);
			}else {
				// params may omit username, which then passes null to dologout.
				platformSdk.dologout((String) params.get("username"),callback);
			}

			QdPluginsManager.getInstance().logout();

			break;
		case Action_Qd_Exit:
			callFuncType = "Action_Qd_Exit";
			platformSdk.doexit();
			QdPluginsManager.getInstance().onDestroy();
			break;
			
		case Action_Qd_Get_Login_State:
		{
			callFuncType = "Action_Qd_Get_Login_State";
			// These getters need non-null params with a username, where used, and ret of length 2
			// or more. ret[0] holds the type tag "int" or "str" and ret[1] the value as text.
			int rst = platformSdk.dogetLoginState((String)params.get("username"));
			ret[0] = "int";
			ret[1] = String.valueOf(rst);
		}
			break;

			case Action_Qd_Get_Error:{
				callFuncType = "Action_Qd_Get_Error";
				ret[0] = "str";
				ret[1] = platformSdk.dogetError((String)params.get("username"));
			}
			break;

			case Action_Qd_Get_Channel_Id:{
				callFuncType = "Action_Qd_Get_Channel_Id";
				ret[0] = "str";
				ret[1] = platformSdk.dogetChannelId();
			}
			break;

			case Action_Qd_Get_Platform_App_Id:
			{
				callFuncType = "Action_Qd_Get_Platform_App_Id";
				ret[0] = "str";
				ret[1] = platformSdk.dogetPlatformAppId();
			}
			break;

		case Action_Qd_Play_Animation:
			callFuncType = "Action_Qd_Play_Animation";
			platformSdk.doplayAnimation();
			break;
		case Action_Qd_Do_Sdk_Quit:
			callFuncType = "Action_Qd_Do_Sdk_Quit";
			platformSdk.dodoSdkQuit(run);
			break;

		case Action_Qd_On_Resume:
			callFuncType = "Action_Qd_On_Resume";
			platformSdk.doonResume();

			QdPluginsManager.getInstance().onResume();
			break;
		case Action_Qd_On_Pause:
			callFuncType = "Action_Qd_On_Pause";
			platformSdk.doonPause();

			QdPluginsManager.getInstance().onPause();
			break;
		case Action_Qd_On_Destroy:
			callFuncType = "Action_Qd_On_Destroy";
			QdLooper.stopAllLooper();
			this.platformSdk.doonDestroy();

			QdPluginsManager.getInstance().onDestroy();
			break;
		case Action_Qd_On_Activity_Result:
		{
			callFuncType = "Action_Qd_On_Activity_Result";

			// Both codes must be Integer values; a missing key fails when unboxed.
			int requestCode = (int) params.get("requestCode");
			int resultCode = (int) params.get("resultCode");
			Intent data = (Intent) params.get("data");
			platformSdk.doonActivityResult(requestCode, resultCode, data);

			QdPluginsManager.getInstance().onActivityResult(requestCode, resultCode,data);
			break;
		}
			case Action_Qd_Open_Common_Login:

				// Replays the kept change-user bundle as a login success and clears the flag, so
				// the next call opens login normally. Under NoCom, the flag stays set and login
				// opens as usual.
				if(isfirstchangeout && !NoCom){
					QdLogger.i(TAG, "BinderLayer proxycallback func ChangeLogin Number is" + MessageNum);
					MessageNum++;
					ChangeLogin(ICommonCallback.Do_Common_Login_Success,0,"",changekeepbundle);

					QdLogger.i(TAG, "BinderLayer Action_Qd_Open_Common_Login form Do_Change_User call  ");
					isfirstchangeout = false;
					return;
				}

				callFuncType = "Action_Qd_Open_Common_Login";
				this.platformSdk.doOpenCommonLogin(callback);
				QdPluginsManager.getInstance().login();

				break;
			case Action_Qd_On_Start:
				callFuncType = "Action_Qd_On_Start";
				this.platformSdk.doonStart();

				QdPluginsManager.getInstance().onStart();
				break;
			case Action_Qd_On_Stop:
				callFuncType = "Action_Qd_On_Stop";
				this.platformSdk.doonStop();

				QdPluginsManager.getInstance().onStop();
				break;
			case Action_Qd_On_Restart:
				callFuncType = "Action_Qd_On_Restart";
				this.platformSdk.doonRestart();

				QdPluginsManager.getInstance().onRestart();
				break;
			case Action_Qd_On_NewIntent:
				callFuncType = "Action_Qd_On_NewIntent";
				if(params != null && params.get("intent") != null) {
					Intent intent = (Intent) params.get("intent");
					platformSdk.doonNewIntent(intent);

					QdPluginsManager.getInstance().onNewIntent(intent);

				}else {
					QdLogger.e(TAG, "Get Intent lost intent object!");
				}

				break;
			case Action_Qd_On_Create_Role:
				callFuncType = "Action_Qd_On_Create_Role";
				this.platformSdk.doOnCreateRole(params);

				QdPluginsManager.getInstance().onCreateRole(params);
				DoComStatis("create_role",params);
				isfirstlogin = true;

				ComLostReporter.getInstance().doLostReport(107);
				break;
			case Action_Qd_On_Level_Up:
				callFuncType = "Action_Qd_On_Level_Up";
				this.platformSdk.doOnLevelUp(params);

				QdPluginsManager.getInstance().onLevelUp(params);
				DoComStatis("role_level_up",params);
				break;
			case Action_Qd_On_Enter_Server:
				callFuncType = "Action_Qd_On_Enter_Server";
				this.platformSdk.doOnEnterServer(params);

				// Passes platformUserId to firstEnter only on the first enter after a role
				// creation.
				if (isfirstlogin) {
					isfirstlogin = false;
					String platformuid = (String)params.get("platformUserId");
					QdPluginsManager.getInstance().firstEnter(platformuid);
				}

				QdPluginsManager.getInstance().onEnterServer(params);
				DoComStatis("enter_server",params);

				ComLostReporter.getInstance().doLostReport(108);
				break;
			case Action_Qd_On_Load_Resource:
				callFuncType = "Action_Qd_On_Load_Resource";
				ComLostReporter.getInstance().doLostReport(102);
				break;
			case Action_Qd_On_Login_Game:
				callFuncType = "Action_Qd_On_Login_Game";
				ComLostReporter.getInstance().doLostReport(105);
				break;
			case Action_Qd_On_Select_Server:
				callFuncType = "Action_Qd_On_Select_Server";
				ComLostReporter.getInstance().doLostReport(106);
				break;
		default:
			QdLogger.e(TAG, "doCallFunc unhandle call type :" + func);
			break;
		}
		QdLogger.i(TAG, "doCallFunc " + callFuncType + "  Messagesign   Number is " + MessageNum);
		MessageNum++;

		QdLogger.i(TAG, "doCallFunc Switch dispatch end!");

		// Init is not posted.
		if (func == Action_Qd_Init) {
			// 初始化函数 不发postlog
			
			return;
		}
		
		final String f_callFuncType = callFuncType;
		// The URL is read on each call. Until getServerConfig stores one, calls are not posted;
		// the post runs later on the looper with a 15 s timeout, and its errors are only logged.
		String perfomancePostUrl = QdConfig.get(QdConfig.Qd_Performance_Post_URL);
		if (perfomancePostUrl != null && perfomancePostUrl.trim().length()!=0) {
			looperQuene.appendInLoop(new Runnable() {
				@Override
				public void run() {
					try {
						Map<String, String> commonSdkInfo = QdPlatInfo.getInstance().getCommonSdkInfo();
						Map<String, String> deviceInfo = QdDeviceInfo.getInstance().getDeviceInfo();
						Map<String, String> packageInfo = QdPlatInfo.getInstance().getAppPackageInfo();
						JSONObject jObject = new JSONObject();
						jObject.put("type", "userCallCommonSdkFuncAPI");
						jObject.put("method", f_callFuncType);
						if (params != null) {
							// params is turned into JSON when the queued task runs, not when the
							// call is made.
							jObject.put("params", new JSONObject(params));
						}
						jObject.put("qdCommonSdkInfo", new JSONObject(commonSdkInfo));
						jObject.put("qdDeviceInfo", new JSONObject(deviceInfo));
						jObject.put("qdpackageInfo", new JSONObject(packageInfo));

						String finalString = "data="+ jObject.toString();
						QdHttpRequest.sendPost(QdConfig.get(QdConfig.Qd_Performance_Post_URL), finalString, 15000);
						Log.v(TAG, "Performance runnable end");
					} catch (Exception e) {
						QdLogger.e(TAG, String.format("Binder do post log got Exception : \n %s", e.getMessage()));
					}
				}
			});
		}
	}
	/**
	 * Sends a statistics event named ac on the looper. params must be non-null, since the HashMap
	 * copy throws on null, and the task needs serverName and roleName present because toString is
	 * called on them.
	 */
	private void DoComStatis(final String ac, final Map<String, Object> params) {

		Log.i(TAG, "DoComStatis");
		QdLogger.i(TAG, String.format("doCallFunc %s", "DoComStatis"));

		// The shallow copy keeps the URL-encoding below from changing the caller's map.
		final Map<String, Object> paramStatis = new HashMap<String, Object>(params);

		QdLogger.e(TAG, "params:" + params.hashCode());
		QdLogger.e(TAG, "paramStatis:" + paramStatis.hashCode());
        looperQuene.appendInLoop(new Runnable() {
            @Override
            public void run() {
                Map<String, String> commonSdkInfo = QdPlatInfo.getInstance().getCommonSdkInfo();
                Map<String, String> deviceInfo = QdDeviceInfo.getInstance().getDeviceInfo();
                Map<String, String> packageInfo = QdPlatInfo.getInstance().getAppPackageInfo();
                JSONObject jObject = new JSONObject();
                try {

                    jObject.put("ac", ac);

                    if (paramStatis != null) {

                        String servername = paramStatis.get("serverName").toString();
                        String rolename = paramStatis.get("roleName").toString();

                        QdLogger.e(TAG, "-------------- begin :" +servername);

                        // UTF-8 form encoding, so "My Server" is sent as "My+Server".
                        paramStatis.put("serverName", URLEncoder.encode(servername, "UTF-8"));
                        paramStatis.put("roleName", URLEncoder.encode(rolename, "UTF-8"));
                        jObject.put("params", new JSONObject(paramStatis));
                        QdLogger.e(TAG, "-------------- end :"+servername);
                    }
                    jObject.put("qdCommonSdkInfo", new JSONObject(commonSdkInfo));
                    jObject.put("qdDeviceInfo", new JSONObject(deviceInfo));
                    jObject.put("qdpackageInfo", new JSONObject(packageInfo));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // After a JSON or encoding exception, whatever jObject holds so far is still
                // posted.
                String str = "data="+ jObject.toString();
                QdHttpRequest.sendPost("http://sdk.common.vendor.example/comsdk/statis.php", str, 15000);
            }
        });
	}
	
}
