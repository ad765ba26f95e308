/*
 * Registers a new user. The form is checked on the main thread, then sub_th posts it to the server
 * and, on success, fills Session, saves the user in lb_db and opens Main_layout. SmsCodeThread
 * asks the server for a verification code and runs a countdown on the code button. Both threads
 * report through numbered messages to zc_layout_hh. codeSent and countdown are shared between the
 * click listener, the threads and the handler.
 */
package com.quatazo.luban;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatazo.bean.Json_bean;
import com.quatazo.db.lb_db;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity;
import com.quatazo.web.WebTool;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import search.web.pub.EncodeString;

public class zc_layout extends Wc_Activity {
	private String tel, pass,repass, name,yzm;
	private EditText zc_tel, zc_pass,zc_repass, zc_name,zc_yzm;
	private LinearLayout zc_sub;
	private TextView zc_yzmbtn;
	private Json_bean json;
	private lb_db userDb;
	private zc_layout_hh handler;
	/**
	 * Blocks new code requests until handler message 4 clears it.
	 */
	private boolean codeSent = false;
	/**
	 * volatile because the main thread writes it (click, text edits) while SmsCodeThread reads and
	 * decrements it.
	 */
	private volatile int countdown = 0;
	
	@Override
	protected void init_gb() {
		Set_tit_txt("注册");
		Set_Main_info(R.layout.zc_layout);
		userDb = new lb_db(this);
		handler = new zc_layout_hh(this);
		zc_tel = (EditText) findViewById(R.id.zc_tel);
		zc_pass = (EditText) findViewById(R.id.zc_pass);
		zc_repass = (EditText) findViewById(R.id.zc_repass);
		zc_name = (EditText) findViewById(R.id.zc_name);
		zc_yzm = (EditText) findViewById(R.id.zc_yzm);
		zc_yzmbtn = (TextView) findViewById(R.id.zc_yzmbtn);
		zc_sub = (LinearLayout) findViewById(R.id.zc_sub);
		zc_yzmbtn.setOnClickListener(clickListener);
		zc_sub.setOnClickListener(clickListener);
		zc_tel.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Dropping the countdown to 0 ends the wait after the current one-second tick.
				zc_layout.this.countdown = 0;
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case (R.id.zc_sub):
				
				tel = zc_tel.getText().toString();
				pass = zc_pass.getText().toString();
				repass = zc_repass.getText().toString();
				name = zc_name.getText().toString();
				yzm = zc_yzm.getText().toString();
				// The first failing check is shown and the rest are skipped. The phone number
				// passes only with exactly 11 characters and a leading "1"; only its length and
				// first character are checked.
				if (tel == null || "".equals(tel)) {
					handler.sendMessage(handler.obtainMessage(1, "请输入您的手机号码"));
				}else if (tel.length()!=11||tel.indexOf("1")!=0){
					handler.sendMessage(handler.obtainMessage(1, "手机号码格式有误"));
				}else if (yzm == null || "".equals(yzm)) {
					handler.sendMessage(handler.obtainMessage(1, "请输入验证码"));
				}else if (pass == null || "".equals(pass)) {
					handler.sendMessage(handler.obtainMessage(1, "请输入密码"));
				}else if (repass == null || "".equals(repass)) {
					handler.sendMessage(handler.obtainMessage(1, "请输入确认密码"));
				}else if (!pass.equals(repass)) {
					handler.sendMessage(handler.obtainMessage(1, "两次输入的密码不一致"));
				} else if (name == null || "".equals(name)) {
					handler.sendMessage(handler.obtainMessage(1, "请输入您的姓名"));
				}else {
					Open_Wint();
					new sub_th().start();
				}
				break;
			case (R.id.zc_yzmbtn):
				if (codeSent) {
					handler.sendMessage(handler.obtainMessage(1, "请稍后再试……"));
				} else {
					tel = zc_tel.getText().toString();
					// Only emptiness is checked here, not the 11-character rule used on submit.
					if (tel == null || "".equals(tel)) {
						handler.sendMessage(handler.obtainMessage(1, "请输入客户手机"));
					} else {
						// Set before the thread starts; the loop then shows 120 down to 0.
						countdown = 120;
						new SmsCodeThread().start();
					}
				}
				break;
			}
		}
	};
	
	@Override
	protected void black() {
		// Returning from registration opens the login screen before the base handling runs.
		Intent intent = new Intent();
		intent.setClass(this, login_layout.class);
		startActivity(intent);
		super.black();
	}

	protected class sub_th extends Thread {
		@Override
		public void run() {
			ConnectivityManager cManager = (ConnectivityManager) zc_layout.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				// pass is replaced by its encoded form, but each submit reads it again from the
				// field, so a retry does not encode it twice.
				pass =EncodeString.encodeString("md5of16", pass);
				Map<String, String> params = new HashMap<String, String>();
				params.put("sname", name);
				params.put("sphone", tel);
				params.put("smm", pass);
				params.put("yzm", yzm);
				params.put("dev", "a");
				WebTool wt = new WebTool();
				try {
					String re = wt
							.inputStream2String(wt
									.doPost(
											"http://203.0.113.10:8080//i/clientreg_mm.jsp",
											params, null));
					json = new Json_bean(re);
					if ("0".equals(json.getString("r"))) {
						Session.USERID=json.getString("ID");
						Session.USERNAME=name;
						Session.USERTEL=tel;
						// The region values saved with the new user are fixed.
						userDb.adduser(Session.USERID,tel,name,"350100","福州市");
						handler.sendMessage(handler.obtainMessage(88));
					} else {
						handler.sendMessage(handler.obtainMessage(1, json
								.getString("r")));
					}
				} catch (Exception e) {
					Log.e("e", e.toString());
					handler.sendMessage(handler.obtainMessage(1, "读取信息失败，请检查网络"));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(1, "网络未连接"));
			}
		}
	}

	protected class SmsCodeThread extends Thread {
		@Override
		public void run() {
			ConnectivityManager cManager = (ConnectivityManager) zc_layout.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				try {
					WebTool wt = new WebTool();
					Map<String, String> params = new HashMap<String, String>();
					params.put("m", tel);
					String re = wt
							.inputStream2String(wt
									.doPost(
											"http://203.0.113.10:8080//i/sendmsg.jsp",
											params, null));
					json = new Json_bean(re);
					if ("0".equals(json.getString("r"))) {
						// Set only once the server accepts the request.
						codeSent = true;
						// Counts down once a second; editing the phone number resets it to 0
						while (countdown >= 0) {
							handler.sendMessage(handler.obtainMessage(3,
									String.valueOf(countdown)));
							Thread.sleep(1000);
							// From 120 the loop posts 121 ticks, 120 down to 0, then reaches -1
							// and stops after about 121 seconds. If an edit sets countdown to 0
							// during a sleep, this step makes it -1 and the loop ends.
							countdown--;
						}
						// Message 4 restores the button label and clears codeSent so a new code
						// can be requested.
						handler.sendMessage(handler.obtainMessage(4));
					} else {
						handler.sendMessage(handler.obtainMessage(1, json
								.getString("r")));
					}
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(1,
							"操作失败，请检查网络。"));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(1, "网络未连接"));
			}
		}
	}

	protected static class zc_layout_hh extends Handler {
		private final WeakReference<zc_layout> activityRef;

		public zc_layout_hh(zc_layout activity) {
			activityRef = new WeakReference<zc_layout>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			zc_layout activity = activityRef.get();
			if (activity != null) {
				int tag = msg.what;
				String txt = (String) msg.obj;
				// Every message closes the wait dialog, including each countdown tick.
				activity.Closs_Wint();
				if (tag == 1) {
					Toast t = Toast.makeText(activity, txt, Toast.LENGTH_SHORT);
					t.show();
				} else if (tag == 3) {
					activity.zc_yzmbtn.setText(txt + "后重试");
				} else if (tag == 4) {
					activity.zc_yzmbtn.setText("获取验证码");
					activity.codeSent = false;
				} else if (tag == 88) {
					Toast t = Toast.makeText(activity, "注册成功",
							Toast.LENGTH_SHORT);
					t.show();
					Intent intent = new Intent();
					intent.setClass(activity, Main_layout.class);
					activity.startActivity(intent);
					// Finishing the activity removes the form, so Back from the main screen does
					// not return to it.
					activity.finish();
				}
			}
		}
	}
}
