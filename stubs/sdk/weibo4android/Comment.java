/*
 * Stand-in for the weibo4android SDK: a comment as the stand-in service gives it back.
 */
package weibo4android;

import java.util.Date;

public class Comment {
	private final long mId;
	private final User mUser;
	private final String mText;
	private final Date mCreatedAt;

	Comment(long id, User user, String text, Date createdAt) {
		mId = id;
		mUser = user;
		mText = text;
		mCreatedAt = createdAt;
	}

	public long getId() {
		return mId;
	}

	public User getUser() {
		return mUser;
	}

	public String getText() {
		return mText;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public String getSource() {
		// Fixed text; weibo4android gives the posting client.
		return "weibo stand-in";
	}
}
