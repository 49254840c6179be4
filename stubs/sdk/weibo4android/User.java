/*
 * Stand-in for the weibo4android SDK: the account that a stand-in sign-in gives.
 */
package weibo4android;

import java.net.URL;

public class User {
	private final long mId;
	private final String mName;

	User(long id, String name) {
		mId = id;
		mName = name;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public URL getProfileImageURL() {
		try {
			return new URL("http://www.newsapp.example/images/avatar_blue.png");
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getFollowersCount() {
		// Fixed 0 here; the SDK reports the account's follower count.
		return 0;
	}

	public boolean isVerified() {
		return false;
	}
}
