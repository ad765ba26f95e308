/*
 * Login screen that runs a one-time microphone test recording, starts the Ts_server service when
 * ActivityManager does not list it, and jumps straight to Main_layout when lb_db.readuserid()
 * reports a stored user. Otherwise the phone field is prefilled from lb_db and the login button
 * validates the input, shows the wait indicator and runs sub_th off the main thread. sub_th posts
 * the phone and encoded password to the server, fills Session and lb_db on success, and reports
 * back through login_layout_hh. Code 1 carries toast text and code 88 opens Main_layout. The
 * fields tel, pass, json and countdown are written on the UI thread and read or rewritten by the
 * worker threads.
 */
package com.quatazo.luban;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatazo.bean.Json_bean;
import com.quatazo.db.lb_db;
import com.quatazo.lbservice_k.Ts_server;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity;
import com.quatazo.web.WebTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import search.web.pub.EncodeString;

public class login_layout extends Wc_Activity {
	private EditText login_tel, login_pass;
	private LinearLayout login_btn, top_l;
	private TextView login_zc, wjmm, yk;
	private String tel, pass;
	private login_layout_hh lh;
	/**
	 * Seconds left in the SMS code countdown driven by SmsCodeThread; the phone field's watcher
	 * resets it to 0, which ends that loop after one more tick.
	 */
	private int countdown = 0;
	/**
	 * Set once the server accepts an SMS request; while true, the code button shows only a "try
	 * later" toast instead of requesting again.
	 */
	private boolean codeSent = false;
	private Json_bean json;
	private lb_db db;
	protected MediaRecorder mRecorder;

	@Override
	protected void init_gb() {
		Set_Main_info(R.layout.login_layout);
		Hidden_top();
		// Runs the storage and recorder probe before any view lookup.
		init();

		login_tel = (EditText) findViewById(R.id.login_tel);
		login_tel.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit to the number sets countdown to 0; a running countdown then sends "0",
				// drops to -1 and stops.
				countdown = 0;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 检查需要登录

		db = new lb_db(this);
		// The service is started before the stored-login check, so it runs whichever screen
		// follows.
		if (!isWorked(this, "com.quatazo.lbservice_k.Ts_server")) {
			Intent intent = new Intent(this, Ts_server.class);
			this.startService(intent);
		}
		// A stored user skips login entirely; finish() does not return, so the view wiring below
		// still runs on the finishing activity.
		if (db.readuserid()) {
			Intent intent = new Intent();
			intent.setClass(this, Main_layout.class);
			startActivity(intent);
			this.finish();
		} else {

			// No stored session: prefill the phone field with the number lb_db returns.
			login_tel.setText(db.readuserid3());
		}

		login_pass = (EditText) findViewById(R.id.login_pass);
		login_btn = (LinearLayout) findViewById(R.id.login_btn);
		top_l = (LinearLayout) findViewById(R.id.top_l);
		this.login_zc = (TextView) findViewById(R.id.login_zc);
		this.wjmm = (TextView) findViewById(R.id.wjmm);
		yk = (TextView) findViewById(R.id.yk);
		yk.setOnClickListener(onc);
		wjmm.setOnClickListener(onc);
		login_zc.setOnClickListener(onc);
		login_btn.setOnClickListener(onc);
		top_l.setOnClickListener(onc);
		// Created on the main thread, so its messages are handled there even when worker threads
		// send them.
		lh = new login_layout_hh(this);
	}

