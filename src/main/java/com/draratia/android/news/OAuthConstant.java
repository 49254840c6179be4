/*
 * Process-wide holder of one Weibo client and the tokens of the sign-in, shared by the screens
 * that take the user through it. The request token is kept between the steps, and setAccessToken
 * stores the token and secret the sign-in ends with. reset clears all three but keeps the client.
 * Each accessor is synchronized on the single instance.
 */
package com.draratia.android.news;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * The weibo sign-in state of this process: the pending request token and the access token.
 */
public class OAuthConstant {
	private static final OAuthConstant sInstance = new OAuthConstant();
	private Weibo mWeibo;
	private RequestToken mRequestToken;
	private String mToken;
	private String mTokenSecret;

	public static OAuthConstant getInstance() {
		return sInstance;
	}

	public synchronized Weibo getWeibo() {
		if (mWeibo == null) {
			// Made on first use and kept for the life of the process.
			mWeibo = new Weibo();
		}
		return mWeibo;
	}

	public synchronized RequestToken getRequestToken() {
		return mRequestToken;
	}

	public synchronized void setRequestToken(RequestToken requestToken) {
		mRequestToken = requestToken;
	}

	public synchronized void setAccessToken(AccessToken accessToken) {
		// Copies the two strings out, so the AccessToken object itself is not kept.
		mToken = accessToken.getToken();
		mTokenSecret = accessToken.getTokenSecret();
	}

	public synchronized String getToken() {
		return mToken;
	}

	public synchronized String getTokenSecret() {
		return mTokenSecret;
	}

	public synchronized void reset() {
		mRequestToken = null;
		mToken = null;
		mTokenSecret = null;
	}
}
