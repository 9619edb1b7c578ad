package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks the server for this site's super switch and stores an answer of "on" or "off". Any other
 * answer, or a failure, is logged and the stored value stays.
 */
final public class SuperSwitchTask {
	static final private String LABEL = "appdriver-log";

	private final Context context;

	public SuperSwitchTask(Context context, SwitchKeys keys) {
		this.context = context;
	}

	public void run() {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			String url = ApiRequest.getBaseUrl(context) + "switch." + SdkConfig.getInstance(context).getSiteId();
			HttpResponse response = client.execute(new HttpGet(url));
			String body = EntityUtils.toString(response.getEntity()).trim();
			if ("on".equals(body) || "off".equals(body)) {
				new PrefStore(context).putString(SwitchKeys.getSuperSwitchKey(context), body);
			} else {
				Log.w(LABEL, "unknown Super-Switch answer:" + body);
			}
		} catch (IOException e) {
			Log.e(LABEL, "failed to get Super-Switch", e);
		} catch (SdkException e) {
			Log.e(LABEL, "failed to get Super-Switch", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
