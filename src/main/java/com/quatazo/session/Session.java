/*
 * Static fields shared by the whole process: the current user, the chosen city, the payment
 * details and the last version reply.
 */
package com.quatazo.session;

import com.quatazo.bean.Json_bean;

/**
 * 全局会话信息
 */
public class Session {
	public static String USERID = "";// 空串表示未登录（游客）
	public static String USERNAME = "";
	public static String USERTAG = "";
	public static String USERTEL = "";
	public static String CPID = "350100";
	public static String CNAME = "福州市";
	public static String JE_WX, JID;// 微信支付的金额和单号
	public static Json_bean SJSON;// 版本号信息
}
