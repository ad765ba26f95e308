/*
 * Wraps one WebView from the web layout that loads the URL given to the constructor and exposes a
 * webjs bridge named "luban". The context lives in a static field, so every instance's bridge,
 * handler toasts and link handling use the context of the most recently built page_w. Bridge calls
 * that touch the UI post numbered messages to page_w_hh, which then shows toasts, reveals the
 * WebView or calls into Main_layout. setnt and readface send calls back into the page through
 * javascript: URLs posted to the WebView.
 */
package com.quatazo.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatazo.luban.Main_layout;
import com.quatazo.luban.R;
import com.quatazo.luban.gywm;
import com.quatazo.luban.re_pass;
import com.quatazo.luban.web_layout;
import com.quatazo.luban.web_layout_nb;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity2;

import java.io.File;
import java.lang.ref.WeakReference;

public class page_w {
	/**
	 * Static, so a second constructor call replaces it for every existing instance.
	 */
	private static Context context;
	private LayoutInflater inflater;
	private View rootView;
	public WebView web;
	private page_w_hh handler;
	private String http;
	private String tmp_url;
	private File dirFile;
	private Uri uri;

	public page_w(Context context, String url) {
		this.http = url;
		page_w.context = context;
		inflater = LayoutInflater.from(page_w.context);
		rootView = Read_XML(R.layout.web);
		handler = new page_w_hh(this);
		web = (WebView) rootView.findViewById(R.id.web);
		web.setBackgroundColor(Color.WHITE);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.addJavascriptInterface(new webjs(), "luban");
		web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// This later call wins over the WHITE set above, so the background ends up transparent.
		web.setBackgroundColor(Color.TRANSPARENT);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages on the same host as the tab's page stay inside, others open the browser
				String host = Uri.parse(url).getHost();
				if (host != null && host.equalsIgnoreCase(Uri.parse(http).getHost())) {
					view.loadUrl(url);
				} else {
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		web.loadUrl(http);
		// Unlike page_index, this checks only connectivity, synchronously in the constructor. When
		// a network is available no message is sent.
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			handler.sendMessage(handler.obtainMessage(1, "\u7f51\u7edc\u672a\u8fde\u63a5"));
		}
	}

	public void setnt() {
		// Posting runs the load on the WebView's thread, because setnt can be reached from the
		// bridge method getnt. For example, a USERTEL of 123 and a USERID of 7 produce
		// javascript:setnt('123','7').
		web.post(new Runnable() {
			public void run() {
				web.loadUrl("javascript:setnt('" + Session.USERTEL + "','"
						+ Session.USERID + "')");
			}
		});
	}

	public void readface() {
		web.post(new Runnable() {
			public void run() {
				web.loadUrl("javascript:loadface()");
			}
		});
	}

	public View get_v() {
		rootView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return rootView;
	}

	private View Read_XML(int ID) {
		View v = inflater.inflate(ID, null);
		return v;
	}

	private static class page_w_hh extends Handler {
		private final WeakReference<page_w> pageRef;

		public page_w_hh(page_w page) {
			pageRef = new WeakReference<page_w>(page);
		}

		public void handleMessage(Message msg) {
			page_w page = pageRef.get();
			if (page != null) {
				int tag = msg.what;
				String txt = (String) msg.obj;
				// Every tag this class sends (1, 2, 29, 88) passes this check, so each of them
				// calls Closs_Wint.
				if (tag != 18)
					((Wc_Activity2) page.context).Closs_Wint();
				if (tag == 1) {
					// Uses the static context, which here is the same object as page.context.
					Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
				} else if (tag == 2) {
					page.web.setVisibility(View.VISIBLE);
				} else if (tag == 28) {
					Toast t = Toast.makeText(page.context, "\u52a0\u8f7d\u5931\u8d25\u2026\u2026",
							Toast.LENGTH_SHORT);
					t.show();
				} else if (tag == 29) {
					((Main_layout) page.context).Open_gc2();

				} else if (tag == 88) {
					// Builds the centered prompt for message 88, which zx sends. The dialog then
					// opens through Main_layout with its tag set to "zx".
					TextView tv = new TextView(page.context);
					tv.setText("\u786e\u5b9a\u8981\u9000\u51fa\u7cfb\u7edf\u5417\uff1f");
					tv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(16);
					((Main_layout) page.context).Open_dhk(tv, "\u786e\u5b9a", "\u53d6\u6d88");
					((Main_layout) page.context).tag = "zx";
				}
			}
		}
	}

	private final class webjs {
		@JavascriptInterface
		public void alert(String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void loadend() {
			handler.sendMessage(handler.obtainMessage(2));
		}

		@JavascriptInterface
		public void opgc2() {
			handler.sendMessage(handler.obtainMessage(29));
		}

		@JavascriptInterface
		public String getid() {
			return Session.USERID;
		}

		@JavascriptInterface
		public void getnt() {
			setnt();
		}

		@JavascriptInterface
		public void gy() {
			Intent intent = new Intent();
			intent.setClass(context, gywm.class);
			context.startActivity(intent);
		}

		@JavascriptInterface
		public void to_repass() {
			Intent intent = new Intent();
			intent.setClass(context, re_pass.class);
			context.startActivity(intent);
		}

		@JavascriptInterface
		public void go_to(String url, String tit, String top) {
			Intent intent = new Intent();
			intent.putExtra("http", "http://203.0.113.10:8080/" + url
					+ "&id=" + Session.USERID + "&dev=a");
			intent.putExtra("tit", tit);
			intent.putExtra("top", top);
			intent.setClass(context, web_layout.class);
			((Activity) context).startActivityForResult(intent, 1000);
		}

		@JavascriptInterface
		public void go_to_nb(String url, String tit, String top) {
			Intent intent = new Intent();
			intent.putExtra("http", url);
			intent.putExtra("tit", tit);
			intent.putExtra("top", top);
			intent.setClass(context, web_layout_nb.class);
			((Activity) context).startActivityForResult(intent, 1000);

		}

		@JavascriptInterface
		public void zx() {
			// Confirmation goes through message 88, which builds the exit dialog on the handler's
			// thread.
			handler.sendMessage(handler.obtainMessage(88));
		}
	}
}
