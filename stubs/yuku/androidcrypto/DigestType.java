// Stand-in for the yuku.androidcrypto library's digest algorithms (not served by any registry).
package yuku.androidcrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum DigestType {
	MD5("MD5"),
	SHA1("SHA-1"),
	;

	private final String algorithm;

	DigestType(String algorithm) {
		this.algorithm = algorithm;
	}

	/** @return a new MessageDigest for this algorithm, or null when the platform lacks it */
	public MessageDigest getMessageDigest() {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
