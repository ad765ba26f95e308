package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quatazo.db.lb_db;
import com.quatazo.session.Session;

import org.junit.Test;

public class AccountTest extends AppTest {
	@Test
	public void loginPostsPasswordSavesUserAndOpensMain() {
		String id = addUser("13800000001", "abc123");
		login_layout a = start(login_layout.class);
		type(a, R.id.login_tel, "13800000001");
		type(a, R.id.login_pass, "abc123");
		click(a, R.id.login_btn);
		waitToast("登录成功");
		assertEquals(Main_layout.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Session.USERID = "";
		assertEquals(true, new lb_db(a).readuserid());
		assertEquals(id, Session.USERID);
	}
}
