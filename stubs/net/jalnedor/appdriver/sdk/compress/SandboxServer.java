package net.jalnedor.appdriver.sdk.compress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;

/**
 * Plain stand-in for the ad network's sandbox server, on 127.0.0.1 at a port the system chooses.
 * GET /switch.SITE answers the switch ("on" unless a test sets it off). Any other GET answers 403
 * when its digest is not the query signed with the site key, 307 to the URL in its "refresh" param
 * when it has one, else 200. Point the SDK at it with the system property sdk.sandbox.url = url().
 */
public class SandboxServer implements HttpHandler {
	private final HttpServer server;
	private final String siteKey;
	public String superSwitch = "on";
	public int requests = 0;
	public String lastQuery;

	public SandboxServer(String siteKey) throws IOException {
		this.siteKey = siteKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests++;
		String body = "";
		int status = 200;
		if (exchange.getRequestURI().getPath().startsWith("/switch.")) {
			body = superSwitch;
		} else {
			lastQuery = exchange.getRequestURI().getRawQuery();
			int digestAt = lastQuery == null ? -1 : lastQuery.lastIndexOf("&digest=");
			if (digestAt < 0 || !lastQuery.substring(digestAt + 8).equals(sign(lastQuery.substring(0, digestAt)))) {
				status = 403;
			} else {
				for (String pair : lastQuery.substring(0, digestAt).split("&")) {
					String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
					if (pair.startsWith("refresh=") && value.contains("URL=")) {
						exchange.getResponseHeaders().add("Location", value.substring(value.indexOf("URL=") + 4));
						status = 307;
					}
				}
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String sign(String query) throws IOException {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((query + siteKey).getBytes("UTF-8"));
			return String.format("%064x", new BigInteger(1, hash));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
