/*
 * Builds a view from index_layout with two WebViews: w2 shows a bundled asset page at once, while
 * w1 loads a remote page while hidden. w1 becomes visible only when that page calls the loadend
 * bridge method. Each loadurl call also starts a web_th thread that checks connectivity and the
 * URL's HTTP status. It posts the result as numbered messages to page_index_hh, which shows
 * toasts, reveals w1 or calls tologin. The context must work as a Wc_Activity2 for the handler and
 * as an Activity or Main_layout for the bridge casts.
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
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.socialize.utils.Log;
import com.quatazo.luban.Main_layout;
import com.quatazo.luban.R;
import com.quatazo.luban.web_layout;
import com.quatazo.luban.web_layout_nb;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity2;
import com.quatazo.web.Url_jc;

import java.lang.ref.WeakReference;

public class page_index {
	private Context context;
	private LayoutInflater inflater;
	private View rootView;
	public WebView w1, w2;
	private page_index_hh webHandler;
	private String http;

	public page_index(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.rootView = Read_XML(R.layout.index_layout);
		// The handler must exist before loadurl runs at the end of the constructor, because the
		// thread it starts posts to it.
		webHandler = new page_index_hh(page_index.this);
		w1 = (WebView) rootView.findViewById(R.id.w1);
		w2 = (WebView) rootView.findViewById(R.id.w2);
		
		w1.setBackgroundColor(Color.WHITE);
		w1.getSettings().setJavaScriptEnabled(true);
		w1.addJavascriptInterface(new webjs(), "luban");
		w1.getSettings().setPluginState(WebSettings.PluginState.ON);
		w1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		w1.setWebChromeClient(new WebChromeClient());
		w1.getSettings().setAppCacheEnabled(true);
		w1.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Always returns true, so WebView never follows a link itself. A link with no host, such
		// as a mailto: URI, goes to the ACTION_VIEW branch. If no activity can open it, the
		// exception is only logged.
		w1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages on the same host as the home page stay inside, others open the browser
				String host = Uri.parse(url).getHost();
				// Reads http at click time, so after a later loadurl the comparison uses the new
				// page's host.
				if (host != null && host.equalsIgnoreCase(Uri.parse(http).getHost())) {
					view.loadUrl(url);
				} else {
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Log.e("e", e.toString());
					}
				}
				return true;
			}
		});
		w1.setVisibility(View.INVISIBLE);

		
		w2.getSettings().setJavaScriptEnabled(true);
		w2.addJavascriptInterface(new webjs(), "luban");
		w2.getSettings().setPluginState(WebSettings.PluginState.ON);
		w2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);	
		w2.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		w2.loadUrl("file:///android_asset/index.html");
		
		loadurl("http://203.0.113.10:8080//lb/client_index.jsp?dev=a");
	}

	public void loadurl(String url) {
		w1.loadUrl(""); 
		http = url;
		// Stays hidden until the page calls loadend, which posts message 2.
		w1.setVisibility(View.INVISIBLE);
		w1.loadUrl(http);
		// A new thread is started on every call, so the connectivity and status check does not
		// block the caller.
		new web_th().start();
	}

	public View get_v() {
		rootView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return rootView;
	}

	private View Read_XML(int ID) {
		// Inflated with no parent, so the layout params are set later in get_v.
		View v = inflater.inflate(ID, null);
		return v;
	}

	private static class page_index_hh extends Handler {
		private final WeakReference<page_index> pageRef;

		public page_index_hh(page_index page) {
			pageRef = new WeakReference<page_index>(page);
		}

		public void handleMessage(Message msg) {
			page_index page = pageRef.get();
			if (page != null) {
				int tag = msg.what;
				String txt = (String) msg.obj;
				// Tag 18 is sent when the status is 200. It matches no branch below, so it skips
				// Closs_Wint and does nothing.
				if (tag != 18)
					((Wc_Activity2) page.context).Closs_Wint();
				if (tag == 1) {
					Toast.makeText(page.context, txt, Toast.LENGTH_SHORT)
							.show();
				} else if (tag == 2) { 
					page.w1.setVisibility(View.VISIBLE);
				} else if (tag == 3) {
					((Main_layout)page.context).tologin();
				} else if (tag == 28){
					Toast t=Toast.makeText(page.context, "\u52a0\u8f7d\u5931\u8d25\u2026\u2026", Toast.LENGTH_SHORT);
					t.show();
				}
			}
		}
	}

	protected class web_th extends Thread {
		public void run() {
			ConnectivityManager cManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			// With no active network the check stops there and sends 1 with a text. Otherwise any
			// status other than 200, redirects included, sends 28.
			if (info == null || !info.isAvailable()) {
				webHandler.sendMessage(webHandler.obtainMessage(1,
						"\u7f51\u7edc\u672a\u8fde\u63a5"));
			} else {
				int statCode = Url_jc.getStatusCode(http);
				if (statCode == 200) {
					Log.e(http);
					webHandler.sendMessage(webHandler.obtainMessage(18));
				} else
					webHandler.sendMessage(webHandler.obtainMessage(28));
			}
		}

	}

	/**
	 * Exposed to page JavaScript as "luban". Methods that change views post to webHandler instead
	 * of touching them directly.
	 */
	private final class webjs {
		@JavascriptInterface
		public void end(){
			
		}
		@JavascriptInterface
		public void loadend() {
			webHandler.sendMessage(webHandler.obtainMessage(2));
		}
		
		@JavascriptInterface
		public void alert(String message) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void go_to(String url, String tit, String top) {
			// When Session.USERID is empty and the url contains kld_list.jsp, message 3 calls
			// tologin and no page opens.
			if(url.indexOf("kld_list.jsp")>=0&&"".equals(Session.USERID)){
				webHandler.sendMessage(webHandler.obtainMessage(3));
				return;	
			}
			Intent intent=new Intent();
			// The extra parameters are joined with '&', so the url from the page must already
			// carry its own query string. The result comes back under request code 1000.
			intent.putExtra("http", "http://203.0.113.10:8080/"+url+"&id="+Session.USERID+"&dev=a");
			intent.putExtra("tit", tit);
			intent.putExtra("top", top);
			intent.setClass(context, web_layout.class);
			((Activity)context).startActivityForResult(intent, 1000);
		}
		@JavascriptInterface
		public void go_to_nb(String url, String tit, String top) {
			// The url is passed unchanged. The request code is 201, and the context must be a
			// Main_layout.
			Intent intent=new Intent();
			intent.putExtra("http", url);
			intent.putExtra("tit", tit);
			intent.putExtra("top", top);
			intent.setClass(context, web_layout_nb.class);
			((Main_layout)context).startActivityForResult(intent, 201);
		}
	}
}
