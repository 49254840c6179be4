package com.draratia.android.news;

import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.util.apk.ApkSignatureVerifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setup: the platform checks an APK's digests through a memory-mapped DirectByteBuffer, which
 * the JVM does not let the Android classes reach; the signer certificates are read as the platform
 * reads them, without that digest check.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {
	/**
	 * Replaces the platform's static verify; the parameter list must match it exactly.
	 */
	@Implementation
	protected static ParseResult<SigningDetails> verify(ParseInput input, String apkPath,
			int minSignatureSchemeVersion) {
		// Certificates come back as verify gives them; contents that no longer match their digests
		// go unnoticed.
		return ApkSignatureVerifier.unsafeGetCertsWithoutVerification(input, apkPath, minSignatureSchemeVersion);
	}
}
