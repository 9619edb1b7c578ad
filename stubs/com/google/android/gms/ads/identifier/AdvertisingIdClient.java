package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Plain stand-in for Play Services' advertising-id client, which can't be had here. SdkConfig
 * finds it by reflection. The id is a random UUID made once; ad tracking is not limited unless a
 * test sets it.
 */
public class AdvertisingIdClient {
	static final private String ID = UUID.randomUUID().toString();
	public static boolean limitAdTracking = false;

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info();
	}

	public static class Info {
		public String getId() {
			return ID;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
