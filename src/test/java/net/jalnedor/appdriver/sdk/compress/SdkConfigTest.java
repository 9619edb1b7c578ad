/*
 * Checks the SdkConfig singleton: which init values it refuses, how it is saved and restored after
 * the instance is dropped, and which facts it reads from the device. drop, putScheme and
 * putCarrier are also used by the other test classes to set up SdkConfig and the device.
 */
package net.jalnedor.appdriver.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
	private Context context;

	/** Drops the singleton, as a new process would. */
	static void drop() throws Exception {
		// Sets the private static instance to null through reflection, so the next getInstance has
		// to restore from what was saved.
		Field instance = SdkConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Gives the app the scheme and host meta-data that mode 1 to 3 need. */
	static void putScheme(Context context) {
		Bundle metaData = new Bundle();
		metaData.putString("net.jalnedor.appdriver.scheme", "myapp");
		metaData.putString("net.jalnedor.appdriver.host", "home");
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData = metaData;
	}

	/** Gives the device a carrier and a SIM, as a phone has. */
	static void putCarrier(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkOperatorName("carrier");
		shadowOf(telephony).setSimOperatorName("sim");
	}

	@Before
	public void setUp() throws Exception {
		drop();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void initIsSavedAndRestoredAndBadValuesLeaveNoInstance() throws Exception {
		// Site 0 is refused, and so are modes 4 and -1, while modes 0 to 2 are accepted elsewhere
		// in these tests.
		int[][] bad = {{0, 0}, {12, 4}, {12, -1}};
		for (int[] siteAndMode : bad) {
			try {
				SdkConfig.init(context, siteAndMode[0], "key", siteAndMode[1], 0);
				fail("accepted site " + siteAndMode[0] + " mode " + siteAndMode[1]);
			} catch (SdkException expected) {
			}
		}
		try {
			SdkConfig.init(context, 12, "", 0, 0);
			fail("accepted an empty key");
		} catch (SdkException expected) {
		}
		// A refused init must leave no instance behind.
		try {
			SdkConfig.getInstance(context);
			fail("a failed init left an instance");
		} catch (SdkException expected) {
		}

		SdkConfig.init(context, 12, "key", 2, 1);
		SdkConfig first = SdkConfig.getInstance(context);
		SdkConfig.init(context, 99, "other", 0, 0);
		// The second init with other values is ignored and the first instance is kept.
		assertSame(first, SdkConfig.getInstance(context));

		drop();
		// Restored from the saved values; the last init argument, 1, gives isSandbox true.
		SdkConfig restored = SdkConfig.getInstance(context);
		assertEquals(12, restored.getSiteId());
		assertEquals("key", restored.getSiteKey());
		assertEquals(2, restored.getMode());
		assertTrue(restored.isSandbox());
	}

	@Test
	public void factsComeFromTheDevice() throws Exception {
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.versionName = "1.2";
		info.versionCode = 12;
		putScheme(context);
		putCarrier(context);

		SdkConfig.init(context, 12, "key", 0, 0);
		SdkConfig config = SdkConfig.getInstance(context);
		// Version name "1.2" and code 12 are joined as "1.2-12".
		assertEquals("1.2-12", config.getAppVersion());
		assertEquals("carrier", config.getCarrierName());
		assertEquals("sim", config.getSimOperatorName());
		// isRooted returns a String, "0" here.
		assertEquals("0", config.isRooted());
		assertEquals("myapp://home/", config.getSchemeUrl());
		assertFalse(config.isSandbox());
		String uuid = config.getUuid();
		drop();
		// The UUID is saved, so it stays the same after a drop.
		assertEquals(uuid, SdkConfig.getInstance(context).getUuid());
	}
}
