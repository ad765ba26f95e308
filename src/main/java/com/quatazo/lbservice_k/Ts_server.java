/*
 * Runs a background service that polls a server every 30 seconds for messages addressed to the
 * stored user, and shows each message as a system notification that opens a web page. onCreate
 * reads the user through lb_db and starts ts_thread. Each pass reads the user again, so after a
 * logout no request is sent until someone logs in. The loop runs while the static run flag holds,
 * and onDestroy interrupts it.
 */
package com.quatazo.lbservice_k;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.quatazo.bean.Json_bean;
import com.quatazo.db.lb_db;
import com.quatazo.luban.R;
import com.quatazo.luban.web_layout;
import com.quatazo.luban.web_layout_qt;
import com.quatazo.web.WebTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 推送服务
 *
 */
@SuppressLint("NewApi")
public class Ts_server extends Service {

	private Notification baseNF;// 通知
	private NotificationManager nm;
	private lb_db db;
	private ConnectivityManager cManager;

	/**
	 * Static and checked before each pass, so setting it false ends polling after the current pass
	 * and its sleep.
	 */
	public static boolean run = true;// 是否运行

	private String tmpid, ut;
	private String[] strarr;
	private NetworkInfo info;

	private Map<String, String> params;// Post请求参数
	private WebTool wt;
	private String url;
	private Json_bean json;
	private ArrayList<JSONObject> arr;
	private JSONObject js;

	public Ts_server() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		wt = new WebTool();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		db = new lb_db(this);
	
		// readuserid2 returns "id,ut", which is split here into tmpid and ut.
		if (db.readuserid2() != null) {
			strarr = db.readuserid2().split(",");
			tmpid = strarr[0];
			ut = strarr[1];
		}
		ts_thread.start();
	}

	public Thread ts_thread = new Thread() {
		public void run() {
			while (run) {
				try {
					cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					info = cManager.getActiveNetworkInfo();
					String user = db.readuserid2();
					// A null result means nobody is logged in, so tmpid is cleared and this pass
					// sends no request.
					strarr = user == null ? null : user.split(",");
					if (strarr != null) {
						tmpid = strarr[0];
						ut = "k";
					} else {
						tmpid = null;
					}
					// 网络可用并用户已登录
					if (info != null && info.isAvailable() && tmpid != null) {
						params = new HashMap<String, String>();
						params.put("uid", tmpid);
						params.put("c_ut", ut);
						// Posts uid and c_ut. The reply's "ar" array lists messages, each giving
						// url, tit and txt.
						String re = wt.inputStream2String(wt.doPost(
								"http://203.0.113.10:8080/i/ts.jsp", params, null));
						json = new Json_bean(re);
						arr = json.Get_Arr("ar");
						int x = arr.size();
						for (int i = 0; i < x; i++) {
							js = arr.get(i);
							url = js.getString("url");
							Intent intent = null;
							// A url containing O_qiatan.jsp opens web_layout_qt, and any other
							// opens web_layout; the url is a path joined to the server root.
							if (url.indexOf("O_qiatan.jsp")>=0) {
								intent = new Intent(Ts_server.this,
										web_layout_qt.class);
							} else {
								intent = new Intent(Ts_server.this,
										web_layout.class);
							}
							intent.putExtra("http", "http://203.0.113.10:8080/" + url);
							intent.putExtra("tit", js.getString("tit"));
							intent.putExtra("top", "1");
							// The request code and the notification id are both i+1000, so the
							// second item of every poll uses 1001 and replaces the previous poll's
							// second notification. FLAG_UPDATE_CURRENT puts the new extras into
							// that PendingIntent.
							PendingIntent pn = PendingIntent.getActivity(
									Ts_server.this, i + 1000, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							baseNF = new Notification.Builder(Ts_server.this)
							.setAutoCancel(true)
							.setContentTitle(js.getString("tit"))
							.setContentText(js.getString("txt"))
							.setContentIntent(pn)
							.setSmallIcon(R.drawable.ico_n)
							.setWhen(System.currentTimeMillis())
							.build();
							baseNF.icon = R.drawable.ico_n;
							baseNF.defaults |= Notification.DEFAULT_ALL;
							baseNF.flags |= Notification.FLAG_AUTO_CANCEL;
							nm.notify(i + 1000, baseNF);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("推送错误", e.toString());
				}
				try {
					Thread.sleep(1000 * 30);
				} catch (Exception e) {
					// If the interrupt arrives during a request, the thread's interrupted flag
					// stays set, so this sleep throws at once and the loop still ends.
					break;// onDestroy时中断，停止推送
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		ts_thread.interrupt();
		super.onDestroy();
	}

}
