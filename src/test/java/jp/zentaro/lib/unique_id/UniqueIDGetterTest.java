/*
 * Checks the device-identity helpers. CreateUniqueID joins the Android ID, SIM serial and device
 * ID with "_", and puts a placeholder for each one missing. getAccounts gives null when there is
 * no account, else four strings for the first one.
 */
package jp.zentaro.lib.unique_id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniqueIDGetterTest {

	@Test
	public void uniqueIdJoinsTheIdsWithPlaceholders() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM serial or device ID set, both parts fall back to their placeholders while
		// the Android ID is still used.
		assertEquals("abc_SERIAL_NUMBER_ID_NOT_FOUND_DEVICE_ID_NOT_FOUND", UniqueIDGetter.CreateUniqueID(activity));
		shadowOf(telephony).setSimSerialNumber("89");
		shadowOf(telephony).setDeviceId("35");
		// Once both values are set, the same call gives the three values joined: "abc_89_35".
		assertEquals("abc_89_35", UniqueIDGetter.CreateUniqueID(activity));
	}

	@Test
	public void accountsGiveTheFirstNamedOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Without any account the result is null, not an empty array.
		assertNull(UniqueIDGetter.getAccounts(activity));
		Account account = new Account("user@example.com", "com.example");
		shadowOf(AccountManager.get(activity)).addAccount(account);
		// A second account is added to show that only the first one is returned.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("second@example.com", "com.example"));
		// The four strings are the name, the type, "0" and the account's hashCode.
		assertArrayEquals(new String[] {"user@example.com", "com.example", "0", String.valueOf(account.hashCode())},
				UniqueIDGetter.getAccounts(activity));
	}
}
