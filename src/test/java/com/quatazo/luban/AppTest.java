/*
 * Base for the Robolectric tests. Before each test it starts a new LubanServer on the
 * http.proxyPort port, clears the session user and phone, sets Ts_server.run and registers the
 * Media provider; after each test it stops the server. Helpers start activities with string
 * extras, type into and click views by id, and read the next started activity, the in-screen
 * dialog text and a page's JavaScript interface. They wait for background threads by idling the
 * main looper. Shadow and file helpers play the parts of the microphone, the camera and the media
 * store.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatazo.lbservice_k.Ts_server;
import com.quatazo.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import search.web.pub.EncodeString;
import server.LubanServer;

/** Shared by the tests: a fresh stub server on the proxy port, and the waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static LubanServer server;

	@Before
	public void freshServer() throws Exception {
		// A new server per test keeps users, codes and uploads from one test out of the next; the
		// static field lets helpers such as addUser reach it.
		server = new LubanServer(Integer.getInteger("http.proxyPort"), 1);
		server.start();
		Session.USERID = "";
		Session.USERTEL = "";
		Ts_server.run = true;
		// Registers Media under the media store's authority, so the app's media store calls reach
		// it.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static <T extends Activity> T start(Class<T> c, String... extras) {
		Intent intent = new Intent();
		// Extras come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Idles the main looper until c holds, for at most 10 s. */
	protected static void waitFor(String what, BooleanSupplier c) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs queued main-thread messages, which is how handler messages sent by
			// worker threads reach the UI while the test waits.
			shadowOf(Looper.getMainLooper()).idle();
			if (c.getAsBoolean()) {
				return;
			}
			// The failure message names what was awaited and the latest toast.
			assertTrue("waited for " + what + ", last toast " + ShadowToast.getTextOfLatestToast(),
					System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void waitToast(String text) {
		// Only the most recent toast counts, so a test calls ShadowToast.reset when the same text
		// must appear again.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String next(Activity a) {
		// getNextStartedActivity consumes the intent, so each call returns the next start or null.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** The text of the in-screen dialog (gc3_layout) while it is shown. */
	protected static String dialog(Activity a) {
		ViewGroup c = (ViewGroup) a.findViewById(R.id.dhk_c_l);
		// Null while gc3_layout is hidden; otherwise the text of the first child of dhk_c_l.
		return shown(a.findViewById(R.id.gc3_layout)) ? ((TextView) c.getChildAt(0)).getText().toString() : null;
	}

	protected static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app's info == null checks read as no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	protected static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Plays the page's part: calls its luban interface. */
	protected static Object js(WebView w, String name, Object... args) throws Exception {
		Object o = shadowOf(w).getJavascriptInterface("luban");
		for (Method m : o.getClass().getMethods()) {
			// Takes the first public method matching the name and argument count, so overloads
			// with the same count are not told apart.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The device's media store: scanning a file gives back its file address. */
	public static class Media extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			// Answers every call with a file Uri built from arg.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A busy microphone: prepare fails, so start throws, as on a device. */
	@Implements(MediaRecorder.class)
	public static class BusyMic extends ShadowMediaRecorder {
		static int released;

		@Implementation
		protected void prepare() {
			throw new IllegalStateException("busy");
		}

		@Implementation
		protected void start() {
			throw new IllegalStateException("not prepared");
		}

		@Implementation
		protected void release() {
			released++;
		}
	}

	/** Plays the camera's part: a picture of w x h pixels at path. */
	protected static void photo(String path, int w, int h) throws Exception {
		// Creates parent folders, so the path may lie in a folder that does not exist yet.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	protected static void assertSize(byte[] jpeg, int w, int h) {
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	protected static String addUser(String tel, String pass) {
		Map<String, String> u = new HashMap<String, String>();
		// The ID is "7" plus the phone's last four digits, so 13800000001 gives 70001.
		u.put("ID", "7" + tel.substring(7));
		u.put("姓名", "张三");
		u.put("smm", EncodeString.encodeString("md5of16", pass));
		server.users.put(tel, u);
		return u.get("ID");
	}
}
