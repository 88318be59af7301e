package com.esri.arcgis.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Alibaba Cloud object store (OSS), for the tests only: it answers ListBuckets
 * (GET /) on loopback after checking the request's OSS signature (HMAC-SHA1 over the method, the
 * Content-MD5, Content-Type and Date headers, the x-oss- headers and the resource) against one
 * access key pair. Every other request is refused.
 */
public class OssServer {
	private final String accessKeyId;
	private final String accessKeySecret;
	private final List<String> buckets;
	private final HttpServer server;

	public OssServer(String accessKeyId, String accessKeySecret, List<String> buckets) throws IOException {
		this.accessKeyId = accessKeyId;
		this.accessKeySecret = accessKeySecret;
		this.buckets = buckets;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (!"GET".equals(exchange.getRequestMethod()) || !"/".equals(exchange.getRequestURI().getPath())) {
			error(exchange, 405, "MethodNotAllowed", "Only ListBuckets is served.");
		} else if (authorization == null || !authorization.startsWith("OSS " + accessKeyId + ":")) {
			error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
		} else if (!authorization.substring(("OSS " + accessKeyId + ":").length()).equals(sign(exchange))) {
			error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
		} else {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListAllMyBucketsResult>"
					+ "<Owner><ID>" + accessKeyId + "</ID><DisplayName>" + accessKeyId + "</DisplayName></Owner><Buckets>");
			for (String bucket : buckets) {
				xml.append("<Bucket><Name>").append(bucket).append("</Name><CreationDate>2026-01-01T00:00:00.000Z</CreationDate>")
						.append("<Location>oss-local</Location><ExtranetEndpoint>127.0.0.1</ExtranetEndpoint>")
						.append("<IntranetEndpoint>127.0.0.1</IntranetEndpoint><StorageClass>Standard</StorageClass></Bucket>");
			}
			send(exchange, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
		}
	}

	private String sign(HttpExchange exchange) {
		TreeMap<String, String> signed = new TreeMap<>();
		signed.put("content-md5", "");
		signed.put("content-type", "");
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			String key = header.getKey().toLowerCase();
			if (key.equals("content-md5") || key.equals("content-type") || key.equals("date") || key.startsWith("x-oss-")) {
				signed.put(key, header.getValue().get(0).trim());
			}
		}
		StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n');
		for (Map.Entry<String, String> header : signed.entrySet()) {
			canonical.append(header.getKey().startsWith("x-oss-") ? header.getKey() + ":" + header.getValue() : header.getValue()).append('\n');
		}
		canonical.append('/');
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
				+ "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.getResponseHeaders().set("x-oss-request-id", "0");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
