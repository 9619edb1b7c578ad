/*
 * Rebuilds a kept request from its JSON. Only the Achieve type is known, and any other type name
 * throws JSONException. The params come back through restoreParams, not the constructor.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final public class RequestFactory {

	/**
	 * Restores a request from the {"type", "params"} JSON that ApiRequest.toJson writes.
	 */
	public ApiRequest create(Context context, JSONObject json) throws JSONException {
		String type = json.getString("type");
		if (!RequestType.Achieve.name().equals(type)) {
			throw new JSONException("unknown request type:" + type);
		}
		// The payload is empty because restoreParams puts back every param that toJson saved.
		ApiRequest request = new AchieveRequest(new HashMap());
		request.restoreParams(json);
		return request;
	}
}
