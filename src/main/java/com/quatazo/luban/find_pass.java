/*
 * Resets a password using a phone number and an SMS verification code. The code button starts
 * SmsCodeThread, which asks the server to send a code and then counts down once a second through
 * find_pass_hh to block repeat requests. The submit button validates the form and starts sub_th,
 * which encodes the new password and posts it with the phone and code. Both threads report back
 * only through find_pass_hh, which relabels the code button, shows toasts or finishes on success.
 * codeSent and countdown are shared between the main thread and SmsCodeThread.
 */
package com.quatazo.luban;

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
import com.quatazo.ui.Wc_Activity;
import com.quatazo.web.WebTool;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import search.web.pub.EncodeString;

public class find_pass extends Wc_Activity {
	private EditText zc_tel,zc_pass,zc_repass,zc_yzm;
	private String tel,pass,repass,yzm;
	private TextView zc_yzmbtn;
	private LinearLayout sub;
	private find_pass_hh lh;
	private Json_bean json;
	/**
	 * Set only after the server accepts a send request and cleared by message 4 when the countdown
	 * ends; while it is true, the code button only shows a try-later toast.
	 */
	private boolean codeSent=false;
	/**
	 * It is volatile because the main thread sets and resets it while SmsCodeThread reads and
	 * decrements it.
	 */
	private volatile int countdown=0;
	
