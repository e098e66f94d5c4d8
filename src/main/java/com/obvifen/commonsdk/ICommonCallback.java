/*
 * Callback through which answers flow back: what is an event code such as those below, and para,
 * which may be null, carries its data.
 */
package com.obvifen.commonsdk;

import android.os.Bundle;

/**
 * 通用SDK回调给游戏(以及渠道回调给BinderLayer)的接口
 */
public interface ICommonCallback {
	int Do_Common_Login_Success = 115;
	int Do_Logout_Success = 117;
	int Do_Switch_Account_Success = 118;
	int Do_Change_User = 119;
	int Do_Game_Exit_Confirm = 142;

	void commonCallFunc(int what, int errCode, String pInfoString, Bundle para);
}
