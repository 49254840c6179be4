/*
 * Stand-in for the weibo4android SDK (a sign-in and posting service, not rebuilt here). Signing
 * in always succeeds; a post needs the token that the sign-in gave and gives back what it was
 * sent, as the signed-in user's.
 */
package weibo4android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class Weibo {
	private static final AtomicLong sNextId = new AtomicLong(System.currentTimeMillis() / 1000);
	private String mToken;

	public void setToken(String token, String tokenSecret) {
		// Drops any pair this stub did not issue; weibo4android keeps any pair.
		mToken = AccessToken.isIssued(token, tokenSecret) ? token : null;
	}

	public RequestToken getOAuthRequestToken(String callbackUrl) {
		return new RequestToken(callbackUrl);
	}

	public void repost(String weiboId, String text) throws WeiboException {
		signedInUser();
	}

	public void updateStatus(String text) throws WeiboException {
		signedInUser();
	}

	public Comment updateComment(String text, String weiboId, String replyCommentId) throws WeiboException {
		return new Comment(sNextId.incrementAndGet(), signedInUser(), text, new Date());
	}

	private User signedInUser() throws WeiboException {
		if (mToken == null) {
			throw new WeiboException("not signed in");
		}
		return new User(mToken.hashCode() & 0x7fffffffL, "user" + (mToken.hashCode() & 0xffff));
	}
}
