/*
 * Checks the WebView screens. Each web_layout_qt variant loads the http extra and shows tit, and a
 * failed load or no network gives a toast. On the negotiation page, a photo and a voice clip taken
 * through the page's bridge calls are uploaded with the page's kid and gid and handed back to the
 * page through setzy. The test also checks link routing and Wc_Activity's scaled bitmap reading.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatazo.ui.Wc_Activity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class WebTest extends AppTest {
	private static final String QT = "http://203.0.113.10:8080/lb/O_qiatan.jsp?o=1&id=1001&dev=a";

	@Test
	public void webScreensShowThePageFromTheirExtras() {
		// Each of the three subclasses of web_layout_qt must load the extra unchanged, double
		// slash included.
		for (Class<? extends web_layout_qt> c : new Class[] { web_layout.class, web_layout_nb.class, web_layout_pic.class }) {
			web_layout_qt a = start(c, "http", "http://203.0.113.10:8080//lb/client_sf.jsp?dev=a", "tit", "找师傅", "top", "1");
			WebView web = (WebView) a.findViewById(R.id.web);
			assertEquals("http://203.0.113.10:8080//lb/client_sf.jsp?dev=a", shadowOf(web).getLastLoadedUrl());
			assertEquals("找师傅", ((TextView) a.findViewById(R.id.top_tit_txt)).getText());
			waitFor("page shown", () -> shown(web));
		}
		web_layout a = start(web_layout.class, "http", "http://203.0.113.10:8080/lb/none.jsp?x", "tit", "无", "top", "0");
		// top 0 hides the title bar.
		assertFalse(shown(a.findViewById(R.id.ty_tit_main_l)));
		// none.jsp is not served, so the load fails and the web view stays hidden.
		waitToast("加载失败……");
		assertFalse(shown(a.findViewById(R.id.web)));
		offline();
		start(web_layout.class, "http", QT, "tit", "洽谈", "top", "1");
		waitToast("网络未连接");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void negotiationUploadsPhotoAndVoiceBackToThePage() throws Exception {
		web_layout_qt a = start(web_layout_qt.class, "http", QT, "tit", "洽谈", "top", "1");
		WebView web = (WebView) a.findViewById(R.id.web);
		// setkgid sets the ids the upload must carry as kid and gid (k7, g9).
		js(web, "setkgid", "k7", "g9");
		js(web, "opgc2");
		waitFor("photo menu", () -> shown(a.findViewById(R.id.gc2_layout)));
		((ViewGroup) a.findViewById(R.id.gc2_main_layout)).getChildAt(0).performClick();
		Intent shot = shadowOf(a).getNextStartedActivity();
		String path = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// A 1500x1000 picture is written where the camera intent asked; it reaches the server at
		// 600x400, that is, scaled by 0.4.
		photo(path, 1500, 1000);
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		waitFor("setzy", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:setzy"));
		// The page gets the uploaded address with tag m for a picture; uploads are numbered by
		// file count, so this is file 1.
		assertEquals("javascript:setzy('http://203.0.113.10:8080/lb/up/1.jpg','m');", shadowOf(web).getLastLoadedUrl());
		assertEquals("k7", server.uploads.get(0).get("kid"));
		assertEquals("g9", server.uploads.get(0).get("gid"));
		assertSize(server.files.get("/lb/up/1.jpg"), 600, 400);

		js(web, "lystart");
		// The test writes the recording itself between lystart and lyend, at the path the app
		// uploads from; the voice upload carries tag s and is stored as file 2 with .ogg.
		try (FileOutputStream out = new FileOutputStream("/sdcard/luban/tmp_jy.ogg")) {
			out.write("voice".getBytes());
		}
		js(web, "lyend");
		waitFor("setzy voice", () -> shadowOf(web).getLastLoadedUrl().endsWith("'s');"));
		assertEquals("voice", new String(server.files.get("/lb/up/2.ogg")));
		assertEquals("s", server.uploads.get(1).get("tag"));

		// links on the page's host stay inside, others open the browser
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://203.0.113.10:8080/lb/a.jsp"));
		assertEquals("http://203.0.113.10:8080/lb/a.jsp", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/b");
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://example.org/b", out.getDataString());
		js(web, "go_to_pic", "lb/pic.jsp?p=1", "图");
		assertEquals(web_layout_pic.class.getName(), next(a));

		// a picture read back scaled: at scale 1 it stays usable, a missing file gives null
		Method m = Wc_Activity.class.getDeclaredMethod("getBitmapFromUrl", String.class, float.class);
		m.setAccessible(true);
		photo("/sdcard/luban/big.jpg", 1500, 1000);
		assertFalse(((Bitmap) m.invoke(a, "/sdcard/luban/big.jpg", 1f)).isRecycled());
		Bitmap small = (Bitmap) m.invoke(a, "/sdcard/luban/big.jpg", 0.4f);
		assertEquals("600x400", small.getWidth() + "x" + small.getHeight());
		assertNull(m.invoke(a, "/sdcard/luban/none.jpg", 1f));
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void voiceFailsWhenTheMicrophoneIsBusy() throws Exception {
		// released is static, so it is zeroed before this test counts releases.
		BusyMic.released = 0;
		web_layout_qt a = start(web_layout_qt.class, "http", QT, "tit", "洽谈", "top", "1");
		WebView web = (WebView) a.findViewById(R.id.web);
		js(web, "lystart");
		waitToast("录音失败");
		js(web, "lyend");
		// The recorder is released exactly once even though recording failed, and nothing is
		// uploaded.
		assertEquals(1, BusyMic.released);
		assertTrue(server.uploads.isEmpty());
	}
}
