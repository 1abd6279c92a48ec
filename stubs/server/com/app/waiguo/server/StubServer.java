/*
 * Stand-in for the app's backend: a small HTTP server on a free port of 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) answering every endpoint the app calls from an in-memory store. Only the
 * path of a request matters; POST bodies are form-encoded, uploads multipart/form-data. Uploaded
 * files are served back under /files/; flag and language icons under /icons/ are placeholders.
 */
package com.app.waiguo.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {
	/** Paths answered without a known token. */
	private static final List<String> OPEN = Arrays.asList("user/login", "user/create", "sendMail", "checkCode",
			"user/changepassword", "thirdLogin", "config/languages");
	private static StubServer instance;

	private final HttpServer http;
	private final Gson gson = new Gson();
	private Store store = new Store();
	private final Set<String> failing = new HashSet<String>();

	private StubServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "stub-server");
				thread.setDaemon(true);
				return thread;
			}
		}));
		// Started from a daemon thread, whose flag the server's dispatcher thread takes, so the
		// server never keeps the JVM alive.
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				http.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the server once; later calls return the running one. */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Forgets every account, message and upload. */
	public synchronized void reset() {
		store = new Store();
	}

	/**
	 * Answers these paths with a server error (500), as a failing server or network would, and the
	 * translation service's path with an answer (a 200) that holds no result; none clears it.
	 */
	public synchronized void fail(String... paths) {
		failing.clear();
		failing.addAll(Arrays.asList(paths));
	}

	/** The last code mailed to this address by sendMail, or null. */
	public synchronized String lastMailCode(String email) {
		return store.mailCodes.get(email.toLowerCase());
	}

	/** Adds an official notice, shown to every user under the messages. */
	public synchronized void addNotice(String text) {
		Store.Notice notice = new Store.Notice();
		notice.id = store.nextId++;
		notice.msg = text;
		notice.time = Store.now();
		store.notices.add(notice);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (this) {
				if (failing.contains(path) && path.equals("api/trans/vip/translate")) {
					send(exchange, 200, "application/json; charset=UTF-8",
							"{}".getBytes("UTF-8"));
					return;
				}
				if (failing.contains(path)) {
					send(exchange, 500, "text/plain", new byte[0]);
					return;
				}
			}
			if (path.startsWith("files/")) {
				byte[] file;
				synchronized (this) {
					file = store.files.get(path.substring(6));
				}
				send(exchange, file == null ? 404 : 200, contentType(path), file == null ? new byte[0] : file);
				return;
			}
			if (path.startsWith("icons/")) {
				send(exchange, 200, "image/png", icon(path.substring(6)));
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Object[] upload = null;
			if (type != null && type.contains("multipart/form-data")) {
				upload = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), params);
			} else {
				parseForm(new String(body, "ISO-8859-1"), params);
			}
			Object answer;
			if (path.equals("api/trans/vip/translate")) {
				answer = Translation.answer(params);
			} else if (path.startsWith("sns/")) {
				answer = WeChatSignIn.answer(path, params);
			} else {
				synchronized (this) {
					answer = answer(path, params, upload);
				}
			}
			if (answer == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes("UTF-8"));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private Object answer(String path, Map<String, String> p, Object[] upload) {
		Store.Account me = store.byToken(p.get("token"));
		if (me == null && !OPEN.contains(path)) {
			return Store.err(-1);
		}
		if (path.equals("image/upload")) {
			if (upload == null) {
				return Store.err(-1);
			}
			String name = store.nextId++ + extension((String) upload[0]);
			store.files.put(name, (byte[]) upload[1]);
			return Store.ok(Store.obj("url", "http://files.app.example/files/" + name));
		}
		Object answer = AccountApi.answer(store, path, p, me);
		if (answer == null) {
			answer = LanguageApi.answer(store, path, p, me);
		}
		if (answer == null) {
			answer = FriendApi.answer(store, path, p, me);
		}
		if (answer == null) {
			answer = ChatApi.answer(store, path, p, me);
		}
		return answer;
	}

	/** A placeholder icon: one solid disc whose colour follows from the icon's name. */
	private static byte[] icon(String name) throws IOException {
		int size = 32;
		float hue = ((name.hashCode() * 0x9E3779B9) >>> 8) / (float) (1 << 24);
		int colour = Color.HSBtoRGB(hue, 0.7f, 0.85f);
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				double dx = x - size / 2 + 0.5, dy = y - size / 2 + 0.5;
				image.setRGB(x, y, dx * dx + dy * dy <= size * size / 4 ? colour : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String extension(String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot).toLowerCase();
	}

	private static String contentType(String path) {
		String ext = extension(path);
		if (ext.equals(".jpg") || ext.equals(".jpeg")) {
			return "image/jpeg";
		} else if (ext.equals(".png")) {
			return "image/png";
		} else if (ext.equals(".amr")) {
			return "audio/amr";
		}
		return "application/octet-stream";
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/** Puts the text parts into params and returns the file part as {file name, bytes}, or null. */
	private static Object[] parseMultipart(byte[] body, String boundary, Map<String, String> params)
			throws IOException {
		// ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
		String text = new String(body, "ISO-8859-1");
		Object[] file = null;
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = headerValue(headers, "name");
			String fileName = headerValue(headers, "filename");
			if (fileName != null) {
				file = new Object[] { fileName, content.getBytes("ISO-8859-1") };
			} else if (name != null) {
				params.put(name, new String(content.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
		return file;
	}

	private static String headerValue(String headers, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
