/*
 * Stand-in for the app's own backend (the real service can't be had): a small HTTP server on the JDK's
 * com.sun.net.httpserver. POST /api answers the app's "chuanba_*" methods from what it has been told (kept in memory);
 * GET serves the uploaded images (/img/...), rule.html, help.html, the event pages and the update package.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import backend.Store.Activity;
import backend.Store.User;

public final class BackendServer {
	private final HttpServer server;
	private final ExecutorService pool;
	private final Store st;
	private final List<Api> apis;

	private BackendServer(int port) throws IOException {
		st = new Store();
		st.versionCode = Integer.getInteger("backend.versioncode", 1);
		st.versionName = System.getProperty("backend.versionname", "1.0");
		st.updateType = System.getProperty("backend.updatetype", "2");
		st.updateContent = System.getProperty("backend.updatecontent", "");
		apis = Arrays.<Api> asList(new UserApi(st), new PicApi(st), new SocialApi(st), new MsgApi(st), new CircleApi(st), new RankApi(st));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static BackendServer start(int port) {
		try {
			BackendServer b = new BackendServer(port);
			b.server.start();
			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		try (Stream<Path> files = Files.walk(st.dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			// a temp folder left behind is harmless
		}
	}

	/** Puts a user on the admin list that getlastversion hands out (picture review, hiding pictures and comments). */
	public void setAdmin(String userId) {
		synchronized (st) {
			st.admins.add(Integer.parseInt(userId.trim()));
		}
	}

	/** Creates a staff account (the client gives ids 1..15 staff powers) that can log in; returns its id. */
	public String addStaff(String nickname, String password) {
		synchronized (st) {
			for (int id = 1; id <= 15; id++)
				if (!st.users.containsKey(id)) {
					User u = st.newUser(id);
					u.nickname = nickname;
					u.nickChanged = true;
					u.pswd = password;
					return String.valueOf(id);
				}
			throw new IllegalStateException("all staff ids are taken");
		}
	}

	/** The version getlastversion offers; updateType "1" shown on manual checks only, "3" forced. */
	public void setLatestVersion(int code, String name, String updateType, String content) {
		synchronized (st) {
			st.versionCode = code;
			st.versionName = name;
			st.updateType = updateType;
			st.updateContent = content;
		}
	}

	public static void main(String[] a) throws InterruptedException {
		BackendServer b = start(a.length > 0 ? Integer.parseInt(a[0]) : 18080);
		System.out.println(b.getBaseUrl());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
			if (path.equals("/api") || path.equals("/api/")) {
				api(ex, base);
			} else if (path.equals("/rule.html")) {
				send(ex, 200, "text/html; charset=utf-8", page("社区公约", RULES));
			} else if (path.equals("/help.html")) {
				send(ex, 200, "text/html; charset=utf-8", page("帮助", help()));
			} else if (path.matches("/activity/\\d+\\.html")) {
				activity(ex, Integer.parseInt(path.replaceAll("\\D", "")));
			} else if (path.startsWith("/img/")) {
				byte[] data = st.read(path.substring(5));
				if (data == null)
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : "image/jpeg", data);
			} else if (path.startsWith("/download/") && path.endsWith(".apk")) {
				send(ex, 200, "application/vnd.android.package-archive", apk());
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=utf-8", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String base) throws IOException {
		Req r = new Req();
		r.base = base;
		byte[] body = Req.readAll(ex.getRequestBody());
		if (ex.getRequestURI().getRawQuery() != null)
			r.parseForm(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/") && type.contains("boundary=")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim();
			r.parseMultipart(body, boundary.replace("\"", ""));
		} else {
			r.parseForm(new String(body, StandardCharsets.UTF_8));
		}
		Map<String, Object> res = dispatch(r);
		Map<String, Object> top = Json.o("code", res.get("code"), "msg", res.get("msg"), "response", res);
		send(ex, 200, "application/json; charset=utf-8", Json.write(top).getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, Object> dispatch(Req r) {
		String method = r.s("method");
		Map<String, Object> res = null;
		synchronized (st) {
			try {
				for (Api a : apis)
					if ((res = a.call(method, r)) != null)
						break;
				if (res == null)
					res = Json.fail("不支持的方法：" + method);
			} catch (Json.Fail f) {
				res = Json.fail(f.getMessage());
			} catch (Exception e) {
				res = Json.fail("服务器开小差了，请稍后再试");
			}
		}
		if (!"0".equals(res.get("code"))) {
			// screens read these containers before they look at the code
			Map<String, Object> empty = Json.o("imageinfo", Json.o("totalcount", 0, "lastid", 0, "imagelist", Json.a(), "imageidlist",
					Json.a()), "userinfo", Json.o("totalcount", 0, "lastid", 0, "pagesize", 20, "userlist", Json.a()), "dateinfo",
					Json.o("totalcount", "0", "lastmkdate", "", "datelist", Json.a()), "imagelist", Json.a(), "activitylist", Json.a(),
					"paihangbanglist", Json.a(), "taglist", Json.a(), "giftinfo", Json.o("giftlist", Json.a()));
			for (Map.Entry<String, Object> e : empty.entrySet())
				res.putIfAbsent(e.getKey(), e.getValue());
		}
		return res;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] page(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static final String RULES = "<ol><li>请上传本人拍摄或有权使用的照片，尊重他人肖像和版权。</li>"
			+ "<li>禁止发布色情、暴力、广告及违法内容，违规照片和评论会被隐藏。</li>"
			+ "<li>文明评论、友善交流，不得辱骂、骚扰其他衣友。</li>"
			+ "<li>搭配秀须为本人全身搭配照，自拍秀须为本人照片，经审核后展示。</li>"
			+ "<li>多次违规的账号将被限制使用。</li></ol>";

	private String help() {
		return "<h3 id=\"Q1_1\">如何发布照片？</h3><p>点底部的拍照按钮，用手机实拍或从相册选择，每天最多发布" + Store.PICS_PER_DAY + "张，"
				+ "搭配秀和自拍秀每天各可申请" + Store.DAPEI_PER_DAY + "张。</p>"
				+ "<h3 id=\"Q2_1\">如何获得积分？</h3><p>每天第一次打开应用 +1 分；第一次把昵称改成自己的昵称 +5 分；发布一张照片 +2 分；"
				+ "发表一条评论或回复 +1 分；收到礼物时获得礼物的积分，送出礼物扣减相应积分。</p>"
				+ "<p>等级由积分决定：达到 Lv N 需要 5×N×N 分（Lv1 需 5 分，Lv2 需 20 分，Lv3 需 45 分……）。</p>"
				+ "<h3 id=\"Q3_1\">什么是粉丝圈？</h3><p>关注对方即可进入TA的粉丝圈，查看圈内专享照片、公告和留言。</p>";
	}

	private void activity(HttpExchange ex, int id) throws IOException {
		Activity a;
		String who = "";
		synchronized (st) {
			a = st.activities.get(id);
			String q = ex.getRequestURI().getQuery();
			if (q != null)
				for (String part : q.split("[&@]"))
					if (part.startsWith("userid=")) {
						try {
							User u = st.users.get(Integer.parseInt(part.substring(7).trim()));
							who = u == null ? "" : u.nickname;
						} catch (NumberFormatException e) {
							// not a user
						}
					}
		}
		if (a == null) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "text/html; charset=utf-8", page(a.title, (who.isEmpty() ? "" : "<p>你好，" + who + "</p>") + "<p>" + a.text
				+ "</p><img src=\"/img/act/" + a.id + ".png\" width=\"100%\">"));
	}

	/** A small package file for the version on offer (not a real APK). */
	private byte[] apk() throws IOException {
		String text;
		synchronized (st) {
			text = "versionCode=" + st.versionCode + "\nversionName=" + st.versionName + "\n";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("assets/version.txt"));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}
