/*
 * Stand-in for the club's web portal, which can't be had here. It listens on localhost only and
 * answers the app's login and registration requests for real, with the accounts kept in memory.
 * Started with a basic-auth user, as the dev system, it asks every request for HTTP basic auth.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStandIn {

	public enum State { ACTIVE, PENDING, INACTIVE }

	private static class Account {
		final String password;
		final String language;
		final String country;
		final State state;

		Account(String password, String language, String country, State state) {
			this.password = password;
			this.language = language;
			this.country = country;
			this.state = state;
		}
	}

	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	private final HttpServer server;
	private final String authorization;

	/** Starts on a free localhost port; a null authUser asks for no basic auth. */
	public PortalStandIn(String authUser, String authPassword) throws IOException {
		authorization = authUser == null ? null
			: "Basic " + Base64.getEncoder().encodeToString((authUser + ":" + authPassword).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/app/login", new FormHandler() {
			@Override
			String answer(Map<String, String> form, HttpExchange exchange) {
				return login(form.get("username"), form.get("password"), exchange);
			}
		});
		server.createContext("/app/registration", new FormHandler() {
			@Override
			String answer(Map<String, String> form, HttpExchange exchange) {
				return register(form, exchange);
			}
		});
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void addAccount(String email, String password, String language, String country, State state) {
		accounts.put(email, new Account(password, language, country, state));
	}

	public boolean hasAccount(String email) {
		return accounts.containsKey(email);
	}

	public void stop() {
		server.stop(0);
	}

	private String login(String email, String password, HttpExchange exchange) {
		Account account = email == null ? null : accounts.get(email);
		if (account == null || !account.password.equals(password)) {
			return "5";
		}
		if (account.state != State.ACTIVE) {
			return stateCode(account.state);
		}
		startSession(exchange);
		return account.language + "_" + account.country;
	}

	private String register(Map<String, String> form, HttpExchange exchange) {
		String email = form.get("email");
		String password = form.get("password");
		if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
			return "5";
		}
		Account known = accounts.get(email);
		if (known != null) {
			return known.state == State.ACTIVE ? "2" : stateCode(known.state);
		}
		addAccount(email, password, form.get("languageIso2"), form.get("countryIso2"), State.ACTIVE);
		startSession(exchange);
		return "1";
	}

	private static String stateCode(State state) {
		return state == State.PENDING ? "3" : "4";
	}

	private static void startSession(HttpExchange exchange) {
		exchange.getResponseHeaders().add("Set-Cookie", "CLUBSESSION=" + UUID.randomUUID() + "; Path=/");
	}

	private abstract class FormHandler implements HttpHandler {

		abstract String answer(Map<String, String> form, HttpExchange exchange);

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> form = parseForm(exchange.getRequestBody());
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && !authorization.equals(auth)) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"dev\"");
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			byte[] body = answer(form, exchange).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
