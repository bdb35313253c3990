// Stand-in for Google Cloud Messaging (not served by the package registry): register hands out
// one registration id for this device; no message ever arrives.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String registrationId = UUID.randomUUID().toString();

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return registrationId;
	}
}
