/*
 * Probes a URL with 6-second connect and read limits and returns its HTTP status code, or -1 on
 * any exception.
 */
package com.quatazo.web;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 检查网页能否打开
 */
public class Url_jc {
	/**
	 * 连不上返回-1
	 */
	public static int getStatusCode(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(6000);
			int code = conn.getResponseCode();
			conn.disconnect();
			return code;
		} catch (Exception e) {
			return -1;
		}
	}
}
