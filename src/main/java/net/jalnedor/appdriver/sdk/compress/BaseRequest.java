/*
 * Runs one HTTP GET for a subclass, which builds the URL, decides whether to send and maps the
 * response to a ResponseResult. send calls these in order: buildUrl, canSend, the GET without
 * redirects, then handleResponse. params is filled by buildUrl and putParam and read when the URL
 * is built, and retryCount counts the GETs left.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

abstract public class BaseRequest {
	static final private String LABEL = "appdriver-log";

	protected final String suffix;
	/**
	 * A HashMap, so a later put of the same key replaces the earlier value.
	 */
	protected final Map params = new HashMap();
	/**
	 * Drops by one on each GET actually made, so three sends leave it at 0.
	 */
	protected int retryCount = 3;

	public BaseRequest(String suffix) {
		this.suffix = suffix;
	}

	protected abstract boolean canSend(Context context) throws SdkException;

	protected abstract ResponseResult handleResponse(Context context, HttpResponse response);

	protected abstract String buildUrl(Context context) throws SdkException;

	public final int getRetryCount() {
		return retryCount;
	}

	public final void putParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * The URL is built first, so that canSend compares filled params. Each send counts the retry
	 * count down by one. Redirects are not followed: a 307 reaches handleResponse.
	 */
	public final ResponseResult send(Context context) throws SdkException {
		String url = buildUrl(context);
		if (!canSend(context)) {
			return ResponseResult.Canceled;
		}
		// Counted only after canSend agrees, so a Canceled request keeps its count.
		retryCount--;
		// Each call makes its own client, and the finally block shuts it down on every path,
		// including an exception thrown by handleResponse.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpClientParams.setRedirecting(client.getParams(), false);
		try {
			return handleResponse(context, client.execute(new HttpGet(url)));
		} catch (IOException e) {
			// A network failure is not thrown but becomes Retry, so the caller can keep the
			// request and send it again.
			Log.w(LABEL, "failed to send, retry later", e);
			return ResponseResult.Retry;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
