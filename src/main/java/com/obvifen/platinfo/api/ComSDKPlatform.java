/*
 * Adapts the game's common SDK interface (ComSDKAbstract) to the LwService login and payment SDK.
 * The constructor initialises that SDK from platform configuration values, and the login callback
 * stores the user's code and registration time. Later server, role, payment and logout calls send
 * these values back together with the app id. Results reach the game through
 * binder.callback.commonCallFunc, with a Bundle of login fields on success. m_LoginState and
 * m_code are shared state: login success sets them, logout resets them, and doonResume reads the
 * state to decide whether to show the floating RoundView.
 */
package com.obvifen.platinfo.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lewanduo.sdk.activity.ILewanPayCallBack;
import com.lewanduo.sdk.service.LwService;
import com.lewanduo.sdk.util.PromptManager;
import com.lewanduo.sdk.util.RoundView;
import com.lewanduo.sdk.util.TimeHelper;
import com.lewanduo.sdk.view.LoginView;
import com.obvifen.commonsdk.BinderLayer;
import com.obvifen.commonsdk.ComSDKAbstract;
import com.obvifen.commonsdk.ICommonCallback;
import com.obvifen.commonsdk.QdPlatInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ComSDKPlatform extends ComSDKAbstract {
	private static final String TAG = ComSDKPlatform.class.getName();
	
	/**
	 * The activity given to the constructor, used for config lookup, UI-thread posting, toasts and
	 * the RoundView.
	 */
	Activity 		mContext;
	
	/**
	 * Only doinit sets this and only doexit clears it.
	 */
	boolean hasInit = false;
	
	@SuppressWarnings("unused")
	boolean createRole = false;
	
	@SuppressWarnings("unused")
	boolean getUserInfo = false;

	/**
	 * The context is stored before doinit runs because doinit reads mContext for config lookups;
	 * binder must be set before any SDK callback fires, since login success and the quit dialog
	 * report through binder.callback.
	 */
	public ComSDKPlatform( Activity context,BinderLayer binder ) {
		mContext = context;
		
		this.binder = binder;
		this.doinit(context);
	}

	
	@Override
	public void doinit(Activity context) { 
		// Reads six config values into fields, but only app_id goes to LwService.init; the rest
		// are kept for the payment map built in doopenPay.
		super.doinit(context);
		
		hasInit = true;
		
		// 从平台配置读取参数，然后初始化SDK
		m_app_id = QdPlatInfo.getInstance(mContext).getPlatInfoValue("app_id");
		m_gamePrivateKey = QdPlatInfo.getInstance(mContext).getPlatInfoValue("gamePrivateKey");
		m_lewanPublicKey = QdPlatInfo.getInstance(mContext).getPlatInfoValue("lewanPublicKey");
		m_gameProductName = QdPlatInfo.getInstance(mContext).getPlatInfoValue("gameProductName");
		m_gameBackUrl = QdPlatInfo.getInstance(mContext).getPlatInfoValue("gameBackUrl");
		m_testOrOk = QdPlatInfo.getInstance(mContext).getPlatInfoValue("testOrOk");
		
		Log.e(TAG, "app_id="+m_app_id );
		Log.e(TAG, "lewanPublicKey="+m_lewanPublicKey );
		Log.e(TAG, "gameProductName="+m_gameProductName );
		Log.e(TAG, "gameBackUrl="+m_gameBackUrl );
		Log.e(TAG, "testOrOk="+m_testOrOk );

		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("app_id", m_app_id );

		// The constructor always calls doinit, so m_LwService is set before any other method runs
		// on an object built through it.
		m_LwService= LwService.getInstance();
		m_LwService.init( mContext  ,param );

	}

	@Override
	public void doopenLogin(ICommonCallback callback) {
		super.doopenLogin(callback);
		Log.e(TAG, "doOpenLogin" );
	}
	
	@Override
	public void doopenLoginExtra(int type,ICommonCallback callback) {
		super.doopenLoginExtra(type, callback);
	}
	
	@Override
	public void doOpenCommonLogin(ICommonCallback callback){
		// The login outcome arrives asynchronously in the LoginStateInfo methods below rather than
		// as a return value.
		super.doOpenCommonLogin(callback);
		Log.e(TAG, "doOpenCommonLogin" );
		
		m_LwService.goToLogin( 
				new LoginView.LoginStateInfo() {
				
				@Override
				public void onLoginSuccess(String result) {
					
				
					// 登录回调成功
					// String channelId 渠道号
					// String code 证明全局用户唯一性 
					// String token 登入游戏使用 
					// String password 平台用户密码 
					// String currentcodenumb 平台用户唯一标示 	
					Log.e(TAG, "Login Success" );
					toastUser("\u767b\u5f55\u6210\u529f") ;
					
					try {
						// getString throws if any listed key is missing, including the ones whose
						// values are discarded; the catch only prints the trace, so loginSucc is
						// not called and m_code and m_registTime keep their old values.
						JSONObject dataJson = new JSONObject( result );		
						String code = dataJson.getString("code");				//agreement 返回的参数
						String password  = dataJson.getString("password");		//注册时候的密码
						String token = dataJson.getString("token");
						String channelId = dataJson.getString("channelId");
						// The results are unused, but the calls still make these keys mandatory
						// for a successful login.
						dataJson.getString("currentcodenumb");	//agreement 返回的参数
						dataJson.getString("userId");			// userId 用户id ,为厂商提供超级渠道的英文标识
						dataJson.getString("userName");		//用户名 
						m_registTime= dataJson.getString("registTime");
						
						// m_code is later sent as "code" in the server, role, payment and logout
						// maps.
						m_code = code;
						loginSucc( code ,password ,channelId ,token );
						//游戏方在此进行登录成功的操作。 当收到onLoginSuccess回调时需要进行平台登录
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	                
				@Override
				public void onLoginFailed(String msg) {
					// Failure only logs and toasts; the game is not notified through binder.
					Log.e(TAG, "Login Failed.Message:" + msg );
					toastUser("\u767b\u5f55\u5931\u8d25") ;
				}
				
				@Override
				public void onLoginCancel() {
					// Cancelling only shows a toast; no callback to the game.
					toastUser("\u7528\u6237\u53d6\u6d88\u767b\u5f55") ;
				}
			}
		);
	}
	
	@Override
	public void doSendStatistic(int type, String msg, ICommonCallback callback) { 
		 super.doSendStatistic(type, msg, callback);
	}
	
	@Override
	public void dologin(Map<String, Object> params) { 
		super.dologin(params);
	}

	@Override
	public void doopenPay(Map<String, Object> params, ICommonCallback callback) {
		// The three values are cast to String, so a non-String value under comsdkOrder, price or
		// roleName throws ClassCastException before the payment map is built.
		super.doopenPay(params, callback);
		
		Log.i(TAG,"openPay:"+params.toString());
		
		String orderId  =(String)params.get("comsdkOrder");//订单ID
		String price 	=(String)params.get("price");// 金额支付
		String roleName    =(String)params.get("roleName");//支付充值角色名字
		
		// Declared final so the Runnable below can capture it.
		final HashMap<String, Object> map	= new HashMap<String, Object>();
		map.put("app_id",m_app_id );
		map.put("code", m_code );//当前用户所属渠道唯一标示 
		map.put("rolename", roleName );//当前用户角色名字
		
		map.put("serverId",m_server_id );
		// chargeId is passed through unchanged as expandMsg, whatever its type.
		map.put("expandMsg", params.get("chargeId") );
		map.put("gameOrderId",orderId );
		
		map.put("gamePrivateKey", m_gamePrivateKey );//私钥 
		map.put("lewanPublicKey", m_lewanPublicKey ); //公钥
		
		// Stays empty if no login has succeeded, and m_server_id stays empty until doOnEnterServer
		// runs.
		map.put("gameUserCreateTime", m_registTime );	//登录时返回的注册时间
		
		map.put("gameProductName", m_gameProductName );	
		map.put("gameBackUrl", m_gameBackUrl );	
		map.put("testOrOk", m_testOrOk );	
		
		map.put("gamePayMod", "1" );	// 0——正常模式（显示欢游币）1——直充模式（直接显示人民币）
		map.put("gamePayMoney", price );//直充模式下，支付商品金额  单位：元
		
		// 日志中不输出私钥
		HashMap<String, Object> logMap = new HashMap<String, Object>( map );
		logMap.remove("gamePrivateKey");
		Log.i(TAG,"openPay:"+logMap.toString());
		
		// The payment screen is started on the UI thread; the callbacks below only log and toast,
		// so the game gets no payment result through binder here.
		mContext.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					m_LwService.goToYBALPay(  map ,
						new ILewanPayCallBack() {
							@Override
							public void onPayFail(TreeMap<String, String> result) {
								Log.i(TAG,"goToYBALPay.onPayFail:  "+result.toString() );
								toastUser("\u652f\u4ed8\u5931\u8d25");
								
							}
							
							@Override
							public void onPaySuccess(TreeMap<String, String> result) {
								Log.i(TAG,"goToYBALPay.onPaySuccess:  "+result.toString() );
								toastUser("\u652f\u4ed8\u6210\u529f");
							}
							
							@Override
							public void onSubmint(TreeMap<String, String> result) {
								Log.i(TAG,"goToYBALPay.onSubmint:  "+result.toString() );
								toastUser("\u8ba2\u5355\u63d0\u4ea4\u6210\u529f");
							}
							
							@Override
							public void onCancel() {
								toastUser("\u652f\u4ed8\u53d6\u6d88");
							}
						}
					);
				}
			}
		);
	}
	
	
	//上下文中拿
	String m_app_id = "";
	String m_gamePrivateKey ="";
	String m_lewanPublicKey = "";
	String m_gameProductName = "";
	String m_gameBackUrl = "";
	String m_testOrOk = "" ;
	LwService m_LwService = null;
	/**
	 * Starts at 114 and dologout resets it to 114; loginSucc sets it to Do_Common_Login_Success,
	 * and doonResume shows the RoundView only for 110 or that constant.
	 */
	int m_LoginState = 114 ;
	String m_code="";
	String m_userid="";
	
	//游戏方法拿 
	String m_server_id = "";
	/**
	 * Set from the login response and sent as gameUserCreateTime when paying.
	 */
	String m_registTime = "" ;

	@Override
	public void doOnEnterServer(Map<String, Object> params) { 
		//登录游戏后，选择区服的时候调用。
		Log.i(TAG,"doEnterServer:"+params.toString());
		// If sid is absent, m_server_id becomes null and is sent as such in later pay and logout
		// maps.
		String sid 	=(String)params.get("sid");
		
		// Kept for doopenPay and dologout, which take the server id from this field rather than
		// from their own parameters.
		m_server_id = sid;
		
		HashMap<String, Object> map	= new HashMap<String, Object>();
		map.put("code", m_code );//当前用户所属渠道唯一标示
		map.put("app_id", m_app_id );
		map.put("serverId",m_server_id );
		
		Log.i(TAG,"doOnEnterServer:"+map.toString());
		m_LwService.goInServer( map );
	}
	
	@Override
	public void doOnCreateRole(Map<String, Object> params) { 
		//角色创建成功后调用。
		Log.i(TAG,"doOnCreateRole:"+params.toString());

		// doOnLevelUp builds a map of exactly this shape for the same userRoleInfo call, so the
		// two events are sent in one format.
		String sid 	=(String)params.get("sid");
		String roleName 	=(String)params.get("roleName");
		String roleLevel 	=(String)params.get("roleLevel");
		
		HashMap<String, Object> map	= new HashMap<String, Object>();
		map.put("code", m_code );//当前用户所属渠道唯一标示
		map.put("app_id", m_app_id );
		map.put("serverId",sid );//服务器ID 
		map.put("roleName",roleName );// 角色名称
		map.put("level",roleLevel );//角色等级
	
		// The time is taken on the device when this method runs, formatted by TimeHelper with the
		// given pattern.
		map.put("createtime",TimeHelper.getTime("yyyy-MM-dd HH:mm:ss") );

		Log.i(TAG,"doOnCreateRole:"+map.toString() );

		m_LwService.userRoleInfo( map );
	}
	
	@Override
	public void doOnLevelUp(Map<String, Object> params) { 
		//角色升级成功后调用。
		Log.i(TAG,"doOnLevelUp:"+params.toString());

		String sid 	=(String)params.get("sid");
		String roleName 	=(String)params.get("roleName");
		String roleLevel 	=(String)params.get("roleLevel");
		
		HashMap<String, Object> map	= new HashMap<String, Object>();
		map.put("code", m_code );//当前用户所属渠道唯一标示
		map.put("app_id", m_app_id );
		map.put("serverId",sid );//服务器ID 
		map.put("roleName",roleName );// 角色名称
		map.put("level",roleLevel );//角色等级
		// As in doOnCreateRole, the time is the device's current time, not the moment of levelling
		// up.
		map.put("createtime",TimeHelper.getTime("yyyy-MM-dd HH:mm:ss") );

		Log.i(TAG,"doOnLevelUp:"+map.toString() );
		
		m_LwService.userRoleInfo( map );
	}
	
	/**
	 * The body is empty, so every argument is ignored.
	 */
	@Override
	public void dosetUserInfo(int pid,int sid, int rid, String platformUserId,
			String platformUserName, String serverName, String roleName,
			int roleLevel, String extraInfo) {
	}
	
	@Override
	public void doopenUserPanel() { 
		 super.doopenUserPanel();
	}
	
	@Override
	public void dologout( String username, ICommonCallback callback) { 
		 // Logout is sent with the current code and server id, then the login state and m_code are
		 // reset so doonResume no longer shows the RoundView; m_server_id and m_registTime are not
		 // cleared.
		 super.dologout(username, callback);
		
			HashMap<String, Object> map	= new HashMap<String, Object>();
			map.put("code",m_code );//当前用户所属渠道唯一标示
			map.put("app_id", m_app_id );
			map.put("serverId",m_server_id );//服务器ID 
			m_LwService.goLogout( map );
			m_LoginState = 114;
			m_code = "";

			// The floating RoundView is hidden at once instead of waiting for the next pause.
			RoundView.getInstance( mContext).dismissRoundView();
	}
	
	@Override
	public void doexit() { 
		super.doexit();
		// hasInit ends false either way; the check changes nothing else.
		if(hasInit) {
			hasInit =false;
		}
	}

	@Override
	public void doplayAnimation() { 
		super.doplayAnimation();
	}
	
	@Override
	public int dogetLoginState( String username ) { 
		// Returns 0 whatever m_LoginState holds.
		return 0;
	}
	
	@Override
	public String dogetError( String username ) { 
		return null;
	}
	

	@Override
	public String dogetChannelId() {  
		return super.dogetChannelId();
	}

	@Override
	public String dogetPlatformAppId() {
		return super.dogetPlatformAppId();
	}
	
	
	
	
	//当Activity需要继续向service发送消息的时候，调用
	@Override
	public void doonResume() { 
		// loginSucc also calls this on the UI thread right after login, so the RoundView appears
		// without waiting for a real resume.
		super.doonResume();
		//已登录时显示悬浮球
		if(m_LoginState==110||m_LoginState==ICommonCallback.Do_Common_Login_Success){
			RoundView.getInstance( mContext).showRoundView();
		}
	}
	
	@Override
	public void doonPause() { 
		super.doonPause();
		// Hidden on every pause; doonResume shows it again only if the login state still matches.
		RoundView.getInstance( mContext).dismissRoundView();

	}
	
	//当app退出的时候需要执行
	@Override
	public void doonDestroy() { 
		super.doonDestroy();
		RoundView.getInstance( mContext).dismissRoundView();
	}
	
	//响应登录界面Activity
	@Override
	public void doonActivityResult(int requestCode, int resultCode, Intent data) { 
		super.doonActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void dodoSdkQuit(Runnable run) { 
		
		// The run argument is never used; the exit dialog's buttons report to the game through
		// binder.callback instead.
		PromptManager.showExitSystem(mContext,
				new PromptManager.ExitClickListener() {
			
			@Override
			public void onmore() {
				// The "more" button only logs; nothing is sent to the game.
				Log.i(TAG, "showExitSystem.onmore");
			}
			
			@Override
			public void onExit() {
				Log.i(TAG, "showExitSystem.onExit");
				// Confirming exit is reported as Do_Game_Exit_Confirm with an empty message and no
				// Bundle.
				binder.callback.commonCallFunc(ICommonCallback.Do_Game_Exit_Confirm, 0, "", null);
			}
			
			@Override
			public void onCancer() {
				Log.i(TAG, "showExitSystem.onCancer");
				// Cancelling is reported with the literal code 143 rather than a named constant.
				binder.callback.commonCallFunc(143, 0, "", null);
			}
		});
		
		
	}
	
	
//	以下是非SDK回调 
	void loginSucc( String code ,String password ,String channelId ,String token ) {
		
		// Marks the user as logged in, hands app_id, code, password, channelId and token to the
		// game in a Bundle, using the new m_LoginState as the result code, then runs doonResume on
		// the UI thread.
		Log.i(TAG,"code="+code );
		Log.i(TAG,"channelId="+channelId );
		
		//登录成功 
		m_LoginState = ICommonCallback.Do_Common_Login_Success;
		Bundle bundle = new Bundle(); 
		
		bundle.putString("app_id", m_app_id );
		bundle.putString("code", code );
		bundle.putString("password", password );
		bundle.putString("channelId", channelId );
		bundle.putString("token", token );
		
 		binder.callback.commonCallFunc(m_LoginState, 0, "", bundle);
 		
		mContext.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
			            ComSDKPlatform.this.doonResume();
					}
				}); 
	}
	
	void loginCommonSucc( String uid ,String uname ,String token ) {
		
		// Same flow as loginSucc with different Bundle keys; uid is stored under both "uid" and
		// "userId".
		Log.i(TAG,"uid="+uid );
		Log.i(TAG,"uname="+uname );
		
		//登录成功 
		m_LoginState = ICommonCallback.Do_Common_Login_Success;
		Bundle bundle = new Bundle();
		bundle.putString("uid", uid );
		
		bundle.putString("userId", uid );
		bundle.putString("userName", uname );
		bundle.putString("accessToken", token );
 		binder.callback.commonCallFunc(m_LoginState, 0, "", bundle);
 		
		mContext.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
			            ComSDKPlatform.this.doonResume();
					}
				}); 
	}
	
	/**
	 * Posting to the UI thread lets SDK callbacks call this from any thread; message is final so
	 * the Runnable can capture it.
	 */
	void toastUser( final String message ) {
		mContext.runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Toast.makeText( mContext ,message, Toast.LENGTH_SHORT).show();
					}
				}); 
	}

}
