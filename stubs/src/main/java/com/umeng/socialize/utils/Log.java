// Stand-in for the Umeng social SDK's log helper (no registry serves it): hands on to android.util.Log.
package com.umeng.socialize.utils;

public class Log {
	public static void e(String msg) {
		android.util.Log.e("umeng", String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
