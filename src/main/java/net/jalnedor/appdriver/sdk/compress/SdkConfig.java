/*
 * Process-wide singleton that holds site credentials, mode and environment and persists them in
 * PrefStore, so after one successful init getInstance can rebuild it from saved values. setup
 * validates and saves the values, then warms the lazily cached device facts: app version, carrier,
 * root flag and SIM operator. Most getters compute on first call and cache the result, reaching
 * the context through a WeakReference and leaving the value null or at its default once the
 * context is gone. Refresh time, uuid, tracking flag and advertising id are set through setters or
 * fetchAdvertisingId before buildCommonParams reads them.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

final public class SdkConfig {
	static final private String LABEL = "appdriver-log";

	static private SdkConfig instance = null;
	private int siteId = 0;
	private String siteKey = null;
	private String schemeUrl = null;
	private int refreshTime = 0;
	private String uuid = null;
	private int mode = -1;
	private String trackingFlag = null;
	private int env = 0;
	/**
	 * Last value read by isSuperSwitchOn, starting at true. It is returned unchanged when the
	 * context is gone or the read fails.
	 */
	private Boolean superSwitch = true;
	private String carrierName = null;
	private String appVersion = null;
	private String rooted = null;
	private String simOperator = null;
	private String advertisingId = null;
	private int adTrackingEnabled = 1; //1 = tracking allowed, 0 = user limited ad tracking
	private final WeakReference contextRef;

	private SdkConfig(Context context) {
		contextRef =  new WeakReference(context);
	}

	/**
	 * Rebuilds from saved SITE_ID, SITE_KEY, MODE and ENV. With nothing saved, site id 0 fails
	 * validation, the instance is cleared and an SdkException asks for setup first.
	 */
	public static SdkConfig getInstance(Context context) throws SdkException {
		if (instance == null) {
			PrefStore store = new PrefStore(context);
			int siteId = store.getInt("SITE_ID", 0);
			String siteKey = store.getString("SITE_KEY", null);
			int mode = store.getInt("MODE", -1);
			int env = store.getInt("ENV", 0);
			try {
				setup(context, siteId, siteKey, mode, env);
			} catch (SdkException e) {
				instance = null;
				Log.e(LABEL, e.getMessage());
				throw new SdkException("system setting have not been initialized, must be setup first.");
			}
		}
		return instance;
	}

	public static void init(Context context, int siteId, String siteKey, int mode, int env) throws SdkException {
		// Does nothing once an instance exists, so a later call with different values is ignored.
		if (instance == null) {
			try {
				setup(context, siteId, siteKey, mode, env);
			} catch (SdkException e) {
				instance = null;
				throw e;
			}
		}
	}

	private static void setup(Context context, int siteId, String siteKey, int mode, int env) throws SdkException {
		// instance is assigned before validation, and both callers reset it to null when setup
		// throws, so a partly filled object is not kept.
		instance = new SdkConfig(context);
		PrefStore store = new PrefStore(context);
		// Checks run in order and each value is saved once accepted. A bad site key therefore
		// still leaves the new SITE_ID in PrefStore.
		if (siteId <= 0) {
			throw new SdkException("siteId must be an int value larger than 0 ");
		} else {
			instance.siteId = siteId;
			store.putInt("SITE_ID", siteId);
		}

		if (siteKey == null || siteKey.equals("")) {
			throw new SdkException( "siteKey can not be set to null");
		} else {
			instance.siteKey = siteKey;
			store.putString("SITE_KEY", siteKey);
		}

		// The mode is assigned before the 0 to 3 range check, but an out-of-range mode throws, and
		// the caller then discards the instance.
		instance.mode = mode;
		if (mode > 3 || mode < 0) {
			throw new SdkException("unsupport mode" + mode);
		} else {
			store.putInt("MODE", mode);
		}
		instance.env = env;
		store.putInt("ENV", env);

		// Warms these caches while the context reference is still live.
		instance.getAppVersion();
		instance.getCarrierName();
		instance.isRooted();
		instance.getSimOperatorName();
	}

	public final int getSiteId() {
		return siteId;
	}

	public final String getSiteKey() {
		return siteKey;
	}

	public final void runSuperSwitchTask() {
		if (isSuperSwitchOn()) {
			new SuperSwitchTask((Context)contextRef.get(), new SwitchKeys()).run();
		}
	}

	public final void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public final void setTrackingFlag(boolean verboseFlag) {
		// "1" when true and null otherwise, and buildCommonParams sends "verbose" only when this
		// is non-null.
		this.trackingFlag = verboseFlag ? "1" : null;
	}

	public final boolean isSuperSwitchOn() {
		Context context = (Context)contextRef.get();
		if (context != null) {
			try {
				PrefStore pref = new PrefStore(context);
				// The switch is on unless a stored value exists and differs from "on", since a
				// missing key defaults to "on".
				superSwitch = "on".equals(pref.getString(SwitchKeys.getSuperSwitchKey(context), "on"));
			} catch (Exception e) {
				Log.e(LABEL, "failed to get Super-Switch", e);
			}
		}
		return superSwitch;
	}

	public final int getMode() {
		return mode;
	}

	public final String getCarrierName() {
		if (carrierName == null) {
			Context context = (Context)contextRef.get();
			if (context != null) {
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				carrierName = telephonyManager.getNetworkOperatorName();
			}
		}
		return carrierName;
	}

	/**
	 * Reflection lets the SDK run without Play services. A missing class is only logged, an
	 * exception thrown by the invoked method is logged with its cause, and any other failure
	 * becomes SdkException. advertisingId stays null when getId returns null.
	 */
	public final void fetchAdvertisingId() throws SdkException {

		Context context = (Context) contextRef.get();
		if (context == null) {
			return;
		}

		try {
			Class clientClassObj = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Class infoClassObj = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
			Method getAdsInfoMethod = clientClassObj.getMethod("getAdvertisingIdInfo", Context.class);

			Object infoObj = getAdsInfoMethod.invoke(null, context);
			Method trackMethod = infoClassObj.getMethod("isLimitAdTrackingEnabled");
			Object trackValue = trackMethod.invoke(infoObj);
			if (trackValue instanceof Boolean && (Boolean)trackValue) {
				adTrackingEnabled = 0; //0 = user limited ad tracking
			}

			Method idMethod = infoClassObj.getMethod("getId");
			Object idObj = idMethod.invoke(infoObj);
			if (idObj != null) {
				advertisingId = idObj.toString();
			}
		} catch (ClassNotFoundException e) {
			Log.w(LABEL, "give up fetching Advertising Id since not found google play services library");
		} catch (InvocationTargetException e) {
			Log.w(LABEL, "get advertising id failed", e.getTargetException());
		} catch (Exception e) {
			Log.e(LABEL, "crashed when getting advertising id", e);
			throw new SdkException();
		}

	}

	public final boolean isSandbox() {
		// Only env 1 selects the sandbox, and every other value uses production.
		return env == 1;
	}

	public final int getRefreshTime() {
		return refreshTime;
	}

	public final String getAppVersion() {
		// The result has the form "versionName-versionCode", for example "1.4-14". It falls back
		// to "not defined" when versionName is null or the lookup fails, and that fallback is
		// cached too, so the lookup is not retried.
		if (appVersion == null) {
			//適切なapp versionが取得されない時のための準備をしておく。
			appVersion = "not defined";

			//app versionを取得開始
			Context context = (Context) contextRef.get();
			if (context != null) {
				try {
					PackageManager pm = context.getPackageManager();
					PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
					if (packageInfo.versionName != null) {
						appVersion = new StringBuilder(packageInfo.versionName)
								.append("-")
								.append(packageInfo.versionCode).toString();
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.w(LABEL, "failed to get the application version in AndroidManifest.xml", e);

				} finally {
					if ("not defined".equals(appVersion)) {
						Log.w(LABEL, "failed to get the application version in AndroidManifest.xml");
					}
				}
			} else if ("not defined".equals(appVersion)) {
				Log.w(LABEL, "failed to get the application version in AndroidManifest.xml");
			}
		}
		//app versionを返却
		return appVersion;
	}

	public final String getTrackingFlag() {
		return trackingFlag;
	}

	public final int getAdTrackingEnabled() {
		return adTrackingEnabled;
	}

	public final String getAdvertisingId() {
		return advertisingId;
	}

	public final String getUuid() {
		// Lookup order is the in-memory value, then the saved "UUID", then a new random UUID that
		// is saved for later calls.
		if (uuid != null && !uuid.equals("")) {
			//すでにuuidがある場合、それを返却
			return uuid;
		} else {
			//uuidがない場合、保存済みが確認する
			PrefStore store = new PrefStore((Context)contextRef.get());
			uuid = store.getString("UUID", null);
			if (uuid == null || uuid.equals("")) {
				uuid = UUID.randomUUID().toString();
				store.putString("UUID", uuid);
			}
			return uuid;
		}
	}

	public final String getSchemeUrl() {
		if (schemeUrl == null) {
			Context context = (Context)contextRef.get();
			if (context != null) {
				try {
					ApplicationInfo info = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					Bundle bundle = info.metaData;
					String scheme = null;
					String host = null;
					if(bundle != null){
						scheme = bundle.getString("net.jalnedor.appdriver.scheme");
						host = bundle.getString("net.jalnedor.appdriver.host");
					}
					if (scheme != null) {
						if (host == null) {
							host = "undefined";
						}
						StringBuilder sb = new StringBuilder(scheme);
						sb.append("://").append(host).append("/");
						schemeUrl = sb.toString();
					}else{
						Log.w(LABEL, "meta-data scheme/host is not found.");
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.w(LABEL, "get appliation info failed when tring to get meta-data scheme/host.", e);
				}
			}
		}

		return schemeUrl;
	}

	public final String isRooted() {
		// The flag is "1" when /system/bin/su exists and "0" otherwise, and it is computed once.
		if (rooted == null) {
			rooted = "0";
			File f = new File("/system/bin/su");
			if (f.exists()) {
				rooted = "1";
			}
		}
		return rooted;
	}

	public final String getSimOperatorName() {
		// The name is cached after the first read while the context is live, and it stays null and
		// is retried later if the context is gone.
		if (simOperator == null) {
			Context context = (Context)contextRef.get();
			if (context != null) {
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				simOperator = telephonyManager.getSimOperatorName();
			}
		}
		return simOperator;
	}
}
