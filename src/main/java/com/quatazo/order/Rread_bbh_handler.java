/*
 * Handles messages for a Wc_Activity that it holds only through a WeakReference, so a queued
 * message does not keep a finished activity alive. Each message is ignored once the activity is
 * gone; otherwise it calls Closs_Wint first. SHOW_INFO shows the message's string as a toast.
 * READ_BBH compares a version number from Session.SJSON with the activity's getVersion and either
 * opens an Open_dhk dialog or, when IFTS is set, shows a toast.
 */
package com.quatazo.order;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity;

import java.lang.ref.WeakReference;

public class Rread_bbh_handler extends Handler {
	private final WeakReference<Wc_Activity> activity;
	public Wc_Activity ka;
	/**
	 * The two values to pass as Message.what; any other value only triggers Closs_Wint.
	 */
	public static int SHOW_INFO = 1, READ_BBH=2;
	/**
	 * When false, a READ_BBH check that finds no newer version stays silent.
	 */
	public boolean IFTS = false;

	public Rread_bbh_handler(Wc_Activity activity) {
		this.activity = new WeakReference<Wc_Activity>(activity);
	}

	public void handleMessage(Message msg) {
		ka = activity.get();
		if (ka != null) {
			int tag = msg.what;
			// The cast needs obj to be a String or null; READ_BBH messages can leave it null
			// because only SHOW_INFO reads it.
			String txt = (String) msg.obj;
			ka.Closs_Wint();
			if (tag == SHOW_INFO) {
				Toast.makeText(ka, txt, Toast.LENGTH_SHORT).show();
			} else if (tag == READ_BBH) {
				int bbh = Session.SJSON.getInt("\u5927\u5320\u5e2e\u5ba2\u6237\u7aef\u5b89\u5353\u7248\u672c\u53f7");
				// The comparison is strictly greater, so an equal version takes the else branch.
				if (bbh > ka.getVersion()) {
					TextView tv = new TextView(ka);
					tv.setText("\u53d1\u73b0\u65b0\u7248\u672c\u53f7\uff0c\u9700\u8981\u7acb\u5373\u66f4\u65b0\u5417\uff1f");
					tv.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(16);
					tv.setTextColor(0xff878787);
					tv.getPaint().setFakeBoldText(true);
					ka.Open_dhk(tv, "\u786e\u5b9a", "\u53d6\u6d88"); 
					ka.tag="update";
				} else {
					if(IFTS){
					Toast.makeText(ka, "\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c\u53f7", Toast.LENGTH_SHORT)
					.show();
					}
				}
			}
		}
	}
}
