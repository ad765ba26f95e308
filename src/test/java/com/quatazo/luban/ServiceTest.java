/*
 * Runs the push service Ts_server against the test server. With a user stored in lb_db, the
 * service takes that user's queued messages and posts one notification for each. With the user
 * deleted, or once the service is destroyed, its thread ends and the queue is left alone.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quatazo.db.lb_db;
import com.quatazo.lbservice_k.Ts_server;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class ServiceTest extends AppTest {
	@Test
	public void pushShowsOneNotificationPerMessage() {
		Context c = RuntimeEnvironment.getApplication();
		new lb_db(c).adduser("1001", "13800000001", "张三", "350100", "福州市");
		server.queue("1001", "lb/O_qiatan.jsp?o=1", "洽谈", "师傅发来消息");
		server.queue("1001", "lb/kld_list.jsp?dev=a", "案例", "新案例");
		server.queue("1001", "lb/client_dd.jsp?dev=a", "订单", "订单更新");
		server.queue("1002", "lb/kld_list.jsp?dev=a", "别人", "不是你的");
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		Robolectric.buildService(Ts_server.class).create();
		try {
			waitFor("notifications", () -> shadowOf(nm).size() == 3);
		} finally {
			// run is static, so it is reset in finally even when the wait fails; this service is
			// never destroyed here.
			Ts_server.run = false;
		}
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Ids follow queue order from 1000: negotiation 1000, case 1001, order 1002.
		Notification qt = shadowOf(nm).getNotification(1000);
		assertEquals("洽谈", shadowOf(qt).getContentTitle());
		assertEquals("师傅发来消息", shadowOf(qt).getContentText());
		Intent i = shadowOf(qt.contentIntent).getSavedIntent();
		// A negotiation link opens web_layout_qt and the others open web_layout with the title as
		// tit; each relative url is joined to the server's base address.
		assertEquals(web_layout_qt.class.getName(), i.getComponent().getClassName());
		assertEquals("http://203.0.113.10:8080/lb/O_qiatan.jsp?o=1", i.getStringExtra("http"));
		i = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
		assertEquals(web_layout.class.getName(), i.getComponent().getClassName());
		assertEquals("http://203.0.113.10:8080/lb/kld_list.jsp?dev=a", i.getStringExtra("http"));
		assertEquals("案例", i.getStringExtra("tit"));
		i = shadowOf(shadowOf(nm).getNotification(1002).contentIntent).getSavedIntent();
		assertEquals("http://203.0.113.10:8080/lb/client_dd.jsp?dev=a", i.getStringExtra("http"));
		assertEquals("订单", i.getStringExtra("tit"));
		assertEquals(3, all.size());
		// Only the other user's message is left, as the service took 1001's alone.
		assertEquals(1, server.queued.size());
	}

	@Test
	public void pushStopsWithTheServiceAndAfterLogout() throws Exception {
		lb_db db = new lb_db(RuntimeEnvironment.getApplication());
		db.adduser("1001", "13800000001", "张三", "350100", "福州市");
		// With the user deleted again, the service has no uid to ask for, so the message must stay
		// queued.
		db.del();
		server.queue("1001", "lb/kld_list.jsp?dev=a", "案例", "新案例");
		ServiceController<Ts_server> sc = Robolectric.buildService(Ts_server.class).create();
		sc.destroy();
		sc.get().ts_thread.join(5000);
		assertFalse(sc.get().ts_thread.isAlive());
		assertEquals(1, server.queued.size());
	}
}
