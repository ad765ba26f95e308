/*
 * Shows the local page DH.html in a full-window WebView with JavaScript on and exposes a webjs
 * object to its scripts under the name "luban". The page can raise a toast through alert, report
 * loading through load, which logs the view height and posts a message to web_layout_hh, or move
 * on through toindex, which opens login_layout and finishes this screen.
 */
package com.quatazo.luban;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class logo_w extends Activity {
	private WebView web;
	private web_layout_hh wh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content view is added; asking for a window feature after that
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		init_gb();
	}

	private void init_gb() {
		wh = new web_layout_hh(this);
		web = new WebView(this);
		web.setBackgroundColor(Color.WHITE);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setJavaScriptEnabled(true);
		// Page scripts call these methods on a WebView background thread, not the main thread.
		web.addJavascriptInterface(new webjs(), "luban");
		web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不缓存
		// Replaces the white set above; the later call wins.
		web.setBackgroundColor(Color.TRANSPARENT);
		web.setWebViewClient(new WebViewClient() {

			// Every link is loaded inside this same WebView instead of handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		web.loadUrl("file:///android_asset/DH.html");
		addContentView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

	}

	private static class web_layout_hh extends Handler {

		private final WeakReference<logo_w> activityRef;

		public web_layout_hh(logo_w activity) {
			activityRef = new WeakReference<logo_w>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			logo_w activity = activityRef.get();
			if (activity != null) {
				int tag = msg.what;
				String txt = (String) msg.obj;
				Log.e("h2", activity.web.getHeight() + "");

			}
		}
	}

	private final class webjs {

		@JavascriptInterface
		public void alert(String s) {
			Toast.makeText(logo_w.this, s, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void load() {
			Log.e("h", web.getHeight() + "");

			// Hands off to the handler so the height is read again on the main thread.
			wh.sendMessage(wh.obtainMessage(1));
		}

		@JavascriptInterface
		public void toindex() {
			Intent intent = new Intent();
			intent.setClass(logo_w.this, login_layout.class);
			logo_w.this.startActivity(intent);
			logo_w.this.finish();

		}
	}
}
