/*
 * Holds the action names that are appended to HttpTask.URL to form each endpoint, plus small
 * integer codes that fit the byte request type HttpTask hands back through RequestResultCallback.
 * The codes are only unique within one group, because several groups reuse 1 and 2. A callback
 * therefore has to know which action it issued before it can read a code. Each value here fits in
 * a byte, but callers must cast it.
 */
package com.sl.hahale.net;

public final class RequestHttpType {
	
	// ================================首页======================================
	public static final String Client_Request_Action_HomeXiaohua = "ClientHomeServlet";// 首页
	/**
	 * Codes 0 to 4 in this group are distinct from one another, and codes 3 and 4 have no action
	 * string of their own here.
	 */
	public static final int Client_Request_Type_HomeXiaohua = 0;// 请求首页
	
	public static final String Cilent_Request_Action_Xiaohua_Detail = "ClientXiaohuaDetail";//请求笑话详情
	public static final int Cilent_Request_Type_HomeXiaohuaTuijian_Detail = 1;// 请求推荐首页

	public static final String Cilent_Request_Action_HomeXiaohuaKindList = "ClientXiaohuaKindlist";// 笑话首页
	public static final int Cilent_Request_Type_HomeXiaohuaKindList = 2;// 请求笑话分类列表
	
	public static final int Client_Request_Type_HomeXiaoto = 3;// 请求笑图
	public static final int Client_Request_Type_HomeManhua = 4;// 请求漫画


	// ================================个人中心性别登录======================================
	public static final String Cilent_Request_Action_RegsinLoginMyhomeGetPW = "ClientUserServlet";// 用户注册登录验证码接口
	
	/**
	 * One action with four operation codes, 0 to 3; despite the word Action in their names, the
	 * following ints are codes, not endpoint strings.
	 */
	public static final String Client_Request_Action_HaHaDating = "ClientHahaDating";//笑话站缘分接口
	public static final int Client_Request_Action_HaHaDating_Login = 0;//登陆
	public static final int Client_Request_Action_HaHaDating_GetData = 1;// 获取列表
	public static final int Client_Request_Action_HaHaDating_Exit = 2;// 退出
	public static final int Client_Request_Action_HaHaDating_Send = 3;// 发送消息
	
	// ==================================评论列表-=================================
	public static final String Client_Request_Action_GetComment = "ClientXiaohuaComment";// 获取评论内容
	/**
	 * These follow the same 1 and 2 pattern as the message, save and friend groups, so the values
	 * alone cannot tell those groups apart.
	 */
	public static final int Client_Comment_Type_Insert = 1;// 请求插入评论
	public static final int Client_Comment_Type_GetList = 2;// 请求评论列表
	
	// ==================================更换头像=================================
	public static final int Client_GetHeadList = 1;// 请求头像列表
	/**
	 * No action constant comes before these codes; the endpoint they go with is the string just
	 * below.
	 */
	public static final int Client_CommitHead = 2;// 提交头像数据

	public static final String Client_Request_Action_ChangeHead = "ClientChangeHead";// 提交服务器,更换头像
	// ==================================信息发送=================================
	public static final String Client_Request_Action_SendMess = "ClientSendMess";// 发送
	public static final int Client_Message_Type_Insert = 1;// 请求插入
	public static final int Client_Message_Type_GetList = 2;// 请求列表
	public static final int Client_Message_Type_Del = 3;// 删除

	// ==================================笑话收藏=================================
	public static final String Client_Request_Action_ClientSave = "ClientSave";

	public static final int Client_Save_Type_Insert = 1;// 请求插入
	public static final int Client_Save_Type_GetList = 2;// 请求列表

	// =================================================================
	public static final String Client_Request_Action_ClientYoulian = "ClientYoulian";

	public static final int Client_Friend_Type_Insert = 1;// 请求插入
	public static final int Client_Friend_Type_GetList = 2;// 请求列表

	// ==================================充值=================================
	public static final String Client_Request_Action_ClientChongzhi = "ClientChongzhi";

	// ==================================关于=================================
	public static final String Client_Request_Action_ClientAbout = "ClientAbout";// 关于
	
	// ==================================帮助与反馈=================================
	public static final String Client_Request_Action_ClientHelp = "ClientHelp";// 帮助与反馈
	
	/**
	 * The remaining actions have no type codes defined here.
	 */
	public static final String Client_Request_Action_BuyXiaohua = "ClientBuyXiaohua";//进行购买
	
	public static final String Client_Request_Action_ClientYijianReback = "ClientYijianReback";//意见反馈
	
	public static final String Client_Request_Action_AddFriend = "ClientAddFriend";//添加好友
	
	public static final String Client_Request_Action_ErrorLog = "ClientErrorLog";//错误日志
}
