/*
 * Registration screen that collects a phone number, SMS code and name. The code button starts
 * SmsCodeThread, which asks the server to send a code and, on success, counts down once per second
 * through handler messages. The submit button validates the fields and starts sub_th, which posts
 * the registration and, on success, fills Session, saves the user locally and switches to
 * Main_layout. Worker threads touch the UI only through zc_layout_hh messages: 1 shows obj as a
 * toast, 88 ends registration, 3 shows a countdown value and 4 resets the code button. tel, yzm,
 * name, countdown, codeSent and json are shared between the UI thread and these threads.
 */
package com.quatazo.luban;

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

public class zc_layout2 extends Wc_Activity {

	/**
	 * Holds the activity weakly, so a message that arrives after the activity has been collected
	 * is dropped instead of keeping it alive.
	 */
	protected static class zc_layout_hh extends Handler {
		
		// 对注册界面的弱引用
		private final WeakReference<zc_layout2> activityRef;

		public zc_layout_hh(zc_layout2 activity) {
			activityRef = new WeakReference<zc_layout2>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 获取zc_layout2的实例，记为ka
			final zc_layout2 activity = activityRef.get();
			if (activity != null) {
				int tag = msg.what;
				// Messages 88 and 4 carry no obj, so txt is null for them and is not used.
				String txt = (String) msg.obj;
				// Closs_Wint runs for every message, countdown ticks included, so the indicator
				// opened by Open_Wint is closed by whatever message comes first.
				activity.Closs_Wint();
				switch (tag) {
				case 1:
					Toast t = Toast.makeText(activity, txt, Toast.LENGTH_SHORT);
					t.show();
					break;
				case 88:
					Toast to = Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT);
					to.show();
					Intent intent =  new Intent();  
					intent.setClass (activity, Main_layout.class);  
			        activity.startActivity (intent);   
					activity.finish();
					break;
				case 3:
					// For example, countdown 120 is shown as "120后重试".
					activity.zc_yzmbtn.setText(txt + "后重试");
					break;
				case 4:
					activity.zc_yzmbtn.setText("获取验证码");
					// Clearing codeSent lets the next tap request a new code.
					activity.codeSent = false;
					break;
				}
			}
		}
	}

	private EditText zc_tel, zc_yzm, zc_name;
	private TextView zc_yzmbtn;
	private LinearLayout zc_sub;
	private zc_layout_hh handler;

	private String tel, yzm, name;
	private boolean codeSent = false;
	private lb_db userDb;
	/**
	 * Volatile because the TextWatcher and click listener write it on the UI thread while
	 * SmsCodeThread reads and decrements it.
	 */
	private volatile int countdown = 0;
	private Json_bean json;

	@Override
	protected void init_gb() {
		Set_tit_txt("注册");
		Set_Main_info(R.layout.zc_layout2);
		userDb = new lb_db(this);
		handler = new zc_layout_hh(this);

		zc_tel = (EditText) findViewById(R.id.zc_tel);
		zc_yzm = (EditText) findViewById(R.id.zc_yzm);
		zc_name = (EditText) findViewById(R.id.zc_name);
		// 手机号码文本框添加监听，号码变动时停止倒计时
		zc_tel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Setting 0 ends the countdown early: the loop posts one more tick of "0",
				// decrements to -1, leaves and posts message 4.
				countdown = 0;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		zc_yzmbtn = (TextView) findViewById(R.id.zc_yzmbtn);
		zc_sub = (LinearLayout) findViewById(R.id.zc_sub);

		zc_yzmbtn.setOnClickListener(clickListener);
		zc_sub.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zc_yzmbtn:
				// 发送验证码
				if (codeSent) {
					handler.sendMessage(handler.obtainMessage(1, "请稍后再试……"));
				} else {
					tel = zc_tel.getText().toString();
					// Only emptiness is checked here; the 11-digit format check is made only on
					// submit.
					if (tel != null && !("".equals(tel))) {
						// Set before the thread starts, so the loop begins at 120 and posts 121
						// ticks, 120 down to 0, about one second apart.
						countdown = 120;
						// 发送获取验证码数据
						SmsCodeThread th = new SmsCodeThread();
						th.start();
					} else {
						handler.sendMessage(handler.obtainMessage(1, "请输入客户手机"));
					}
				}
				break;
			case R.id.zc_sub:
				tel = zc_tel.getText().toString();
				yzm = zc_yzm.getText().toString();
				name = zc_name.getText().toString();
				if (tel != null && !("".equals(tel))) {
					// Requires exactly 11 characters starting with "1"; "13800000000" passes,
					// while "23800000000" or a 10-digit number is rejected.
					if (tel.length() == 11 && tel.indexOf("1") == 0) {
						if (yzm != null && !("".equals(yzm))) {
							if (name != null && !("".equals(name))) {
								// 发送注册信息
								Open_Wint();
								sub_th th = new sub_th();
								th.start();
							} else {
								handler.sendMessage(handler.obtainMessage(1, "请输入您的姓名"));
							}
						} else {
							handler.sendMessage(handler.obtainMessage(1, "请输入验证码"));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(1, "手机号码格式有误"));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(1, "请输入您的手机号码"));
				}
				break;
			}
		}
	};

	protected class sub_th extends Thread {
		@Override
		public void run() {
			String re;
			// 网络连接
			ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("sname", name);
				params.put("sphone", tel);
				params.put("yzm", yzm);
				params.put("dev", "a");

				WebTool wt = new WebTool();
				try {
					// Posts name, phone, code and the fixed dev value "a", then parses the reply
					// text as a Json_bean.
					re = wt.inputStream2String(wt.doPost("http://203.0.113.10:8080//i/clientreg.jsp", params, null));
					json = new Json_bean(re);
					// Field r equal to "0" means success; any other value of r is shown directly
					// as the toast text.
					if ("0".equals(json.getString("r"))) {
						Session.USERID = json.getString("ID");
						Session.USERNAME = name;
						Session.USERTEL = tel;
						// The region arguments are constants, not taken from the input.
						userDb.adduser(Session.USERID, tel, name, "350100", "福州市");
						handler.sendMessage(handler.obtainMessage(88));
					} else {
						handler.sendMessage(handler.obtainMessage(1, json.getString("r")));
					}
				} catch (Exception e) {
					// Any exception from the request or parsing is logged and shown to the user as
					// a generic network message.
					Log.e("e", e.toString());
					handler.sendMessage(handler.obtainMessage(1, "读取信息失败，请检查网络"));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(1, "网络未连接"));
			}
		}
	}

	/**
	 * 验证码发送多线程
	 * **/
	protected class SmsCodeThread extends Thread {
		@Override
		public void run() {
			// 网络连接
			ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				try {
					WebTool wt = new WebTool();
					Map<String, String> params = new HashMap<String, String>();
					params.put("m", tel);
					String re = wt.inputStream2String(wt.doPost("http://203.0.113.10:8080//i/sendmsg.jsp", params, null));
					json = new Json_bean(re);
					if ("0".equals(json.getString("r"))) {
						// Set only after the server accepts the request, so a failed send leaves
						// the button usable.
						codeSent = true;
						// 开始计时
						while (true) {
							if (countdown >= 0) {
								handler.sendMessage(handler.obtainMessage(3, String.valueOf(countdown)));
								Thread.sleep(1000);
							} else {
								break;
							}
							countdown--;
						}
						handler.sendMessage(handler.obtainMessage(4));
						return;
					}
					// Reached only when r is not "0"; the server's r value is shown as the
					// message.
					handler.sendMessage(handler.obtainMessage(1, json.getString("r")));
				} catch (Exception e) {
					handler.sendMessage(handler.obtainMessage(1, "操作失败，请检查网络。"));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(1, "网络未连接"));
			}
		}
	}

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}

	@Override
	protected void black() {
		Intent intent = new Intent();
		intent.setClass(zc_layout2.this, login_layout.class);
		startActivity(intent);
		super.black();
	}

}
