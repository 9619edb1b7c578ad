package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

final public class SwitchKeys {

	/**
	 * @return the preference key of this site's super switch
	 */
	public static String getSuperSwitchKey(Context context) throws SdkException {
		return "SUPER_SWITCH_" + SdkConfig.getInstance(context).getSiteId();
	}
}
