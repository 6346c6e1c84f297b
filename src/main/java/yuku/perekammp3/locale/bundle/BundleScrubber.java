package yuku.perekammp3.locale.bundle;

import android.content.Intent;
import android.os.Bundle;

public final class BundleScrubber {
    public static boolean clearIfUnreadable(final Intent intent) {
        if (intent == null) return false;
        return clearIfUnreadable(intent.getExtras());
    }

    /**
     * Returns true only when reading the Bundle threw and the Bundle was emptied; a null or
     * readable Bundle returns false and is left untouched.
     */
    public static boolean clearIfUnreadable(final Bundle bundle) {
        if (bundle != null) {
            try {
                // Any key lookup forces the Bundle to unparcel its contents; a malformed parcel throws here,
                // and the Bundle is then cleared.
                bundle.containsKey(null);
            } catch (final Exception e) {
                bundle.clear();
                return true;
            }
        }

        return false;
    }
}
