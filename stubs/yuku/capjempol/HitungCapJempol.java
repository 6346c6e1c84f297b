// Stand-in for the yuku.capjempol library's signing-certificate fingerprint (not served by any registry).
package yuku.capjempol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class HitungCapJempol {
	/**
	 * @return the SHA-1 fingerprints (lowercase hex, comma-separated) of the certificates the app
	 * is signed with, or a short note when they cannot be read
	 */
	@SuppressWarnings("deprecation") public static Object compute(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) return "no signatures";

			StringBuilder sb = new StringBuilder();
			for (Signature signature : info.signatures) {
				byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
				if (sb.length() > 0) sb.append(',');
				for (byte b : sha1) {
					sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
				}
			}
			return sb.toString();
		} catch (Exception e) {
			return "unavailable (" + e.getClass().getSimpleName() + ")";
		}
	}
}
