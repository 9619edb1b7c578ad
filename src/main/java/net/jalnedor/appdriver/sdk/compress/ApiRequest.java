/*
 * Base for SDK network requests. Subclasses supply the command, endpoint and extra params, and
 * buildUrl joins them with common device and config params and a query built with the site key,
 * then caches the URL. handleResponse maps the HTTP status and the Retry-After and Location
 * headers to a ResponseResult and may persist a refund deadline. handleResult then acts on that
 * result through a RequestListener. toJson and restoreParams carry the type and params through
 * storage, which isCompletedRequest uses with RequestFactory and compareWith to spot a request
 * already completed.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class ApiRequest extends BaseRequest implements Comparable {
	static final private String LABEL = "appdriver-log";

	private RequestType requestType;
	public String redirectUrl = null;
	private String cachedUrl;

	protected abstract String getEndpoint();

	protected abstract String getCommand(Context context) throws SdkException;

	protected abstract Map getExtraParams(Context context) throws SdkException;

	public ApiRequest(RequestType type, String suffix) {
		super(suffix);
		this.requestType = type;
	}

	/**
	 * Returns 0 only when type, suffix and params all match after sortParams drops click_id, and
	 * -1 otherwise, so it signals equality rather than an ordering. For example, two requests that
	 * differ only in click_id compare as 0.
	 */
	private int compareWith(ApiRequest other) {
		if (other.requestType != this.requestType)
			return -1;
		if (!other.suffix.equals(this.suffix))
			return -1;
		if (!sortParams(other.params).equals(sortParams(this.params)))
			return -1;
		return 0;
	}

	/**
	 * Copies only entries whose key and value are both non-null and non-empty, and reads them as
	 * String pairs. Example: {"uid":"42","x":""} becomes {"apr_iddp_uid":"42"}.
	 */
	protected static HashMap prefixKeys(HashMap payload) {

		HashMap newPayload = new HashMap();
		Iterator<Map.Entry<String, String>> iterator = payload.entrySet().iterator();
		String key;
		String val;
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			key = entry.getKey();
			val = entry.getValue();
			if (key == null || val == null || "".equals(key) || "".equals(val)) {
				continue;
			}
			newPayload.put("apr_iddp_" + key, val);
		}

		return newPayload;

	}

	private static SortedMap sortParams(Map params) {
		// Works on a copy so the caller's params keep click_id while it is left out of the
		// comparison.
		SortedMap map = new TreeMap(params);
		String[] targetKeys = {"click_id"};
		for (String k : targetKeys) {
			if (map.containsKey(k)) {
				map.remove(k);
			}
		}
		return map;
	}

	protected static String getBaseUrl(Context context) throws SdkException {
		if (SdkConfig.getInstance(context).isSandbox()) {
			// The sandbox base URL can be overridden with the system property sdk.sandbox.url.
			return System.getProperty("sdk.sandbox.url", "https://sandbox.appdriver.jp/");
		} else
			return "https://appdriver.jp/";
	}

	private static void saveRefundPeriod(Context context, int second) {
		long epoch = new Date().getTime();
		// The 1000L literal makes the multiplication long, so large second counts cannot overflow
		// int. Example: 3600 seconds stores now plus 3,600,000 ms.
		long refundLimit = (epoch + (second * 1000L));
		PrefStore store = new PrefStore(context);
		store.putString("REFUND_LIMIT", String.valueOf(refundLimit));
	}

	/**
	 * True while the stored deadline is now or later. The default "0" is the epoch, so with
	 * nothing stored it returns false, and an unparsable value is logged and also gives false.
	 */
	protected static boolean isRefundable(Context context) {
		PrefStore store = new PrefStore(context);
		boolean couldAppRefund = false;
		String dateTimeNumber = store.getString("REFUND_LIMIT", "0");
		try {
			long milliSeconds = Long.parseLong(dateTimeNumber);
			Date dateTime = new Date(milliSeconds);

			Date now = new Date();
			if (dateTime.compareTo(now) >= 0) {
				couldAppRefund = true;
			}
		} catch (NumberFormatException e) {
			Log.w(LABEL, "ignore refund limite date format warning", e);
		}
		return couldAppRefund;
	}

	@Override
	protected boolean canSend(Context context) throws SdkException {
		return false;
	}

	@Override
	protected ResponseResult handleResponse(Context context, HttpResponse response) {
		ResponseResult rValue = null;

		// A status of 400 or above means Retry. A 307 with a Location means Redirect, and a 200
		// means Retry when Retry-After is present and Success otherwise. Any other status, such as
		// 204 or 302, leaves the result null. Integer.parseInt throws NumberFormatException when
		// Retry-After is not a whole number of seconds.
		int statusCode = response.getStatusLine().getStatusCode();

		if (statusCode >= 400) {
			Log.i(LABEL, "failed to send, retry later");
			rValue = ResponseResult.Retry;

		} else if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT) {
			Header header = response.getFirstHeader("Retry-After");
			Header lHeader = response.getFirstHeader("Location");
			if (lHeader == null || lHeader.getValue().equals("")) {
				Log.e(LABEL, "cannot redirect without redirect url");
				rValue = ResponseResult.Failure;
			} else {
				if (header != null) {
					saveRefundPeriod(context, Integer.parseInt(header.getValue()));
				}
				redirectUrl = lHeader.getValue();
				rValue = ResponseResult.Redirect;
			}

		} else if (statusCode == HttpStatus.SC_OK) {
			Header header = response.getFirstHeader("Retry-After");

			if (header != null) {
				saveRefundPeriod(context, Integer.parseInt(header.getValue()));
				rValue = ResponseResult.Retry;
			} else {
				Log.i(LABEL, "request complete");
				rValue = ResponseResult.Success;
			}

		}
		return rValue;
	}

	/**
	 * 产生带有参数列表和固定格式的URL
	 *
	 * @return 该请求的完整的URL
	 */
	@Override
	protected final String buildUrl(Context context) throws SdkException {
		// The URL is built once per object, so later changes to params or redirectUrl do not alter
		// it.
		if (cachedUrl == null) {
			SdkConfig config = SdkConfig.getInstance(context);

			String command = getCommand(context);
			String endpoint = getEndpoint();

			int siteId = config.getSiteId();
			String key = config.getSiteKey();
			StringBuilder urlStringBuilder = new StringBuilder();
			// Example: command "C", endpoint "E", site id 12 and suffix "S" give the path
			// "CE.12S".
			urlStringBuilder.append(command).append(endpoint).append(".").append(siteId).append(this.suffix);
			// Params are filled only when empty, so params put back by restoreParams are used as
			// is and are not merged with fresh common params.
			if (this.params.size() == 0) {

				Map commonParams = buildCommonParams(context);
				if (commonParams != null)
					params.putAll(commonParams);
				Map extraParams = getExtraParams(context);
				if (extraParams != null)
					params.putAll(extraParams);
			}

			String queryString = null;
			try {
				queryString = QueryBuilder.build(params, key);
			} catch (UnsupportedEncodingException e) {
				Log.e(LABEL, "make request url failed", e);
			} catch (NoSuchAlgorithmException e) {
				Log.e(LABEL, "make request url failed", e);
			}

			// If building the query throws an encoding or digest error, the URL is cached with no
			// query string at all instead of failing.
			if (queryString != null) {
				urlStringBuilder.append("?");
				urlStringBuilder.append(queryString);
			}

			cachedUrl = urlStringBuilder.toString();
		}

		return cachedUrl;
	}

	/**
	 * 产生通过所有请求共有的参数
	 *
	 * @return 公共参数
	 */
	protected Map buildCommonParams(Context context) throws SdkException {
		// The "privileged" value is the "0" or "1" flag from isRooted. Example refresh value:
		// refresh time 5 and redirect "r" give "5;URL=r".
		SdkConfig config = SdkConfig.getInstance(context);
		HashMap params = new HashMap();
		params.put("sdk", "6.0.2");
		params.put("app", config.getAppVersion());
		params.put("carrier", config.getCarrierName());
		params.put("spn", config.getSimOperatorName());
		params.put("system", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		params.put("privileged", config.isRooted());

		// A redirect URL set by handleResponse takes precedence. Otherwise any non-zero mode needs
		// the meta-data scheme URL and throws SdkException without it.
		if (redirectUrl != null) {
			params.put("refresh", config.getRefreshTime() + ";" + "URL=" + redirectUrl);
		} else if (config.getMode() != 0) {
			if (config.getSchemeUrl() == null) {
				throw new SdkException("meta-data scheme/host is required");
			}
			params.put("refresh", config.getRefreshTime() + ";" + "URL=" + config.getSchemeUrl());
		}

		params.put("identifier", config.getUuid());

		String advertisingId = config.getAdvertisingId();
		// The idfa and tracking flag are sent only after fetchAdvertisingId has found an id.
		if (advertisingId != null) {
			params.put("idfa", advertisingId);
			params.put("advertiser_tracking_enabled", String.valueOf(config.getAdTrackingEnabled()));
		}
		if (config.getTrackingFlag() != null) {
			params.put("verbose", String.valueOf(config.getTrackingFlag()));
		}
		return params;
	}

	/**
	 * The inverse of restoreParams, which reads each value back with getString, so restored params
	 * come back as strings.
	 */
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", requestType.name());
		JSONObject jParams = new JSONObject();
		for (String key : (Set<String>) params.keySet()) {
			jParams.put(key, params.get(key));
		}
		json.put("params", jParams);
		return json;
	}

	/**
	 * @return "[" + this.requestType + "]:" + this.cachedUrl
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		// cachedUrl is null until buildUrl runs, so before that this prints "[TYPE]:null".
		buff.append("[").append(requestType.name()).append("]:").append(cachedUrl);
		return buff.toString();
	}


	/**
	 * 判断该请求是否已经完结
	 *
	 * @return 完结－>true 否则－>false
	 */
	protected final boolean isCompletedRequest(Context context) {
		PrefStore store = new PrefStore(context);
		// The stored JSON is expected to hold "list_req_completed", an array of objects in the
		// toJson shape. The loop stops at the first entry that compares equal, and a JSON error is
		// logged and yields false.
		JSONObject reqJson = store.getJson("ACHIEVE_COMPLETED");
		boolean isCompleted = false;
		if (reqJson != null) {
			try {
				RequestFactory factory = new RequestFactory();
				JSONArray jsonArray = reqJson.optJSONArray("list_req_completed");//{"type","params"}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					ApiRequest completedReq = factory.create(context, jsonObj);
					if (compareWith(completedReq) == 0) {
						isCompleted = true;
					} else {
						isCompleted = false;
					}
					if (isCompleted) {
						break;
					}
				}
			} catch (JSONException e) {
				Log.w(LABEL, "ignore completed reqs JSON format warning", e);
			}
		}
		return isCompleted;
	}

	/**
	 * 把网络请求中的Response中的内容反映到该ApiRequest对象中
	 *
	 * @param result  （Success/Failure/Retry/Redirect/Canceled）
	 * @param listener RequestListener
	 */
	public void handleResult(Context context, ResponseResult result, RequestListener listener) throws SdkException {
		String msg = "request result:" + result.name();
		Log.i(LABEL, msg);
		PrefStore store;
		// Success and Canceled only log. Failure removes the listener's key from PrefStore before
		// calling onFailure. Retry calls onRetry only while getRetryCount is positive. Redirect
		// hands redirectUrl to the listener.
		switch (result) {
			case Success:
				break;
			case Failure:
				store = new PrefStore(context);
				store.remove(listener.getKey());//failed remove
				listener.onFailure();
				break;
			case Retry:
				if (this.getRetryCount() > 0) {
					Log.i(LABEL, "retrial count down = " + this.retryCount);
					listener.onRetry(this);
				} else {
					Log.w(LABEL, "abandon for retrial");
				}
				break;
			case Redirect:
				listener.redirectUrl = this.redirectUrl;
				break;
			case Canceled:
				msg = this.requestType.name() + " is already completed.";
				Log.i(LABEL, msg);
				break;
			default:
				throw new SdkException("unknown http response status:" + result.name());
		}
	}

	@Override
	public int compareTo(Object o) {
		return compareWith((ApiRequest) o);
	}

	/**
	 * getJSONObject throws JSONException when "params" is missing, and each value is put back as a
	 * string through putParam.
	 */
	public final void restoreParams(JSONObject jsonObject) throws JSONException {
		JSONObject params = jsonObject.getJSONObject("params");
		Iterator iterator = params.keys();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			this.putParam(key, params.getString(key));
		}
	}
}
