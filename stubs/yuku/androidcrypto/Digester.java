// Stand-in for the yuku.androidcrypto library's digest helpers (not served by any registry).
package yuku.androidcrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Digester {
	/** @return the digest of the file's contents, or null when it cannot be read */
	public static byte[] digest(DigestType type, File file) {
		MessageDigest md = type.getMessageDigest();
		if (md == null) return null;
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return md.digest();
		} catch (IOException e) {
			return null;
		}
	}

	/** Digest of the UTF-8 bytes of s. */
	public static byte[] digest(DigestType type, String s) {
		return digest(type, s.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] digest(DigestType type, byte[] data) {
		MessageDigest md = type.getMessageDigest();
		if (md == null) return null;
		return md.digest(data);
	}

	/** @return lowercase hex, or null for null */
	public static String toHex(byte[] data) {
		if (data == null) return null;
		char[] digits = "0123456789abcdef".toCharArray();
		char[] res = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			res[i * 2] = digits[(data[i] >> 4) & 0xf];
			res[i * 2 + 1] = digits[data[i] & 0xf];
		}
		return new String(res);
	}

	/** Text form of a digest, for storing and comparing (lowercase hex). */
	public static String encode(byte[] data) {
		return toHex(data);
	}
}
