package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests, keeps each one's JSON under its key while it is in flight and records the
 * completed ones under "ACHIEVE_COMPLETED", where ApiRequest.isCompletedRequest reads them.
 */
public class RequestListener {
	static final private String LABEL = "appdriver-log";

	public String redirectUrl = null;
	private final Context context;
	private final String key;

	public RequestListener(Context context, String key) {
		this.context = context;
		this.key = key;
	}

	public final String getKey() {
		return key;
	}

	/**
	 * A request that ends in Retry stays kept under the key, for sendPending; Failure is removed
	 * by ApiRequest.handleResult, the other results here.
	 */
	public void send(ApiRequest request) throws SdkException {
		PrefStore store = new PrefStore(context);
		ResponseResult result;
		try {
			request.buildUrl(context);
			JSONObject json = request.toJson();
			store.putString(key, json.toString());
			result = request.send(context);
			if (result == ResponseResult.Success) {
				JSONObject completed = store.getJson("ACHIEVE_COMPLETED");
				if (completed == null) {
					completed = new JSONObject();
				}
				JSONArray list = completed.optJSONArray("list_req_completed");
				if (list == null) {
					list = new JSONArray();
					completed.put("list_req_completed", list);
				}
				list.put(json);
				store.putString("ACHIEVE_COMPLETED", completed.toString());
			}
		} catch (JSONException e) {
			throw new SdkException(e.getMessage());
		}
		if (result != ResponseResult.Retry && result != ResponseResult.Failure) {
			store.remove(key);
		}
		request.handleResult(context, result, this);
	}

	/**
	 * Sends again the request still kept under the key, with its params unchanged.
	 */
	public void sendPending() throws SdkException {
		JSONObject json = new PrefStore(context).getJson(key);
		if (json != null) {
			try {
				send(new RequestFactory().create(context, json));
			} catch (JSONException e) {
				Log.w(LABEL, "ignore pending request JSON format warning", e);
			}
		}
	}

	public void onRetry(ApiRequest request) throws SdkException {
		send(request);
	}

	public void onFailure() {
		Log.w(LABEL, "request failed");
	}
}
