package com.esri.arcgis.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for Azure Data Lake Store and its OAuth token endpoint, for the tests only, over HTTPS
 * on loopback. POST .../oauth2/token grants a bearer token for the one client id and key it knows
 * (client credentials); GET /webhdfs/v1/{path}?op=CHECKACCESS&amp;fsaction=rwx answers for the
 * bearer of a granted token: 200 when the path's permissions include the asked ones, 403 when they
 * do not, 404 for an unknown path, 401 without a valid token.
 */
public class DataLakeServer {
	private final String clientId;
	private final String clientKey;
	private final Map<String, String> permissions;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final HttpsServer server;

	/**
	 * @param permissions path to its permissions for the client, such as "/data" to "rwx"
	 */
	public DataLakeServer(String clientId, String clientKey, Map<String, String> permissions, SSLContext ssl) throws IOException {
		this.clientId = clientId;
		this.clientKey = clientKey;
		this.permissions = permissions;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/oauth2/token")) {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if ("client_credentials".equals(form.get("grant_type")) && clientId.equals(form.get("client_id"))
					&& clientKey.equals(form.get("client_secret"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"access_token\":\"" + token + "\"}");
			} else {
				send(exchange, 400, "{\"error\":\"invalid_client\",\"error_description\":\"The client id or secret is not valid.\"}");
			}
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			remoteException(exchange, 401, "AuthenticationFailedException", "The access token is not valid.");
		} else if (!path.startsWith("/webhdfs/v1") || !"CHECKACCESS".equalsIgnoreCase(query.get("op"))) {
			remoteException(exchange, 400, "IllegalArgumentException", "Only CHECKACCESS is served.");
		} else {
			String target = path.substring("/webhdfs/v1".length());
			String granted = permissions.get(target.isEmpty() ? "/" : target);
			String asked = query.getOrDefault("fsaction", "");
			if (granted == null) {
				remoteException(exchange, 404, "FileNotFoundException", "File/Folder does not exist: " + target);
			} else if (!allows(granted, asked)) {
				remoteException(exchange, 403, "AccessControlException", "Permission denied: " + asked + " on " + target);
			} else {
				send(exchange, 200, "");
			}
		}
	}

	private static boolean allows(String granted, String asked) {
		for (int i = 0; i < asked.length(); i++) {
			if (asked.charAt(i) != '-' && (i >= granted.length() || granted.charAt(i) != asked.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void remoteException(HttpExchange exchange, int status, String exception, String message) throws IOException {
		send(exchange, status, "{\"RemoteException\":{\"exception\":\"" + exception + "\",\"message\":\"" + message
				+ "\",\"javaClassName\":\"" + exception + "\"}}");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
