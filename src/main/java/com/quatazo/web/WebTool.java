/*
 * Sends POST requests over HttpURLConnection, either as a URL-encoded form or as a multipart
 * upload of one file. It also turns reply streams into UTF-8 text. Both posting methods get their
 * connection from open, write the body, close the output and return the reply stream. Callers pass
 * that stream to inputStream2String, which reads it fully and closes it.
 */
package com.quatazo.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Http请求工具
 */
public class WebTool {
	/**
	 * Fixed once when the class loads; the same value must appear in the Content-Type header and
	 * between the body's parts.
	 */
	private static final String BOUNDARY = "----luban" + System.currentTimeMillis();

	/**
	 * 以表单提交params（UTF-8），headers为附加的请求头，可为null
	 */
	public InputStream doPost(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// A '&' goes between pairs but not before the first one, and a null value is sent
				// as empty; for example, id 7 and dev a give id=7&dev=a, in the map's iteration
				// order.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = open(url, headers, "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
		// A status of 400 or more makes getInputStream throw an IOException, which reaches the
		// caller.
		return conn.getInputStream();
	}

	/**
	 * 以multipart/form-data上传文件file（字段名fieldName）和params；headers为附加的请求头，
	 * fileName、contentType为null时取文件名和application/octet-stream
	 */
	public InputStream doPostUploadFile2(String url, String fieldName, File file, Map<String, String> params,
			Map<String, String> headers, String fileName, String contentType) throws IOException {
		HttpURLConnection conn = open(url, headers, "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Each parameter is written as its own part ahead of the file part.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
						+ (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
			}
		}
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
				+ (fileName == null ? file.getName() : fileName) + "\"\r\nContent-Type: "
				+ (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		byte[] b = new byte[4096];
		// Copies the file in 4 KB blocks until read returns -1 at the end of the file.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		// The trailing "--" after the boundary marks the end of the multipart body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		return conn.getInputStream();
	}

	public String inputStream2String(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			bo.write(b, 0, n);
		}
		in.close();
		return bo.toString("UTF-8");
	}

	private HttpURLConnection open(String url, Map<String, String> headers, String type) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect limit 10 s, read limit 20 s. Extra headers are set after Content-Type, so a
		// Content-Type entry in headers replaces the default one.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", type);
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		return conn;
	}
}
