/*
 * Hosts a web page in a WebView and lets it, through a JavaScript bridge named luban, take or pick
 * a photo or record audio and upload the file to the server. The page starts a capture with opgc2
 * or lystart, which set the shared tag and tmp_url fields. The camera, the picker and the recorder
 * all write to tmp_url, and sub_up uploads that file together with tag, gid and kid. Worker
 * threads report back by posting numbered messages to web_layout_qt_hh, which runs on the main
 * thread. After a successful upload the handler calls the page's setzy function with the returned
 * file address and the tag.
 */
package com.quatazo.luban;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.utils.Log;
import com.quatazo.bean.Json_bean;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity;
import com.quatazo.web.Url_jc;
import com.quatazo.web.WebTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class web_layout_qt extends Wc_Activity {
	private Json_bean json;
	private web_layout_qt_hh webHandler;
	private WebView web;
	/**
	 * tag and tmp_url are set by the bridge before each capture: "m" and the photo path in opgc2,
	 * "s" and the audio path in lystart. gid and kid come only from setkgid and stay null until
	 * the page calls it.
	 */
	private String http, url, gid, kid, title, tmp_url, tag;
	private int pich, pictureWidth;
	
	private File dirFile;
	/**
	 * Camera output target, built from tmp_url in opgc2 and passed as EXTRA_OUTPUT by case 1 of
	 * clickListener.
	 */
	private Uri uri;
	protected MediaRecorder mRecorder;
	
	@Override
	protected void init_gb() {
		String tit = (String) this.getIntent().getSerializableExtra("tit");
		
		http = (String) this.getIntent().getSerializableExtra("http");
		
		Log.e(http);
		String top=(String) this.getIntent().getSerializableExtra("top");
		// Only the exact string "0" hides the top bar; a missing extra leaves it shown.
		if ("0".equals(top)) {
			Hidden_top();
		}
		Set_tit_txt(tit);
		Set_Main_info(R.layout.web);
		
		// Created before the bridge is added or any thread starts, so every later post has a
		// handler to reach.
		webHandler = new web_layout_qt_hh(this);
		web = (WebView) findViewById(R.id.web);

		web.setBackgroundColor(Color.WHITE);
		web.getSettings().setSupportZoom(true);
		web.getSettings().setJavaScriptEnabled(true);
		// Methods of webjs are called on a WebView background thread, not the main thread, so they
		// hand UI work to webHandler.
		web.addJavascriptInterface(new webjs(), "luban");
		web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		web.setBackgroundColor(Color.TRANSPARENT);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isPageHost(url)) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Log.e("e", e.toString());
					}
				}
				return true;
			}
		});
		// Stays hidden until web_th confirms the page answers with 200
		web.setVisibility(View.INVISIBLE);
		ConnectivityManager cManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// Without a network the page is never loaded, only a message is shown, and the view stays
		// invisible.
		if (info != null && info.isAvailable()) {
			// This wait dialog closes when the page calls loadend (message 2) or when web_th
			// reports a non-200 status (message 28). Message 18 does not close it.
			Open_Wint();
			web.loadUrl(http);
			new web_th().start();
		} else {
			webHandler
					.sendMessage(webHandler.obtainMessage(1, "网络未连接"));
		}
		Create_btn();
	}
	
	protected View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Ids 1 and 2 are the ones assigned in Create_btn. Case 1 launches the camera with
			// request code 2, writing into uri.
			case (1):
				Intent intent=null;
				dirFile = new File("/sdcard/luban/");
				if (!dirFile.exists())
					dirFile.mkdir();
				intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, 2);
				Closs_gc2();
				break;
			case (2):
				// Opens the system picker for any openable content, with request code 3.
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, 3);
				Closs_gc2();
				break;
			}
		}
	};
	
	protected void Create_btn() {
		View view2 = Read_XML(R.layout.menu_gc_layout);
		view2.setId(1);
		((TextView)view2.findViewById(R.id.menu_gc_item_txt)).setText("拍照");
		view2.setOnClickListener(clickListener);
		Add_btn(view2);
		view2 = Read_XML(R.layout.menu_gc_layout);
		view2.setId(2);
		((TextView)view2.findViewById(R.id.menu_gc_item_txt)).setText("选择本地照片");
		view2.setOnClickListener(clickListener);
		Add_btn(view2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 2 and 3 come from clickListener. Any result other than RESULT_OK is ignored.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			web.reload();
		}else if (requestCode == 2&& resultCode == Activity.RESULT_OK) {
			
			// The camera wrote its picture to tmp_url through EXTRA_OUTPUT, so it is read back
			// from there.
			Bitmap bitmap = BitmapFactory.decodeFile(tmp_url);
			picys(bitmap);
		}else if (requestCode == 3
				&& (resultCode == Activity.RESULT_OK)) {
			try {
				Uri originalUri = data.getData();
				ContentResolver resolver = getContentResolver();
				Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
				// The picked image is first saved full size to tmp_url; picys then overwrites that
				// file with the scaled copy.
				saveScalePhoto(bm,tmp_url);
				picys(bm);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("图片选择出错", e.toString());
				
			}
		}
	}

	// Scales the picture down to at most 600px wide, saves it to tmp_url and uploads it
	private void picys(Bitmap b){
		float bl = 1.0f;
		int w=b.getWidth();
		int h=b.getHeight();
		// Both axes use the same factor, so the aspect ratio is kept. With w = 1500, bl = 0.4 and
		// the copy is 600 wide; with w of 600 or less, bl stays 1.0.
		if (w>600)bl = (float) (600.0 / w);
		Matrix matrix = new Matrix();
		matrix.postScale(bl, bl);
		Bitmap Icon = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
		saveScalePhoto(Icon,tmp_url);
		// Bitmap.createBitmap may return the source itself when nothing changes. The isRecycled
		// checks keep the same object from being recycled twice. b must not be used by the caller
		// after this.
		if (b != null && !b.isRecycled()) {
			b.recycle();
		}
		if (Icon != null && !Icon.isRecycled()) {
			Icon.recycle();
		}
		// Closed again by whichever result message sub_up posts.
		Open_Wint();
		new sub_up().start();
	}
	
	@Override
	protected void black() {
		web.loadUrl("");
		super.black();
	}

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}
	
	// Pages on the same host as the starting page stay inside this view
	private boolean isPageHost(String url) {
		// A null url or start page counts as a different host, so the link is handed to the
		// system.
		if (url == null || http == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		// Only the hosts are compared, ignoring case; scheme, port and path may differ.
		return host != null && host.equalsIgnoreCase(Uri.parse(http).getHost());
	}
	
	/**
	 * Escapes text for a single-quoted JavaScript string. Backslashes are doubled first, so the
	 * ones added for quotes are not doubled again: a'b becomes a\'b. A null input stays null and
	 * is concatenated as the word null.
	 */
	private static String jsEscape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	private class sub_up extends Thread {
		@Override
		public void run() {
			ConnectivityManager cManager = (ConnectivityManager) web_layout_qt.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("gid", web_layout_qt.this.gid);
				params.put("kid", web_layout_qt.this.kid);
				params.put("tag", web_layout_qt.this.tag);
				params.put("fsf", "k");
				params.put("dev", "a");
				WebTool wt = new WebTool();
				try {
					File f1 = new File(tmp_url);
					String re = wt
							.inputStream2String(wt
									.doPostUploadFile2(
											"http://203.0.113.10:8080/lb/inf_upqtpic_file.jsp",
											"file", f1, params, null, null,
											null));
					// Kept in a field because the handler reads mainimg from it when message 200
					// arrives.
					json = new Json_bean(re);
					// The server signals success with r equal to "0"; any other r value is shown
					// to the user as it is.
					if ("0".equals(json.getString("r"))) {
						webHandler.sendMessage(webHandler.obtainMessage(200));
					} else {
						webHandler.sendMessage(webHandler.obtainMessage(1, json
								.getString("r")));
					}
				} catch (Exception e) {
					Log.e("e", e.toString());
					webHandler
							.sendMessage(webHandler.obtainMessage(1, "读取信息失败，请检查网络"));
				}
			} else {
				webHandler.sendMessage(webHandler.obtainMessage(1, "网络未连接"));
			}
		}
	}
	
	private final class webjs {
		@JavascriptInterface
		public void alert(String toast) {
			Toast.makeText(web_layout_qt.this, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void opgc2() {
			tag="m";
			// The camera result and picys both use this path, so each new photo overwrites the
			// last.
			tmp_url = "/sdcard/luban/tmp.jpg";
			File f1 = new File(tmp_url);
			uri = Uri.fromFile(f1);
			webHandler.sendMessage(webHandler.obtainMessage(3));
		}
		
		@JavascriptInterface
		public void loadend() {
			// Sent by the page when it has finished loading; it closes the wait dialog opened in
			// init_gb.
			webHandler.sendMessage(webHandler.obtainMessage(2));
		}

		@JavascriptInterface
		public void setkgid(String kid,String gid) {
			web_layout_qt.this.kid=kid;
			web_layout_qt.this.gid=gid;
		}

		@JavascriptInterface
		public void lystart() {
			tag="s";
			tmp_url = "/sdcard/luban/tmp_jy.ogg";
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mRecorder.setOutputFile(tmp_url);
			try {
				mRecorder.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("录音错误", e.toString());
				webHandler.sendMessage(webHandler.obtainMessage(1, "录音失败"));
				mRecorder.release();
				mRecorder = null;
				return;
			}
			mRecorder.start();
		}
		
		@JavascriptInterface
		public void lyend() {
			if (mRecorder == null) {
				return;
			}
			mRecorder.setOnErrorListener(null);
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			Log.e("保存好了",tmp_url);
			// Message 4 shows the wait dialog for the upload that follows.
			webHandler.sendMessage(webHandler.obtainMessage(4));
			new sub_up().start();
		}
		
		@JavascriptInterface
		public void go_to(String url, String tit,String top) {
			// The path is appended to the server base and followed by the user id and device
			// parameters joined with &, so the path must already carry its own query part. top is
			// passed on as the new screen's top extra.
			Intent intent = new Intent();
			intent.putExtra("http", "http://203.0.113.10:8080/"
					+ url + "&id=" + Session.USERID + "&dev=a");
			intent.putExtra("tit", tit);
			intent.putExtra("top", top);
			intent.setClass(web_layout_qt.this, web_layout.class);
			web_layout_qt.this.startActivity(intent);
		}
		
		@JavascriptInterface
		public void go_to_pic(String url, String tit) {
			Intent intent = new Intent();
			intent.putExtra("http", "http://203.0.113.10:8080/"
					+ url + "&id=" + Session.USERID + "&dev=a");
			intent.putExtra("tit", tit);
			intent.setClass(web_layout_qt.this, web_layout_pic.class);
			web_layout_qt.this.startActivity(intent);
		}

	}

	protected class web_th extends Thread {
		@Override
		public void run() {
			// Runs off the main thread because it makes its own network request for the page's
			// status code.
			if (Url_jc.getStatusCode(http) == 200) {
				webHandler.sendMessage(webHandler.obtainMessage(18));
			} else {
				webHandler.sendMessage(webHandler.obtainMessage(28));
			}
		}
	}

	/**
	 * Static with a weak reference, so pending messages don't keep the activity alive; a message
	 * that arrives after the activity is gone is dropped.
	 */
	private static class web_layout_qt_hh extends Handler {
		private final WeakReference<web_layout_qt> activityRef;

		public web_layout_qt_hh(web_layout_qt activity) {
			activityRef = new WeakReference<web_layout_qt>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			web_layout_qt activity = activityRef.get();
			if (activity != null) {
				int tag = msg.what;
				String txt = (String) msg.obj;
				// Every message except 18 closes the wait dialog first, so message 4 closes and
				// then reopens it.
				if (tag != 18)
					activity.Closs_Wint();
				if (tag == 1) {
					Toast.makeText(activity, txt, Toast.LENGTH_SHORT)
							.show();
				} else if (tag == 2) {
					activity.Closs_Wint();
				} else if (tag == 3) {
					activity.Open_gc2();
				} else if (tag == 4) {
					activity.Open_Wint();
				} else if (tag == 18) {
					activity.web.setVisibility(View.VISIBLE);
				} else if (tag == 28) {
					Toast.makeText(activity, "加载失败……", Toast.LENGTH_SHORT)
							.show();
				} else if (tag == 200) {
					// Hands the uploaded file's address back to the page
					String url=activity.json.getString("mainimg");
					activity.web.loadUrl("javascript:setzy('" + jsEscape(url)+ "','" + jsEscape(activity.tag) + "');");
				}
			}
		}
	}
}
