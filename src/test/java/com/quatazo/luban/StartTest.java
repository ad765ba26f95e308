/*
 * Follows the app's first run from the package's launch intent. The splash WebView must load the
 * bundled DH.html, and its toindex call must finish it and start login_layout. The login screen's
 * visible texts and hints are then printed.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher's activity, the splash page's part played, and where the app stands. */
public class StartTest extends AppTest {
	@Test
	public void splashOpensLogin() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quatazo.luban");
		// The launcher class comes from the manifest's launch intent, so the test follows whatever
		// activity is declared there.
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		WebView web = find(splash.getWindow().getDecorView(), WebView.class);
		assertEquals("file:///android_asset/DH.html", shadowOf(web).getLastLoadedUrl());
		js(web, "toindex");
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity now = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		assertEquals(login_layout.class, now.getClass());
		System.out.println("App: " + now.getClass().getSimpleName() + ", title " + now.getTitle());
		print(now.getWindow().getDecorView());
	}

	/**
	 * Depth-first, root included: gives the first view of type c, or null when none exists.
	 */
	private static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Prints the texts and the hints of the fields that the screen shows. */
	private static void print(View v) {
		// A view that is invisible or gone hides its whole subtree from the printout.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			// EditText is tested first because it is a TextView too; a field prints as [text] then
			// its hint.
			System.out.println("  [" + ((EditText) v).getText() + "] " + ((EditText) v).getHint());
		} else if (v instanceof TextView) {
			System.out.println("  " + ((TextView) v).getText());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i));
		}
	}
}
