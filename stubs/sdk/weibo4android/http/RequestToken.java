/*
 * Stand-in for the weibo4android SDK: the authorisation URL leads straight back to the callback
 * with a verifier, which this token then exchanges for an access token.
 */
package weibo4android.http;

import java.util.UUID;

import weibo4android.WeiboException;

public class RequestToken {
	private final String mCallbackUrl;
	private final String mVerifier = UUID.randomUUID().toString();

	public RequestToken(String callbackUrl) {
		mCallbackUrl = callbackUrl;
	}

	public String getAuthorizationURL() {
		return mCallbackUrl + (mCallbackUrl.contains("?") ? "&" : "?") + "oauth_verifier=" + mVerifier;
	}

	public AccessToken getAccessToken(String verifier) throws WeiboException {
		if (!mVerifier.equals(verifier)) {
			throw new WeiboException("wrong verifier");
		}
		return AccessToken.issue();
	}
}
