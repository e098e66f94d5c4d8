/*
 * Action codes that a game passes as func to doCallFunc, the single call entry point. The codes
 * are plain int constants, so a caller can also look one up by field name, as GameExample does by
 * reflection.
 */
package com.obvifen.commonsdk;

import java.util.Map;

/**
 * 游戏调用通用SDK的入口, func 为下列 Action_Qd_ 之一
 */
public interface IBinderCall {
	int Action_Qd_Init = 1;
	int Action_Qd_Login = 2;
	int Action_Qd_Open_Login = 3;
	int Action_Qd_Open_Login_Extra = 4;
	int Action_Qd_Send_Statistic = 5;
	int Action_Qd_Call_Sdk_Func_From_Lua = 6;
	int Action_Qd_Open_Pay = 7;
	int Action_Qd_Set_User_Info = 8;
	int Action_Qd_Open_User_Panel = 9;
	int Action_Qd_Logout = 10;
	int Action_Qd_Exit = 11;
	int Action_Qd_Get_Login_State = 12;
	int Action_Qd_Get_Error = 13;
	int Action_Qd_Get_Channel_Id = 14;
	int Action_Qd_Get_Platform_App_Id = 15;
	int Action_Qd_Play_Animation = 16;
	int Action_Qd_Do_Sdk_Quit = 17;
	int Action_Qd_On_Resume = 18;
	int Action_Qd_On_Pause = 19;
	int Action_Qd_On_Destroy = 20;
	int Action_Qd_On_Activity_Result = 21;
	int Action_Qd_Open_Common_Login = 22;
	int Action_Qd_On_Start = 23;
	int Action_Qd_On_Stop = 24;
	int Action_Qd_On_Restart = 25;
	int Action_Qd_On_NewIntent = 26;
	int Action_Qd_On_Create_Role = 27;
	int Action_Qd_On_Level_Up = 28;
	int Action_Qd_On_Enter_Server = 29;
	int Action_Qd_On_Load_Resource = 30;
	int Action_Qd_On_Login_Game = 31;
	int Action_Qd_On_Select_Server = 32;

	/**
	 * Callers pass a two-slot ret array. The tests expect a query to fill ret[0] with a type tag,
	 * int or str, and ret[1] with the value. params may be null for actions that need none.
	 */
	void doCallFunc(int func, String[] ret, Map<String, Object> params, Runnable run);
}
