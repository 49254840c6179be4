package com.draratia.android.news;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setup: on SDK 35 LocalActivityManager's launch asks the package manager whether the intent
 * is an SDK sandbox activity, which Robolectric's package manager refuses; no intent of this app
 * is one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, so every launch takes the ordinary activity path and the package manager
		// is never asked.
		return false;
	}
}
