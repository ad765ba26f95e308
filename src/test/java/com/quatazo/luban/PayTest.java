/*
 * Drives the pay callback screen through an unpaid then a paid answer, checking the toast, that
 * Session.JE_WX and JID are cleared, and that each callback screen finishes at once.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatazo.luban.wxapi.WXEntryActivity;
import com.quatazo.luban.wxapi.WXPayEntryActivity;
import com.quatazo.session.Session;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PayTest extends AppTest {
	@Test
	public void payResultUnpaidThenPaid() {
		Session.JE_WX = "100";
		Session.JID = "D1";
		WXPayEntryActivity a = start(WXPayEntryActivity.class);
		waitToast("支付失败");
		assertTrue(a.isFinishing());
		assertNull(Session.JE_WX);
		assertNull(Session.JID);
		// Only the next handled intent answers paid (errCode 0); the flag resets after one use.
		WXAPIFactory.setNextPaid();
		a = start(WXPayEntryActivity.class);
		waitToast("支付成功");
		assertTrue(a.isFinishing());
	}

	@Test
	public void shareCallbackCloses() {
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).create().get().isFinishing());
	}
}
