package yuku.perekammp3.locale.bundle;

import android.os.Bundle;
import android.text.TextUtils;

import yuku.perekammp3.App;

public final class PluginBundleManager {
	private static final String TAG = PluginBundleManager.class.getSimpleName();

	/**
	 * Type: {@code int}.
	 * <p>
	 * versionCode of the plug-in that saved Bundle.
	 */
	public static final String EXTRA_INT_VERSION_CODE = "yuku.perekammp3.locale.extra.INT_VERSION_CODE"; //$NON-NLS-1$

	public static final String EXTRA_ACTION = "yuku.perekammp3.locale.extra.ACTION";

	public static final String EXTRA_QUERY_STATUS = "yuku.perekammp3.locale.extra.QUERY_STATUS";

	/**
	 * Method to verify the content of the bundle are correct.
	 * <p/>
	 * This method will not modify {@code bundle}.
	 *
	 * @param bundle bundle to verify. May be null, which will always return false.
	 * @return true if the Bundle is valid, false if the bundle is invalid.
	 */
	public static boolean isActionBundle(final Bundle bundle) {
		// Exactly two keys are allowed, so any extra key rejects the Bundle. Reading the int with
		// defaults 0 and 1 gives equal results only when the key really holds an int; a missing or
		// non-int value yields each default and fails.
		return bundle != null
				&& bundle.containsKey(EXTRA_ACTION)
				&& bundle.containsKey(EXTRA_INT_VERSION_CODE)
				&& bundle.keySet().size() == 2 // EXTRA_ACTION + EXTRA_INT_VERSION_CODE
				&& !TextUtils.isEmpty(bundle.getString(EXTRA_ACTION))
				&& bundle.getInt(EXTRA_INT_VERSION_CODE, 0) == bundle.getInt(EXTRA_INT_VERSION_CODE, 1);
	}

	/**
	 * Same rules as isActionBundle, with EXTRA_QUERY_STATUS in place of EXTRA_ACTION.
	 */
	public static boolean isQueryStatusBundle(final Bundle bundle) {
		return bundle != null
				&& bundle.containsKey(EXTRA_QUERY_STATUS)
				&& bundle.containsKey(EXTRA_INT_VERSION_CODE)
				&& bundle.keySet().size() == 2 // EXTRA_QUERY_STATUS + EXTRA_INT_VERSION_CODE
				&& !TextUtils.isEmpty(bundle.getString(EXTRA_QUERY_STATUS))
				&& bundle.getInt(EXTRA_INT_VERSION_CODE, 0) == bundle.getInt(EXTRA_INT_VERSION_CODE, 1);
	}

	/**
	 * Creates a simple Bundle to store serializable extras.
	 *
	 * @param action the action to store under {@link #EXTRA_ACTION}
	 * @return A new Bundle that can be marshaled by Locale.
	 */
	public static Bundle createActionBundle(String action) {
		final Bundle result = new Bundle();
		// Both keys are always set, so the result passes the key checks; a null or empty action
		// still fails isActionBundle.
		result.putInt(PluginBundleManager.EXTRA_INT_VERSION_CODE, App.getVersionCode());
		result.putString(PluginBundleManager.EXTRA_ACTION, action);

		return result;
	}

	public static Bundle createQueryStatusBundle(String status) {
		final Bundle result = new Bundle();
		// A null or empty status still fails isQueryStatusBundle.
		result.putInt(PluginBundleManager.EXTRA_INT_VERSION_CODE, App.getVersionCode());
		result.putString(PluginBundleManager.EXTRA_QUERY_STATUS, status);
		return result;
	}

	/**
	 * Private constructor prevents instantiation
	 */
	private PluginBundleManager() {
		throw new UnsupportedOperationException("This class is non-instantiable"); //$NON-NLS-1$
	}
}
