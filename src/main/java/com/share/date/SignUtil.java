package com.share.date;

/**
 * The sign of a request text: its MD5 digest.
 */
public class SignUtil {
	public static String sign(String text) {
		// The sign is the 32 lower-case hex digits that DigestUtil gives.
		return DigestUtil.digest(text);
	}
}
