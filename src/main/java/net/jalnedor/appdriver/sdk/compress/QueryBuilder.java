package net.jalnedor.appdriver.sdk.compress;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final public class QueryBuilder {

	/**
	 * Params sorted by name, null or empty values left out, each "name=value" URL-encoded and
	 * joined by "&", then signed: "&digest=" + hex SHA-256 of the query followed by the key.
	 */
	public static String build(Map params, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry entry : (Set<Map.Entry>) new TreeMap(params).entrySet()) {
			Object value = entry.getValue();
			if (value == null || "".equals(value)) {
				continue;
			}
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(URLEncoder.encode(entry.getKey().toString(), "UTF-8")).append("=")
					.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((query + key).getBytes("UTF-8"));
		return query.append("&digest=").append(String.format("%064x", new BigInteger(1, hash))).toString();
	}
}
