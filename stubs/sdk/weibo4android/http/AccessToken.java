/*
 * Stand-in for the weibo4android SDK: a token pair that only this stand-in issues and accepts.
 */
package weibo4android.http;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccessToken {
	private static final Map<String, String> sIssued = new HashMap<String, String>();
	private final String mToken;
	private final String mTokenSecret;

	private AccessToken(String token, String tokenSecret) {
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	static synchronized AccessToken issue() {
		// Random local UUIDs here; the SDK's token pair comes from the service's OAuth exchange.
		AccessToken token = new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		sIssued.put(token.mToken, token.mTokenSecret);
		return token;
	}

	public static synchronized boolean isIssued(String token, String tokenSecret) {
		return token != null && tokenSecret != null && tokenSecret.equals(sIssued.get(token));
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}
}
