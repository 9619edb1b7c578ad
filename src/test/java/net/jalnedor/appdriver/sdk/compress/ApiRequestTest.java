/*
 * Checks ApiRequest through AchieveRequest: how the URL is signed, what each mode needs, the JSON
 * round trip with compareTo, and how HTTP statuses map to results. Each test starts with no
 * SdkConfig instance and with a carrier and SIM on the device.
 */
package net.jalnedor.appdriver.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Without this an instance from an earlier test would stay, because a second init keeps
		// the first instance.
		SdkConfigTest.drop();
		context = RuntimeEnvironment.getApplication();
		SdkConfigTest.putCarrier(context);
	}

	private static AchieveRequest request(String os) {
		HashMap payload = new HashMap();
		payload.put("os", os);
		// The empty value checks that empty params are left out of the query.
		payload.put("empty", "");
		return new AchieveRequest(payload);
	}

	/**
	 * Headers come in name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static HttpResponse response(int status, String... headers) {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
		for (int i = 0; i < headers.length; i += 2) {
			response.addHeader(headers[i], headers[i + 1]);
		}
		return response;
	}

	@Test
	public void buildUrlSignsPathAndParams() throws Exception {
		SdkConfig.init(context, 12, "key", 0, 0);
		String url = request("android").buildUrl(context);
		assertTrue(url, url.startsWith("https://appdriver.jp/achieve.12?"));
		// The part between '?' and "&digest=" is the part that is signed.
		String query = url.substring(url.indexOf('?') + 1, url.indexOf("&digest="));
		// Params are sorted by name, so the first one starts with "advertiser" or "app=".
		assertTrue(query, query.startsWith("advertiser") || query.startsWith("app="));
		// The "&" on both sides shows the prefixed os param sits inside the query, neither first
		// nor last.
		assertTrue(query, query.contains("&apr_iddp_os=android&") && query.contains("&sdk=6.0.2&"));
		assertFalse(query, query.contains("empty") || query.contains("refresh") || query.contains("idfa"));
		// Works out the digest again: SHA-256 of the query followed by the site key, as 64 hex
		// digits padded with zeros.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((query + "key").getBytes("UTF-8"));
		assertEquals(String.format("%064x", new BigInteger(1, hash)), url.substring(url.indexOf("&digest=") + 8));
	}

	@Test
	public void modeOtherThanZeroNeedsTheSchemeForRefresh() throws Exception {
		// Mode 1 with no scheme meta-data makes buildUrl throw SdkException.
		SdkConfig.init(context, 12, "key", 1, 0);
		try {
			request("android").buildUrl(context);
			fail("built without a scheme");
		} catch (SdkException expected) {
		}
		SdkConfigTest.drop();
		SdkConfigTest.putScheme(context);
		SdkConfig.getInstance(context).setRefreshTime(5);
		assertTrue(request("android").buildUrl(context).contains("&refresh=5%3BURL%3Dmyapp%3A%2F%2Fhome%2F&"));
	}

	@Test
	public void keptRequestIsRestoredEqual() throws Exception {
		SdkConfig.init(context, 12, "key", 0, 0);
		AchieveRequest sent = request("android");
		sent.buildUrl(context);
		sent.putParam("click_id", "1");
		JSONObject json = sent.toJson();
		assertEquals("Achieve", json.getString("type"));
		ApiRequest restored = new RequestFactory().create(context, json);
		// A different click_id still compares equal, so compareTo does not look at it.
		restored.putParam("click_id", "2");
		assertEquals(0, restored.compareTo(sent));
		restored.putParam("apr_iddp_os", "ios");
		// A changed apr_iddp_os makes compareTo return -1.
		assertEquals(-1, restored.compareTo(sent));
		try {
			// put changes json itself, and "Install" is not Achieve, so create throws.
			new RequestFactory().create(context, json.put("type", "Install"));
			fail("restored an unknown type");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void handleResponseMapsStatuses() throws Exception {
		AchieveRequest request = request("android");
		assertEquals(ResponseResult.Success, request.handleResponse(context, response(200)));
		assertEquals(ResponseResult.Retry, request.handleResponse(context, response(500)));
		// A 307 without Location is a Failure and does not set the refundable flag.
		assertEquals(ResponseResult.Failure, request.handleResponse(context, response(307)));
		assertFalse(ApiRequest.isRefundable(context));
		// With a Location and Retry-After, a 307 becomes Redirect, stores the Location and sets
		// the flag.
		assertEquals(ResponseResult.Redirect,
				request.handleResponse(context, response(307, "Location", "myapp://home/", "Retry-After", "3600")));
		assertEquals("myapp://home/", request.redirectUrl);
		assertTrue(ApiRequest.isRefundable(context));
		// A Retry-After header turns even a 200 into Retry.
		assertEquals(ResponseResult.Retry, request.handleResponse(context, response(200, "Retry-After", "0")));
		// 204 maps to no result, so a caller must handle null.
		assertNull(request.handleResponse(context, response(204)));
	}
}
