/*
 * Stand-in for the weibo4android SDK (a sign-in and posting service, not rebuilt here).
 */
package weibo4android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
