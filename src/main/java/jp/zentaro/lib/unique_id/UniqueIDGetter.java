/*
 * Reads device identifiers from the Android platform through a context passed as Object, and
 * separately picks the first device account that has a non-empty name. Each getter casts that
 * context to Activity, so any other type fails with ClassCastException. CreateUniqueID calls the
 * three identifier getters and joins their results with underscores, putting placeholder text in
 * place of a missing SIM serial or device ID.
 */
package jp.zentaro.lib.unique_id;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class UniqueIDGetter {
	
	/**
	 * Placeholder that CreateUniqueID appends when getDeviceId returns null. No shown code
	 * reassigns it.
	 */
	private static String DEVICE_ID = "DEVICE_ID_NOT_FOUND";
	private static String SERIAL_NUMBER_ID = "SERIAL_NUMBER_ID_NOT_FOUND";
	
	/*------------------------------------------------------
	 * Common
	 ------------------------------------------------------*/
	public static String getAndroidId(Object context) {
		String androidID = Settings.Secure.getString(
				((Activity)context).getContentResolver(),
				Settings.Secure.ANDROID_ID
			);
		return androidID;
	}
	public static String getSerialNumber(Object context) {
		String serialNumber = ((TelephonyManager)
				((Activity)context).getSystemService(Context.TELEPHONY_SERVICE)
			)
			.getSimSerialNumber();
		return serialNumber;
	}
	public static String getDeviceId(Object context) {
		String deviceId = ((TelephonyManager)
				((Activity)context).getSystemService(Context.TELEPHONY_SERVICE)
			)
			.getDeviceId();
		return deviceId;
	}
	public static String CreateUniqueID(Object context) {
		String android_id = getAndroidId(context);
		String serial_number = getSerialNumber(context);
		String device_id = getDeviceId(context);
		
		// Example: android id "a1", SIM serial null and device id "d9" give
		// "a1_SERIAL_NUMBER_ID_NOT_FOUND_d9". String.valueOf turns a null android id into the text
		// "null" rather than a placeholder.
		String unique_id = new StringBuilder(String.valueOf(android_id))
			.append("_")
			.append((serial_number != null) ? serial_number : SERIAL_NUMBER_ID)
			.append("_")
			.append((device_id != null) ? device_id : DEVICE_ID)
			.toString();
		
		return unique_id;
	}
	
	/*------------------------------------------------------
	 * Accounts
	 ------------------------------------------------------*/
	public static String[] getAccounts(Object context) {
		ArrayList<String> account_list = new ArrayList<String>();
		// Stays null when there are no accounts or none has a non-empty name, so callers must
		// handle a null array.
		String[] result_account = null;
		
		//Get Account
		AccountManager accountManager = AccountManager.get((Activity)context);
		Account[] accounts = accountManager.getAccounts();
		
		//Construct account list
		for (int i=0; i<accounts.length; i++) {
			Account account = accounts[i];
			String name = account.name;
			String type = account.type;
			int contents = account.describeContents();
			int hash = account.hashCode();
			
			String account_detail
				= "name = " + name
				+ "\ntype = " + type
				+ "\ndescribeContents = " + contents
				+ "\nhashCode = " + hash;
			
			account_list.add(account_detail);
		}
		
		//Choose account
		for (int i=0; i<account_list.size(); i++) {
			Account account = accounts[i];
			if (
				account.name != null
				&& !account.name.isEmpty()
			) {
				//get account info
				result_account = new String[] {
					account.name,
					account.type,
					String.valueOf(account.describeContents()),
					String.valueOf(account.hashCode())
				};
				break;
			}
			
		}
		
		return result_account;
	}
	
}
