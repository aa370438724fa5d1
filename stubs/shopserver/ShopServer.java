/*
 * Stand-in for the shop's server, which is not part of this project: one JDK HttpServer on
 * port 80 of this machine for both of the shop's hosts (stubs/hosts points them here). It keeps
 * its members in memory, seeded from stubs/shopserver/members.txt, and answers the password
 * reminder, the sign-in and the registration as the app reads them.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShopServer {

	private static final String MEMBERS_FILE = "stubs/shopserver/members.txt";

	private static HttpServer server;

	private final Map<String, Member> membersByEmail = new LinkedHashMap<>();
	private int lastId;

	private static final class Member {
		final int id;
		final String email;
		final String password;
		final String name;

		Member(int id, String email, String password, String name) {
			this.id = id;
			this.email = email;
			this.password = password;
			this.name = name;
		}
	}

	/** Starts the server once for this class loader; later calls find it running. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		ShopServer shop = new ShopServer();
		for (String line : Files.readAllLines(Paths.get(MEMBERS_FILE), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] f = line.split("\t");
				shop.add(new Member(Integer.parseInt(f[0]), f[1], f[2], f[3]));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/inc/islemler/islem_sifremihatirlat.asp", shop::remind);
		server.createContext("/Login", shop::login);
		server.createContext("/Register", shop::register);
		server.start();
	}

	private synchronized void add(Member member) {
		membersByEmail.put(member.email, member);
		lastId = Math.max(lastId, member.id);
	}

	/** The reminder: a known e-mail gets its password mailed (printed here) and "ok"; any other gets "yok". */
	private synchronized void remind(HttpExchange exchange) throws IOException {
		Member member = membersByEmail.get(form(exchange).get("email"));
		if (member == null) {
			answer(exchange, "yok");
			return;
		}
		System.out.println("To: " + member.email + "\nSubject: Şifre hatırlatma\n\nSayın " + member.name
				+ ", şifreniz: " + member.password + "\n");
		answer(exchange, "ok");
	}

	/** The sign-in: the right e-mail and password get "ok" and the session's cookies. */
	private synchronized void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		Member member = membersByEmail.get(form.get("email"));
		if (member == null || !member.password.equals(form.get("pass"))) {
			answer(exchange, "E-posta veya şifre hatalı.");
			return;
		}
		signIn(exchange, member);
	}

	/** The registration, its fields in the query string: a new e-mail becomes a member, signed in at once. */
	private synchronized void register(HttpExchange exchange) throws IOException {
		Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
		String email = query.getOrDefault("email", "");
		if (membersByEmail.containsKey(email)) {
			answer(exchange, "Bu E-posta adresi zaten kullanılıyor.");
			return;
		}
		Member member = new Member(lastId + 1, email, query.getOrDefault("pass", ""),
				query.getOrDefault("name", "") + " " + query.getOrDefault("surname", ""));
		add(member);
		signIn(exchange, member);
	}

	private static void signIn(HttpExchange exchange, Member member) throws IOException {
		exchange.getResponseHeaders().add("Set-Cookie", "uid=" + member.id + "; Path=/");
		exchange.getResponseHeaders().add("Set-Cookie", "pass=\"" + member.password + "\"; Path=/");
		answer(exchange, "ok");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> decode(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