	/**
	 * Makes sure /sdcard/luban exists (mkdir creates only that last directory), then records and
	 * stops once into tmp.ogg; any exception is printed and the recorder is still released.
	 */
	private void init() {
		File file = new File("/sdcard/luban/");

		if (!file.exists()) {
			file.mkdir();
		}
		// 试录一次音频
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		mRecorder.setOutputFile("/sdcard/luban/tmp.ogg");
		try {
			mRecorder.prepare();
			mRecorder.start();
			mRecorder.setOnErrorListener(null);

			// Stopping right after start can throw a RuntimeException when no audio was captured
			// yet; the catch below releases the recorder in that case.
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	protected void dhk_l_onc() {

	}

	@Override
	protected void dhk_r_onc() {

	}

	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	protected static class login_layout_hh extends Handler {

		private final WeakReference<login_layout> activityRef;

		public login_layout_hh(login_layout activity) {
			activityRef = new WeakReference<login_layout>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			login_layout activity = activityRef.get();
			if (activity != null) {
				int tag = msg.what;
				String txt = (String) msg.obj;
				// The wait indicator is closed for every message, before the code is checked.
				activity.Closs_Wint();

				switch (tag) {
				case 1:

					Toast t0 = Toast.makeText(activity, txt, Toast.LENGTH_SHORT);
					t0.show();

					break;

				// Success code from sub_th: toast, open the main screen and finish so Back does
				// not return to login.
				case 88:

					Toast t01 = Toast.makeText(activity, "登录成功",
							Toast.LENGTH_SHORT);
					t01.show();

					Intent intent = new Intent();
					intent.setClass(activity, Main_layout.class);
					activity.startActivity(intent);
					activity.finish();

					break;

				}
			}
		}
	}

	private View.OnClickListener onc = new View.OnClickListener() {
		// One Intent field reused by every navigation case; each case replaces it before use.
		Intent intent = null;

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_zc:

				intent = new Intent();
				intent.setClass(login_layout.this, zc_layout.class);
				login_layout.this.startActivity(intent);
				login_layout.this.finish();

				break;
			case R.id.login_btn:

				tel = login_tel.getText().toString();
				pass = login_pass.getText().toString();

				if (tel == null || "".equals(tel)) {
					lh.sendMessage(lh.obtainMessage(1, "请输入您的手机号码"));

				} else if (tel.length() != 11 || tel.indexOf("1") != 0) {
					// A number must be exactly 11 characters with '1' first; an 11-character entry
					// starting with '2' fails, and so does a 10-character one starting with '1'.
					lh.sendMessage(lh.obtainMessage(1, "手机号码格式有误"));

				} else if (pass == null || "".equals(pass)) {
					lh.sendMessage(lh.obtainMessage(1, "请输入验证码"));
				} else {
					// The indicator opened here is closed by the handler when sub_th reports
					// either result.
					Open_Wint();
					new sub_th().start();
				}

				break;
			// Enters the main screen without logging in and finishes this one.
			case R.id.yk:
				intent = new Intent();
				intent.setClass(login_layout.this, Main_layout.class);
				login_layout.this.startActivity(intent);
				login_layout.this.finish();

				break;

			// find_pass is opened without finishing, so Back returns to this screen.
			case R.id.wjmm:
				intent = new Intent();
				intent.setClass(login_layout.this, find_pass.class);
				login_layout.this.startActivity(intent);

				break;
			case R.id.zc_yzmbtn:
				if (codeSent) {
					lh.sendMessage(lh.obtainMessage(1, "请稍后再试……"));
					return;
				}
				tel = login_tel.getText().toString();
				if (tel == null || "".equals(tel)) {
					lh.sendMessage(lh.obtainMessage(1, "请输入客户手机"));
				} else if (tel.length() != 11 || tel.indexOf("1") != 0) {
					lh.sendMessage(lh.obtainMessage(1, "手机号码格式有误"));
				} else {
					// The countdown is set before the thread starts, so the loop there begins at
					// 120.
					countdown = 120;
					new SmsCodeThread().start();
				}

				break;
			case R.id.top_l:
				// Tapping the top area hides the keyboard for both input fields.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(login_tel.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(login_pass.getWindowToken(), 0);
				break;
			}
		}

	};

	/**
	 * Requests an SMS code for tel. After a "0" reply it posts code 3 with the remaining seconds
	 * once per second, then code 4; any other reply is shown as toast text.
	 */
	protected class SmsCodeThread extends Thread {

