// Stand-in for the app's server, which can't be had here: a small working server on the JDK's
// com.sun.net.httpserver that does, in memory, the work of each address the app calls and answers
// JSON as the app reads it ("r" "0" for success, else "r" holds the message to show).
// The app reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
// -Dhttp.nonProxyHosts=), so requests arrive with the absolute address in the request line.
// Run: java stubs/server/LubanServer.java PORT [VERSION]. Console lines queue push messages
// ("ts UID|URL|TIT|TXT") and add table rows ("row TABLE|key=value|key=value").
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class LubanServer {
	/** The key under which the app reads the Android version number (as the app writes it). */
	static final String BBH_KEY = "\u5927\u5320\u5e2e\u5ba2\u6237\u7aef\u5b89\u5353\u7248\u672c\u53f7";

	public int version;
	/** Users by phone: ID, 姓名, tel, smm (md5of16 password, absent when registered by code only). */
	public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	/** SMS codes by phone, as the gateway would have sent them. */
	public final Map<String, String> codes = new HashMap<>();
	/** Push messages waiting for each user id. */
	public final Map<String, List<Map<String, String>>> queued = new HashMap<>();
	/** In-memory tables: rows of column values. */
	public final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	/** Uploaded files by address path, and the form fields of each upload. */
	public final Map<String, byte[]> files = new HashMap<>();
	public final List<Map<String, String>> uploads = new ArrayList<>();

	private final HttpServer http;
	private final Random random = new Random();
	private int nextId = 1001;

	public LubanServer(int port, int version) throws IOException {
		this.version = version;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void queue(String uid, String url, String tit, String txt) {
		queued.computeIfAbsent(uid, k -> new ArrayList<>()).add(map("url", url, "tit", tit, "txt", txt));
	}

	public synchronized void addRow(String table, Map<String, String> row) {
		tables.computeIfAbsent(table, k -> new ArrayList<>()).add(new LinkedHashMap<>(row));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
		Map<String, String> p = new HashMap<>();
		byte[] body = ex.getRequestBody().readAllBytes();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] file = null;
		if (type != null && type.startsWith("multipart/form-data")) {
			file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), p);
		}
		Object reply;
		synchronized (this) {
			reply = answer(path, p, file, ex.getRequestHeaders().getFirst("Host"));
		}
		if (reply == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if (reply instanceof byte[]) {
			send(ex, 200, path.endsWith(".jsp") ? "text/html; charset=utf-8" : "application/octet-stream", (byte[]) reply);
		} else {
			send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object answer(String path, Map<String, String> p, byte[] file, String host) {
		switch (path) {
		case "/i/sendmsg.jsp": {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(p.get("m"), code);
			System.out.println("[sms] " + p.get("m") + " code " + code);
			return map("r", "0");
		}
		case "/i/clientreg_mm.jsp":
		case "/i/clientreg.jsp": {
			String tel = p.get("sphone");
			if (!checkCode(tel, p.get("yzm"))) {
				return map("r", "验证码错误");
			}
			if (users.containsKey(tel)) {
				return map("r", "该手机号码已注册");
			}
			Map<String, String> u = map("ID", String.valueOf(nextId++), "姓名", p.get("sname"), "tel", tel);
			if (p.get("smm") != null) {
				u.put("smm", p.get("smm"));
			}
			users.put(tel, u);
			codes.remove(tel);
			return map("r", "0", "ID", u.get("ID"));
		}
		case "/i/clientlogin_mm.jsp": {
			Map<String, String> u = users.get(p.get("s_tel"));
			if (u == null) {
				return map("r", "该手机号码未注册");
			}
			if (!p.getOrDefault("smm", "").equals(u.get("smm"))) {
				return map("r", "密码错误");
			}
			return map("r", "0", "ID", u.get("ID"), "姓名", u.get("姓名"), "地区编码", "350100", "地区", "福州市");
		}
		case "/i/client_worker_spass_zhao.jsp": {
			String tel = p.get("sphone");
			if (!checkCode(tel, p.get("yzm"))) {
				return map("r", "验证码错误");
			}
			if (!users.containsKey(tel)) {
				return map("r", "该手机号码未注册");
			}
			users.get(tel).put("smm", p.get("spwd"));
			codes.remove(tel);
			return map("r", "0");
		}
		case "/i/client_worker_spass_update.jsp": {
			for (Map<String, String> u : users.values()) {
				if (u.get("ID").equals(p.get("id"))) {
					if (!p.getOrDefault("old", "").equals(u.get("smm"))) {
						return map("r", "旧密码错误");
					}
					u.put("smm", p.get("new"));
					return map("r", "0");
				}
			}
			return map("r", "用户不存在");
		}
		case "/i/client_bbh.jsp":
			return map("r", "0", BBH_KEY, String.valueOf(version));
		case "/i/ts.jsp": {
			List<Map<String, String>> ar = queued.remove(p.get("uid"));
			return mapOf("r", "0", "ar", ar == null ? new ArrayList<>() : ar);
		}
		case "/i/table_list.jsp":
			return mapOf("r", "0", "ar", tables.getOrDefault(p.get("s_table"), new ArrayList<>()));
		case "/i/table_update.jsp":
			for (Map<String, String> row : tables.getOrDefault(p.get("s_table"), new ArrayList<>())) {
				if (String.valueOf(p.get("s_keyvalue")).equals(row.get(p.get("s_keyname")))) {
					row.put(p.get("s_liename"), p.get("s_lievalue"));
					return map("r", "0");
				}
			}
			return map("r", "没有找到该记录");
		case "/lb/inf_upqtpic_file.jsp":
		case "/lb/inf_upface_file.jsp": {
			if (file == null) {
				return map("r", "没有收到文件");
			}
			String name = "/lb/up/" + (files.size() + 1) + ("s".equals(p.get("tag")) ? ".ogg" : ".jpg");
			files.put(name, file);
			Map<String, String> up = new HashMap<>(p);
			up.put("mainimg", "http://" + host + name);
			uploads.add(up);
			return map("r", "0", "mainimg", up.get("mainimg"));
		}
		default:
			if (files.containsKey(path)) {
				return files.get(path);
			}
			String page = PAGES.get(path);
			return page == null ? null : ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + page
					+ "<script>luban.loadend();</script></body></html>").getBytes(StandardCharsets.UTF_8);
		}
	}

	/** The pages the app shows, each with the buttons that call its luban interface. */
	static final Map<String, String> PAGES = Map.of(
			"/lb/client_index.jsp", "<a onclick=\"luban.go_to('lb/kld_list.jsp?dev=a','案例','1')\">案例</a>",
			"/lb/kld_list.jsp", "<p>案例</p>",
			"/lb/client_sf.jsp", "<p>找师傅</p>",
			"/lb/client_dd.jsp", "<a onclick=\"luban.go_to('lb/O_qiatan.jsp?o=1','洽谈','1')\">洽谈</a>",
			"/lb/client_kf.jsp", "<p>客服</p>",
			"/lb/client_wd.jsp", "<p id=\"nt\"></p><a onclick=\"luban.opgc2()\">头像</a>"
					+ "<a onclick=\"luban.to_repass()\">修改密码</a><a onclick=\"luban.gy()\">关于我们</a>"
					+ "<a onclick=\"luban.zx()\">退出</a><script>function setnt(t,i){nt.innerText=t;}"
					+ "function loadface(){location.reload();}luban.getnt();</script>",
			"/lb/O_qiatan.jsp", "<a onclick=\"luban.opgc2()\">照片</a><a ontouchstart=\"luban.lystart()\" "
					+ "ontouchend=\"luban.lyend()\">语音</a><div id=\"zy\"></div><script>luban.setkgid('1','1');"
					+ "function setzy(u,t){zy.innerHTML+=(t=='s'?'<audio src='+u+'>':'<img src='+u+'>');}</script>");

	private boolean checkCode(String tel, String code) {
		return code != null && code.equals(codes.get(tel));
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** Puts the text parts into p and gives the bytes of the file part. */
	private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> p) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2;
			int next = indexOf(body, sep, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				file = value;
			} else {
				p.put(name, new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return file;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> mapOf(String k1, Object v1, String k2, Object v2) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(k1, v1);
		m.put(k2, v2);
		return m;
	}

	static String json(Object o) {
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object e : (List<?>) o) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e));
			}
			return sb.append(']').toString();
		}
		if (o == null) {
			return "null";
		}
		return '"' + o.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
	}

	public static void main(String[] args) throws IOException {
		LubanServer s = new LubanServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1);
		s.start();
		System.out.println("stub server on 127.0.0.1:" + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] a = line.trim().split(" ", 2);
			String[] f = a.length > 1 ? a[1].split("\\|") : new String[0];
			if ("ts".equals(a[0]) && f.length == 4) {
				s.queue(f[0], f[1], f[2], f[3]);
			} else if ("row".equals(a[0]) && f.length > 1) {
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 1; i < f.length; i++) {
					row.put(f[i].split("=", 2)[0], f[i].split("=", 2)[1]);
				}
				s.addRow(f[0], row);
			} else {
				System.out.println("ts UID|URL|TIT|TXT  or  row TABLE|key=value|...");
			}
		}
	}
}
