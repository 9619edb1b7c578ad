/*
 * Reads and writes one private preferences file shared by every PrefStore made on the same app.
 * Each write commits before returning, so a PrefStore created straight afterwards sees the value.
 * getJson turns a stored string back into a JSONObject and treats absent or unparsable text alike.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own SharedPreferences file.
 */
final public class PrefStore {
	static final private String LABEL = "appdriver-log";
	static final private String PREF_NAME = "appdriver-sdk";

	private final SharedPreferences preferences;

	public PrefStore(Context context) {
		// Every instance opens the same file, so stores made per call share state.
		preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public final int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public final void putInt(String key, int value) {
		// commit writes to storage before returning, unlike apply.
		preferences.edit().putInt(key, value).commit();
	}

	public final String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public final void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public final void remove(String key) {
		// Removing an absent key leaves the file as it was.
		preferences.edit().remove(key).commit();
	}

	/**
	 * @return the stored string parsed as JSON, or null when nothing is stored or it is not JSON
	 */
	public final JSONObject getJson(String key) {
		String value = preferences.getString(key, null);
		if (value == null) {
			return null;
		}
		try {
			return new JSONObject(value);
		} catch (JSONException e) {
			// Unparsable text is reported as absent, so a caller building on it starts from a new
			// object.
			Log.w(LABEL, "ignore stored JSON format warning", e);
			return null;
		}
	}
}
