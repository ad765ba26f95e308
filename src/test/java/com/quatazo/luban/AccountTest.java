/*
 * Drives the login, register, password-reset and password-change screens against the per-test
 * server from AppTest. It checks their toasts, the next screen opened, what the server stored and
 * what was saved locally. Users are seeded with addUser, and the codes the server sent are read
 * back from server.codes to fill the code fields. Most cases type, click and then wait for a
 * toast, because the screens reach the server on other threads.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import com.quatazo.db.lb_db;
import com.quatazo.lbservice_k.Ts_server;
import com.quatazo.session.Session;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Collections;

import search.web.pub.EncodeString;

public class AccountTest extends AppTest {
	/**
	 * Uses the same EncodeString call as addUser, so its result matches the stored smm values.
	 */
	private static String md5(String s) {
		return EncodeString.encodeString("md5of16", s);
	}

	@Test
	public void loginPostsPasswordSavesUserAndOpensMain() {
		String id = addUser("13800000001", "abc123");
		login_layout a = start(login_layout.class);
		type(a, R.id.login_tel, "13800000001");
		type(a, R.id.login_pass, "abc123");
		click(a, R.id.login_btn);
		waitToast("登录成功");
		assertEquals(Main_layout.class.getName(), next(a));
		// USERID is cleared first, so the assertions below show that readuserid loaded the id from
		// the local database.
		Session.USERID = "";
		assertTrue(new lb_db(a).readuserid());
		assertEquals(id, Session.USERID);
		assertEquals("张三", Session.USERNAME);
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void loginReleasesABusyMicrophone() {
		// released is static, so it is reset before the screen starts; exactly one release call is
		// expected.
		BusyMic.released = 0;
		start(login_layout.class);
		assertEquals(1, BusyMic.released);
	}

	@Test
	public void loginChecksFieldsAndShowsServerAndNetworkErrors() {
		addUser("13800000001", "abc123");
		login_layout a = start(login_layout.class);
		// Each row is phone, password and expected toast, tried in turn on one screen: an empty
		// phone, a 10-digit phone, a phone not starting with 1, an empty password, a wrong
		// password and an unknown phone.
		String[][] cases = { { "", "x", "请输入您的手机号码" }, { "1380000000", "x", "手机号码格式有误" },
				{ "23800000001", "x", "手机号码格式有误" }, { "13800000001", "", "请输入验证码" },
				{ "13800000001", "wrong", "密码错误" }, { "13800000009", "abc123", "该手机号码未注册" } };
		for (String[] c : cases) {
			type(a, R.id.login_tel, c[0]);
			type(a, R.id.login_pass, c[1]);
			click(a, R.id.login_btn);
			waitToast(c[2]);
		}
		// The phone field still holds the last row's number; offline, the network toast must come
		// instead of a server answer.
		offline();
		type(a, R.id.login_pass, "abc123");
		click(a, R.id.login_btn);
		waitToast("网络未连接");
	}

	@Test
	public void loginScreenLinksSavedUserAndPushServiceOnce() {
		login_layout a = start(login_layout.class);
		assertEquals(Ts_server.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
		click(a, R.id.yk);
		assertEquals(Main_layout.class.getName(), next(a));
		a = start(login_layout.class);
		click(a, R.id.login_zc);
		assertEquals(zc_layout.class.getName(), next(a));
		a = start(login_layout.class);
		click(a, R.id.wjmm);
		assertEquals(find_pass.class.getName(), next(a));

		// a running push service is not started again; a saved user goes straight to the main screen
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		// setServices makes the activity manager report Ts_server as running on the next start.
		info.service = new ComponentName(a, Ts_server.class);
		ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(info));
		new lb_db(a).adduser("1001", "13800000001", "张三", "350100", "福州市");
		// Clears earlier starts, so the null check below covers only this start.
		shadowOf(a.getApplication()).clearStartedServices();
		a = start(login_layout.class);
		assertNull(shadowOf(a.getApplication()).getNextStartedService());
		assertEquals(Main_layout.class.getName(), next(a));
		assertTrue(a.isFinishing());
	}


	@Test
	public void registerWithPassword() {
		zc_layout a = start(zc_layout.class);
		type(a, R.id.zc_tel, "13800000002");
		click(a, R.id.zc_yzmbtn);
		TextView btn = (TextView) a.findViewById(R.id.zc_yzmbtn);
		// The first tap starts a countdown on the button; a tap during it must give the wait toast
		// instead of a second code.
		waitFor("countdown", () -> btn.getText().toString().endsWith("后重试"));
		click(a, R.id.zc_yzmbtn);
		waitToast("请稍后再试……");
		type(a, R.id.zc_yzm, server.codes.get("13800000002"));
		type(a, R.id.zc_pass, "pw1");
		type(a, R.id.zc_repass, "pw2");
		type(a, R.id.zc_name, "李四");
		click(a, R.id.zc_sub);
		waitToast("两次输入的密码不一致");
		type(a, R.id.zc_repass, "pw1");
		click(a, R.id.zc_sub);
		waitToast("注册成功");
		assertEquals(Main_layout.class.getName(), next(a));
		// The server keeps the hash of the password, not the password itself.
		assertEquals(md5("pw1"), server.users.get("13800000002").get("smm"));
		assertTrue(new lb_db(a).readuserid());
		assertEquals("李四", Session.USERNAME);
		// editing the phone ends the countdown
		type(a, R.id.zc_tel, "13800000003");
		waitFor("countdown reset", () -> "获取验证码".equals(btn.getText().toString()));
		// Key code 4 is the back key; on the register screen it leads to login.
		a.onKeyDown(4, null);
		assertEquals(login_layout.class.getName(), next(a));
	}

	@Test
	public void registerRefusals() {
		zc_layout a = start(zc_layout.class);
		// Each row is phone, code, password, repeat, name and expected toast; the last row's code
		// is one the server never sent.
		String[][] cases = { { "", "1", "p", "p", "n", "请输入您的手机号码" }, { "13800000002", "", "p", "p", "n", "请输入验证码" },
				{ "13800000002", "1", "", "p", "n", "请输入密码" }, { "13800000002", "1", "p", "", "n", "请输入确认密码" },
				{ "13800000002", "1", "p", "p", "", "请输入您的姓名" }, { "13800000002", "000000x", "p", "p", "n", "验证码错误" } };
		for (String[] c : cases) {
			type(a, R.id.zc_tel, c[0]);
			type(a, R.id.zc_yzm, c[1]);
			type(a, R.id.zc_pass, c[2]);
			type(a, R.id.zc_repass, c[3]);
			type(a, R.id.zc_name, c[4]);
			click(a, R.id.zc_sub);
			waitToast(c[5]);
		}
		// The fields still hold the last row, so with a known code and a seeded user the only
		// failure left is the phone being taken.
		addUser("13800000002", "x");
		server.codes.put("13800000002", "123456");
		type(a, R.id.zc_yzm, "123456");
		click(a, R.id.zc_sub);
		waitToast("该手机号码已注册");
	}

	@Test
	public void registerByCodeOnly() {
		zc_layout2 a = start(zc_layout2.class);
		type(a, R.id.zc_tel, "13800000004");
		click(a, R.id.zc_yzmbtn);
		waitFor("code", () -> server.codes.containsKey("13800000004"));
		type(a, R.id.zc_tel, "13800000004");
		type(a, R.id.zc_name, "王五");
		click(a, R.id.zc_sub);
		waitToast("请输入验证码");
		type(a, R.id.zc_yzm, server.codes.get("13800000004"));
		click(a, R.id.zc_sub);
		waitToast("注册成功");
		assertEquals(Main_layout.class.getName(), next(a));
		assertEquals("王五", server.users.get("13800000004").get("姓名"));
		// This screen registers without a password, so no smm is stored.
		assertFalse(server.users.get("13800000004").containsKey("smm"));
	}

	@Test
	public void resetForgottenPassword() {
		addUser("13800000005", "old");
		find_pass a = start(find_pass.class);
		type(a, R.id.zc_tel, "13800000005");
		click(a, R.id.zc_yzmbtn);
		waitFor("code", () -> server.codes.containsKey("13800000005"));
		type(a, R.id.zc_tel, "13800000005");
		type(a, R.id.zc_pass, "new1");
		type(a, R.id.zc_repass, "new1");
		type(a, R.id.zc_yzm, "999999x");
		click(a, R.id.sub);
		waitToast("验证码错误");
		type(a, R.id.zc_yzm, server.codes.get("13800000005"));
		click(a, R.id.sub);
		waitToast("密码重置成功，请重新登陆");
		assertTrue(a.isFinishing());
		assertEquals(md5("new1"), server.users.get("13800000005").get("smm"));
	}

	@Test
	public void changePassword() {
		// Password change works on the session user, so USERID is set to the seeded id.
		Session.USERID = addUser("13800000006", "old");
		re_pass a = start(re_pass.class);
		type(a, R.id.opass, "bad");
		type(a, R.id.npass, "new2");
		type(a, R.id.repass, "new3");
		click(a, R.id.sub);
		waitToast("两次输入的密码不一致");
		type(a, R.id.repass, "new2");
		click(a, R.id.sub);
		// With both faults present the mismatch toast came first, so that check runs before the
		// old password is judged.
		waitToast("旧密码错误");
		type(a, R.id.opass, "old");
		click(a, R.id.sub);
		waitToast("密码修改成功");
		assertTrue(a.isFinishing());
		assertEquals(md5("new2"), server.users.get("13800000006").get("smm"));
	}
}