		@Override
		public void run() {
			ConnectivityManager cManager = (ConnectivityManager) login_layout.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 检查网络
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				// 网络未打开
				lh.sendMessage(lh.obtainMessage(1, "网络未连接"));
			} else {
				// 网络已打开
				try {
					WebTool wt = new WebTool();

					// 传入的数组
					Map<String, String> params = new HashMap<String, String>();

					params.put("m", tel);

					String re = wt.inputStream2String(wt.doPost(
							"http://203.0.113.10:8080//i/sendmsg.jsp",
							params, null));

					json = new Json_bean(re);
					// The server's "r" value is "0" on success; any other value is itself used as
					// the message to show.
					if ("0".equals(json.getString("r"))) {
						codeSent = true;
						// Starting at 120 this sends 121 ticks, 120 down to 0, about 121 seconds,
						// unless an edit to the number resets countdown.
						while (countdown >= 0) {
							lh.sendMessage(lh.obtainMessage(3, String
									.valueOf(countdown)));
							Thread.sleep(1000);
							countdown--;
						}
						lh.sendMessage(lh.obtainMessage(4));
					} else {
						lh.sendMessage(lh.obtainMessage(1, json.getString("r")));
					}
				} catch (Exception e) {
					lh.sendMessage(lh.obtainMessage(1, "操作失败，请检查网络。"));

				}
			}
		}

	}

	/**
	 * Returns true when any running service's class name equals ServiceName exactly;
	 * Integer.MAX_VALUE keeps the list from being cut short, and an empty list gives false.
	 */
	public boolean isWorked(Context mContext, String ServiceName) {
		// 检查serviseName是否已在运行状态
		ActivityManager myManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName()
					.equals(ServiceName)) {
				return true;
			}
		}
		return false;
	}

	 protected class sub_th extends Thread {

	
	 @Override
	 public void run() {
	 ConnectivityManager cManager = (ConnectivityManager)
	 login_layout.this
	 .getSystemService(Context.CONNECTIVITY_SERVICE);
	 // 检查网络
	 NetworkInfo info = cManager.getActiveNetworkInfo();
	 if (info == null || !info.isAvailable()) {
	 // 网络未打开
	 lh.sendMessage(lh.obtainMessage(1, "网络未连接"));
	 } else {
		 // 网络已打开
		
		 pass= EncodeString.encodeString("md5of16",pass);	// md5值
		
		 try {
			 WebTool wt = new WebTool();						
			 // 传入的数组	
			 Map<String, String> params = new HashMap<String, String>();
			 params.put("s_tel", tel);
			 params.put("smm", pass);	
			 params.put("dev", "a");
			 String re = wt.inputStream2String(wt.doPost(
			 "http://203.0.113.10:8080//i/clientlogin_mm.jsp",
			 params, null));

			
			 json = new Json_bean(re);
			 
			 // On success the Session statics and the lb_db row are written before code 88 is
			 // posted, so Main_layout finds them filled.
			 if ("0".equals(json.getString("r"))) {

					Session.USERID = json.getString("ID");
					Session.USERTEL=tel;
					Session.CPID=json.getString("地区编码");
					Session.CNAME=json.getString("地区");
					Session.USERNAME=json.getString("姓名");

					db.adduser(Session.USERID, tel, Session.USERNAME, Session.CPID,Session.CNAME);
					lh.sendMessage(lh.obtainMessage(88));

			 }else 
			 { 
				 lh.sendMessage(lh.obtainMessage(1,
				 json.getString("r")));
			 }
		    } catch (Exception e) {
				// Any failure, including a missing JSON key, is logged and reported as a read
				// failure.
				Log.e("e",e.toString());

		    lh.sendMessage(lh.obtainMessage(1, "读取信息失败，请检查网络"));
		    }
	 }
	 }
	 }

}
