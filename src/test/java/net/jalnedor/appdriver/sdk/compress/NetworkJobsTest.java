/*
 * Runs RequestListener against a local SandboxServer whose site key is "key". The sdk.sandbox.url
 * property points the SDK at it, requests are kept under "PENDING", and every init turns the
 * sandbox flag on. The server counts every request, switch fetches included.
 */
package net.jalnedor.appdriver.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
	private Context context;
	private SandboxServer server;
	private RequestListener listener;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		SdkConfigTest.putCarrier(context);
		server = new SandboxServer("key");
		// Set before any init, so each URL built in a test goes to this server.
		System.setProperty("sdk.sandbox.url", server.url());
		listener = new RequestListener(context, "PENDING");
	}

	@After
	public void tearDown() {
		server.stop();
		// The flag is static, so resetting it keeps later tests at the default.
		AdvertisingIdClient.limitAdTracking = false;
	}

	private SdkConfig init(int mode, String key) throws Exception {
		// Drops the instance so the new mode and key take effect, since a second init keeps the
		// first.
		SdkConfigTest.drop();
		SdkConfig.init(context, 12, key, mode, 1);
		return SdkConfig.getInstance(context);
	}

	private static AchieveRequest request(String os) {
		HashMap payload = new HashMap();
		payload.put("os", os);
		return new AchieveRequest(payload);
	}

	@Test
	public void advertisingIdReachesTheParams() throws Exception {
		AdvertisingIdClient.limitAdTracking = true;
		init(0, "key").fetchAdvertisingId();
		listener.send(request("android"));
		String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		// With limitAdTracking set, the query carries advertiser_tracking_enabled=0.
		assertTrue(server.lastQuery, server.lastQuery.contains("advertiser_tracking_enabled=0&"));
		assertTrue(server.lastQuery, server.lastQuery.contains("&idfa=" + id + "&"));
	}

	@Test
	public void superSwitchOffStopsSending() throws Exception {
		SdkConfig config = init(0, "key");
		config.runSuperSwitchTask();
		assertTrue(config.isSuperSwitchOn());
		server.superSwitch = "off";
		config.runSuperSwitchTask();
		assertFalse(config.isSuperSwitchOn());
		listener.send(request("android"));
		// Both requests are switch fetches: once the switch is off, send makes no GET at all.
		assertEquals(2, server.requests);
	}

	@Test
	public void sendActsOnTheAnswer() throws Exception {
		init(0, "key");
		listener.send(request("android"));
		assertEquals(1, server.requests);
		// A Success adds exactly one entry to the completed list.
		assertEquals(1, new PrefStore(context).getJson("ACHIEVE_COMPLETED").getJSONArray("list_req_completed").length());
		// The key is removed after Success.
		assertNull(new PrefStore(context).getString("PENDING", null));

		SdkConfigTest.putScheme(context);
		init(1, "key");
		listener.send(request("android"));
		// Mode 1 with a scheme adds a refresh param, the server answers 307 with that URL, and the
		// listener records it.
		assertEquals("myapp://home/", listener.redirectUrl);

		init(0, "wrong");
		AchieveRequest refused = request("ios");
		listener.send(refused);
		// 1 + 1 earlier GETs, then 3 refused tries with the wrong key, which bring the retry count
		// from 3 to 0.
		assertEquals(5, server.requests);
		assertEquals(0, refused.getRetryCount());
		// The refused request stays kept under "PENDING".
		assertNotNull(new PrefStore(context).getJson("PENDING"));
	}

	@Test
	public void completedRequestIsCanceled() throws Exception {
		init(0, "key");
		listener.send(request("android"));
		listener.send(request("android"));
		// The second, equal request is Canceled because the completed list already holds it.
		assertEquals(1, server.requests);
	}

	@Test
	public void pendingRequestIsSentWithItsParams() throws Exception {
		init(0, "wrong");
		listener.send(request("android"));
		String kept = server.lastQuery.substring(0, server.lastQuery.indexOf("&digest="));
		init(2, "key");
		listener.sendPending();
		// The wrong key gives three refused tries, and sendPending adds one more: 4 in all.
		assertEquals(4, server.requests);
		// The query before the digest matches the kept one although the mode is now 2; only the
		// digest changes with the key.
		assertTrue(server.lastQuery, server.lastQuery.startsWith(kept + "&digest="));
		assertNull(new PrefStore(context).getJson("PENDING"));
	}
}
