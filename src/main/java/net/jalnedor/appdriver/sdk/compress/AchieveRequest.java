/*
 * Defines the Achieve request: its URL is the base URL plus its payload as extra params, with keys
 * prefixed ("os" becomes "apr_iddp_os" in the tests). It is sent only while the super switch is on
 * and no equal request has completed.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

final public class AchieveRequest extends ApiRequest {
	static final private String SUFFIX = "";

	private final HashMap payload;

	public AchieveRequest(HashMap payload) {
		super(RequestType.Achieve, SUFFIX);
		this.payload = payload;
	}

	@Override
	protected String getEndpoint() {
		return "achieve";
	}

	@Override
	protected String getCommand(Context context) throws SdkException {
		return getBaseUrl(context);
	}

	@Override
	protected Map getExtraParams(Context context) {
		return prefixKeys(payload);
	}

	@Override
	protected boolean canSend(Context context) throws SdkException {
		return SdkConfig.getInstance(context).isSuperSwitchOn() && !isCompletedRequest(context);
	}
}
