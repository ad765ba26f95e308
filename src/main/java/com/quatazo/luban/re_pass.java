/*
 * Password change screen: the submit button checks that the old, new and confirm fields are filled
 * and that new matches confirm, then shows the wait indicator and starts sub_th. sub_th passes the
 * old and new passwords through EncodeString with "md5of16" and posts them with Session.USERID.
 * The reply reaches re_pass_hh on the main thread, where code 1 shows the server's or the error's
 * text and code 88 confirms the change and closes the screen.
 */
package com.quatazo.luban;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatazo.bean.Json_bean;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity;
import com.quatazo.web.WebTool;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import search.web.pub.EncodeString;

public class re_pass extends Wc_Activity {
	private EditText opass, npass, repass;
	private LinearLayout sub;
	private String op, np, rp;
	private Json_bean json;
	private re_pass_hh lh;

	@Override
	protected void init_gb() {
		this.Set_tit_txt("密码重置");
		this.Set_Main_info(R.layout.re_pass);
		lh = new re_pass_hh(this);
		opass = (EditText) findViewById(R.id.opass);
		npass = (EditText) findViewById(R.id.npass);
		repass = (EditText) findViewById(R.id.repass);
		sub = (LinearLayout) findViewById(R.id.sub);
		sub.setOnClickListener(onc);

	}

	private View.OnClickListener onc = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sub:
				op = opass.getText().toString();
				np = npass.getText().toString();
				rp = repass.getText().toString();
				// Checks run in order and only the first failing one is reported, so an empty old
				// password hides all other problems.
				if (op == null || "".equals(op)) {
					lh.sendMessage(lh.obtainMessage(1, "请输入旧密码"));
				} else if (np == null || "".equals(np)) {

					lh.sendMessage(lh.obtainMessage(1, "请输入新密码"));
				} else if (rp == null || "".equals(rp)) {

					lh.sendMessage(lh.obtainMessage(1, "请输入确认密码"));
				} else if (!np.equals(rp)) {

					lh.sendMessage(lh.obtainMessage(1, "两次输入的密码不一致"));
				} else {
					Open_Wint();
					new sub_th().start();
				}
				break;
			}
		}

	};

	@Override
	protected void dhk_l_onc() {

	}

	@Override
	protected void dhk_r_onc() {

	}

	protected static class re_pass_hh extends Handler {

		private final WeakReference<re_pass> activityRef;

		public re_pass_hh(re_pass activity) {
			activityRef = new WeakReference<re_pass>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			re_pass activity = activityRef.get();
			if (activity != null) {
				int tag = msg.what;
				String txt = (String) msg.obj;
				// Closes the wait indicator for every message, including validation toasts that
				// never opened it.
				activity.Closs_Wint();

				switch (tag) {
				case 1:

					Toast t0 = Toast.makeText(activity, txt, Toast.LENGTH_SHORT);
					t0.show();

					break;

				case 88:

					Toast t01 = Toast.makeText(activity, "密码修改成功",
							Toast.LENGTH_SHORT);
					t01.show();
					// Finishing returns to whichever screen opened this one.
					activity.finish();
					break;

				}
			}
		}
	}

	protected class sub_th extends Thread {

		@Override
		public void run() {
			ConnectivityManager cManager = (ConnectivityManager) re_pass.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 检查网络
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				// 网络未打开
				lh.sendMessage(lh.obtainMessage(1, "网络未连接"));
			} else {
				// 网络已打开

				op = EncodeString.encodeString("md5of16", op);// md5值
				np = EncodeString.encodeString("md5of16", np);// md5值

				try {
					WebTool wt = new WebTool();
					// 传入的数组
					Map<String, String> params = new HashMap<String, String>();
					// The user id comes from Session, filled by the login screen; the server reply
					// decides whether it is accepted.
					params.put("id", Session.USERID);
					params.put("old", op);
					params.put("new", np);
					params.put("dev", "a");
					String re = wt.inputStream2String(wt.doPost(
							"http://203.0.113.10:8080//i/client_worker_spass_update.jsp",
							params, null));

					json = new Json_bean(re);

					// An "r" of "0" means success; any other "r" value is shown to the user as is.
					if ("0".equals(json.getString("r"))) {
						lh.sendMessage(lh.obtainMessage(88));
					} else {
						lh.sendMessage(lh.obtainMessage(1, json.getString("r")));
					}
				} catch (Exception e) {
					// Network errors and JSON errors such as a missing "r" key end here with one
					// generic message.
					Log.e("e", e.toString());

					lh.sendMessage(lh.obtainMessage(1, "读取信息失败，请检查网络"));
				}
			}
		}
	}
}