	@Override
	protected void init_gb() {
		Set_tit_txt("找回密码");
		Set_Main_info(R.layout.find_pass);
		lh=new find_pass_hh(this);
		zc_tel=(EditText) findViewById(R.id.zc_tel);
		zc_pass=(EditText) findViewById(R.id.zc_pass);
		zc_repass=(EditText) findViewById(R.id.zc_repass);
		zc_yzm=(EditText) findViewById(R.id.zc_yzm);
		zc_yzmbtn=(TextView) findViewById(R.id.zc_yzmbtn);
		sub=(LinearLayout) findViewById(R.id.sub);
		
		zc_yzmbtn.setOnClickListener(onc);
		sub.setOnClickListener(onc);
		
		zc_tel.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Setting 0 ends a running countdown: after its current sleep the loop decrements
				// to -1, exits and sends message 4 within about a second, which re-enables the
				// button.
				countdown=0;
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {}
			});
	}
	
	private View.OnClickListener onc=new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zc_yzmbtn:
				if(codeSent){
					lh.sendMessage(lh.obtainMessage(1,"请稍后再试……"));
				}else{
					tel=zc_tel.getText().toString();
					if(tel==null||"".equals(tel)){
						lh.sendMessage(lh.obtainMessage(1,"请输入客户手机"));
					}else{
						// Set before the thread starts; 120 yields labels from 120 down to 0, 121
						// ticks, roughly two minutes.
						countdown=120;
						SmsCodeThread yt=new SmsCodeThread();
						yt.start();
					}
				}
				break;
			case R.id.sub:
				tel=zc_tel.getText().toString();
				pass=zc_pass.getText().toString();
				repass=zc_repass.getText().toString();
				yzm=zc_yzm.getText().toString();
				if(tel==null||"".equals(tel)){
					lh.sendMessage(lh.obtainMessage(1,"请输入您的手机号码"));
				}else if(tel.length()!=11||tel.indexOf("1")!=0 ){
					lh.sendMessage(lh.obtainMessage(1,"手机号码格式有误"));
				}else if(yzm==null||"".equals(yzm)){
					lh.sendMessage(lh.obtainMessage(1,"请输入验证码"));
				}else if(pass==null||"".equals(pass)){
					lh.sendMessage(lh.obtainMessage(1,"请输入密码"));
				}else if(repass==null||"".equals(repass)){
					lh.sendMessage(lh.obtainMessage(1,"请输入确认密码"));
				}else if(!pass.equals(repass)){
					lh.sendMessage(lh.obtainMessage(1,"两次输入的密码不一致"));
				}else{
					// The indicator opened here is closed by the handler on the first message
					// sub_th sends.
					Open_Wint();
					sub_th st=new sub_th();
					st.start();
				}
				break;
			}
		}
	};
	
	protected class SmsCodeThread extends Thread {
		public void run() {
			ConnectivityManager cManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);     
			NetworkInfo info = cManager.getActiveNetworkInfo();  
			if (info != null && info.isAvailable()) {
				try { 
					WebTool wt=new WebTool();
					Map<String, String> params = new HashMap<String, String>();
					params.put("m", tel);
					params.put("tag", "1");
					String re= wt.inputStream2String(wt.doPost("http://203.0.113.1:8080//i/sendmsg.jsp", params,null));
					json=new Json_bean(re);
					if("0".equals(json.getString("r"))){//成功
						codeSent=true;
						while(countdown>=0){
							// Message 3 carries the seconds left for the button label.
							lh.sendMessage(lh.obtainMessage(3,String.valueOf(countdown)));
							Thread.sleep(1000);
							countdown--;
						}
						lh.sendMessage(lh.obtainMessage(4));
					}else{//失败
						lh.sendMessage(lh.obtainMessage(1,json.getString("r")));
					}
				} catch (Exception e) { 
					// Any exception, including an interrupted sleep, is reported as one generic
					// failure toast.
					lh.sendMessage(lh.obtainMessage(1,"操作失败，请检查网络。"));
				} 
			} else { 
				lh.sendMessage(lh.obtainMessage(1,"网络未连接"));
			} 
		}
	}
	
	protected class sub_th extends Thread {
		public void run() {
			ConnectivityManager cManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);     
			NetworkInfo info = cManager.getActiveNetworkInfo();  
			if (info != null && info.isAvailable()) {
				// pass is overwritten with the EncodeString result for "md5of16", so only that
				// form is sent; each submit re-reads the field first, so it is never encoded
				// twice.
				pass=EncodeString.encodeString("md5of16", pass);
				Map<String, String> params = new HashMap<String, String>();
				params.put("sphone", tel);
				params.put("spwd", pass);
				params.put("yzm", yzm);
				params.put("dev", "a");
				params.put("slx", "K");
				WebTool wt=new WebTool();
				try {
					String re= wt.inputStream2String(wt.doPost("http://203.0.113.1:8080//i/client_worker_spass_zhao.jsp", params,null));
					json=new Json_bean(re);
					if("0".equals(json.getString("r"))){//成功
						lh.sendMessage(lh.obtainMessage(88));
					}else{//失败
						lh.sendMessage(lh.obtainMessage(1,json.getString("r")));
					}
				} catch (Exception e) { 
					Log.e("e", e.toString());
					lh.sendMessage(lh.obtainMessage(1,"读取信息失败，请检查网络"));
				}
			} else { 
				lh.sendMessage(lh.obtainMessage(1,"网络未连接")); 
			} 
		}
	}
	
	/**
	 * Being static, it reaches the activity's private fields only through the weak reference, and
	 * drops messages once the activity is gone.
	 */
	protected static class find_pass_hh extends Handler {

		private final WeakReference<find_pass> activityRef; // 声明成弱引用的形式
		public find_pass_hh(find_pass activity) {
			activityRef = new WeakReference<find_pass>(activity); // 实例化弱引用
		}

		@Override
		public void handleMessage(Message msg) {
			find_pass activity = activityRef.get(); // 获得当前外部类的实例引用。
			if (activity != null) { 
				int tag=msg.what;
				String txt=(String) msg.obj;
				// This runs for every message, including each countdown tick.
				activity.Closs_Wint();
				if(tag==1){
					Toast t= Toast.makeText(activity, txt, Toast.LENGTH_SHORT);   
					t.show();
				}else if(tag==3){
					activity.zc_yzmbtn.setText(txt+"后重试");
				}else if(tag==4){
					activity.zc_yzmbtn.setText("获取验证码");
					activity.codeSent=false;
				}else if(tag==88){
					Toast t= Toast.makeText(activity, "密码重置成功，请重新登陆", Toast.LENGTH_SHORT); 
					t.show();
					// Finishes without setting a result, after telling the user to log in again.
					activity.finish();
				}
			} 
		}
	};

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}
}
