/*
 * Exercises the main tab screen, its home and personal web pages, the photo upload and the about
 * screen against the per-test server. A guest is shown a login dialog on tabs 3 to 5. The pages'
 * JavaScript calls are made through js, and link handling goes through each page's WebViewClient.
 * startMain sets the session user and phone, then waits until Session.SJSON holds a version reply.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatazo.db.lb_db;
import com.quatazo.page.page_index;
import com.quatazo.session.Session;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;


public class MainTest extends AppTest {
	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.top_tit_txt)).getText().toString();
	}

	/** The page that the tab area shows. */
	private static View page(Activity a) {
		// The first child of menu_main_l is the view that set_page placed there.
		return ((ViewGroup) a.findViewById(R.id.menu_main_l)).getChildAt(0);
	}

	private static Main_layout startMain(String userId) {
		Session.USERID = userId;
		Session.USERTEL = "13800000001";
		Main_layout a = start(Main_layout.class);
		waitFor("version check", () -> Session.SJSON != null);
		return a;
	}

	@Test
	public void tabsAndGuestAskedToLogIn() {
		Main_layout a = startMain("");
		assertEquals("首页", title(a));
		assertEquals(R.id.w1, page(a).findViewById(R.id.w1).getId());
		click(a, R.id.menu_btn_2);
		assertEquals("找师傅", title(a));
		assertEquals("http://203.0.113.10:8080//lb/client_sf.jsp?dev=a", shadowOf((WebView) page(a)
				.findViewById(R.id.web)).getLastLoadedUrl());
		// For a guest, tabs 3 to 5 keep the previous title and show the login dialog, which dhk_r
		// dismisses.
		for (int tab : new int[] { R.id.menu_btn_3, R.id.menu_btn_4, R.id.menu_btn_5 }) {
			click(a, tab);
			assertEquals("找师傅", title(a));
			assertEquals("您还未登录，要登录吗？", dialog(a));
			click(a, R.id.dhk_r);
		}
		click(a, R.id.menu_btn_5);
		click(a, R.id.dhk_l);
		assertEquals(login_layout.class.getName(), next(a));
		a = startMain("1001");
		click(a, R.id.menu_btn_5);
		assertEquals("我的", title(a));
		// Key code 4 is back; on the main screen it asks before quitting.
		a.onKeyDown(4, null);
		assertEquals("确定要退出吗？", dialog(a));
	}

	@Test
	public void versionCheckOffersUpdateOnlyWhenNewer() {
		// SJSON is static and AppTest does not clear it, so it is nulled to make startMain wait
		// for this screen's own check.
		Session.SJSON = null;
		Main_layout a = startMain("");
		// With the starting server.version no dialog appears; raising it to 2 makes the next check
		// offer an update.
		assertNull(dialog(a));
		server.version = 2;
		Session.SJSON = null;
		Main_layout b = startMain("");
		waitFor("update offered", () -> dialog(b) != null);
		click(b, R.id.dhk_l);
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://update.example/djb/djb_yz.jsp", i.getDataString());
		offline();
		start(Main_layout.class);
		waitToast("网络未连接");
	}

	@Test
	public void homePageOpensPagesAndSendsGuestToLogin() throws Exception {
		Main_layout a = startMain("");
		WebView w1 = (WebView) a.findViewById(R.id.w1);
		assertEquals("http://203.0.113.10:8080//lb/client_index.jsp?dev=a", shadowOf(w1).getLastLoadedUrl());
		assertEquals("file:///android_asset/index.html",
				shadowOf((WebView) a.findViewById(R.id.w2)).getLastLoadedUrl());
		js(w1, "loadend");
		waitFor("page shown", () -> shown(w1));
		// The arguments are path, title and a flag; as a guest the call asks for login and starts
		// nothing.
		js(w1, "go_to", "lb/kld_list.jsp?dev=a", "案例", "1");
		waitFor("login asked", () -> dialog(a) != null);
		assertNull(next(a));
		Session.USERID = "1001";
		js(w1, "go_to", "lb/kld_list.jsp?dev=a", "案例", "1");
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(web_layout.class.getName(), i.getComponent().getClassName());
		// The path is joined to the server root, and id and dev are appended after the dev the
		// path already has, hence dev twice.
		assertEquals("http://203.0.113.10:8080/lb/kld_list.jsp?dev=a&id=1001&dev=a", i.getStringExtra("http"));
		assertEquals("案例", i.getStringExtra("tit"));
		js(w1, "go_to_nb", "http://example.org/a", "外", "0");
		i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(web_layout_nb.class.getName(), i.getComponent().getClassName());
		assertEquals("http://example.org/a", i.getStringExtra("http"));
		// A link on the server's host loads in the same WebView; another host opens through a VIEW
		// intent.
		shadowOf(w1).getWebViewClient().shouldOverrideUrlLoading(w1, "http://203.0.113.10:8080/lb/a.jsp");
		assertEquals("http://203.0.113.10:8080/lb/a.jsp", shadowOf(w1).getLastLoadedUrl());
		shadowOf(w1).getWebViewClient().shouldOverrideUrlLoading(w1, "http://example.org/b");
		assertEquals("http://example.org/b", shadowOf(a).getNextStartedActivity().getDataString());
		server.stop();
		// With the server stopped, building a new page_index must end in the toast checked below.
		new page_index(a);
		waitToast("\u52a0\u8f7d\u5931\u8d25\u2026\u2026");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void personalPageActions() throws Exception {
		Main_layout a = startMain("1001");
		click(a, R.id.menu_btn_5);
		WebView web = (WebView) page(a).findViewById(R.id.web);
		js(web, "getnt");
		// getnt answers by loading setnt with the session phone and user id.
		waitFor("setnt", () -> "javascript:setnt('13800000001','1001')".equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals("1001", js(web, "getid"));
		js(web, "gy");
		assertEquals(gywm.class.getName(), next(a));
		js(web, "to_repass");
		assertEquals(re_pass.class.getName(), next(a));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://203.0.113.10:8080/lb/a.jsp");
		assertEquals("http://203.0.113.10:8080/lb/a.jsp", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/b");
		assertEquals("http://example.org/b", shadowOf(a).getNextStartedActivity().getDataString());

		// the photo menu uploads the camera's picture, scaled to 600 px, as the user's; the page reads it again
		js(web, "opgc2");
		waitFor("photo menu", () -> shown(a.findViewById(R.id.gc2_layout)));
		ViewGroup menu = (ViewGroup) a.findViewById(R.id.gc2_main_layout);
		assertEquals("选择本地照片", ((TextView) menu.getChildAt(1).findViewById(R.id.menu_gc_item_txt)).getText());
		menu.getChildAt(0).performClick();
		Intent shot = shadowOf(a).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", shot.getAction());
		// Writes a 1200x800 picture where the camera intent asked, so onActivityResult scales it
		// by 600/1200 = 0.5 before uploading.
		photo(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 1200, 800);
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		waitFor("readface", () -> "javascript:loadface()".equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals("1001", server.uploads.get(0).get("id"));
		// The stored file must be 600x400, the halved size.
		assertSize(server.files.get("/lb/up/1.jpg"), 600, 400);

		// 退出 clears the saved user and opens login
		new lb_db(a).adduser("1001", "13800000001", "张三", "350100", "福州市");
		js(web, "zx");
		waitFor("logout asked", () -> dialog(a) != null);
		click(a, R.id.dhk_l);
		assertEquals(login_layout.class.getName(), next(a));
		assertFalse(new lb_db(a).readuserid());
		assertEquals("", Session.USERID);
	}

	@Test
	public void aboutShowsVersionAndChecksByHand() {
		gywm a = start(gywm.class);
		assertEquals("关于我们", title(a));
		// The version text ends with the installed version name.
		assertTrue(((TextView) a.findViewById(R.id.gywm_bbh)).getText().toString().endsWith("1.0"));
		click(a, R.id.gywm_gx);
		// With the starting server.version, a manual check must end in the toast checked here.
		waitToast("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c\u53f7");
		server.version = 5;
		// Clears the earlier toast before the second check.
		ShadowToast.reset();
		click(a, R.id.gywm_gx);
		waitFor("update offered", () -> dialog(a) != null);
		click(a, R.id.dhk_l);
		assertEquals("http://update.example/djb/djb_yz.jsp", shadowOf(a).getNextStartedActivity().getDataString());
		// After dhk_l the dialog is hidden again.
		assertFalse(shown(a.findViewById(R.id.gc3_layout)));
	}
}
