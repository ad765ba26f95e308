// Stand-in for the outside library search.web.pub (no registry serves it): a working replacement
// of the one member the app calls, computed with java.security.MessageDigest.
package search.web.pub;

import java.security.MessageDigest;

public class EncodeString {
	/** "md5of16" gives the middle 16 of the 32 hex digits of s's MD5; any other type the whole 32. */
	public static String encodeString(String type, String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return "md5of16".equals(type) ? sb.substring(8, 24) : sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
