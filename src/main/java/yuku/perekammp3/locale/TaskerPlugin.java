package yuku.perekammp3.locale;

import android.os.Bundle;

/**
 * The part of Tasker's plug-in protocol that this app uses: returning variables from a condition
 * query.
 */
public class TaskerPlugin {
	/** Bundle of variables (names start with %) in the result extras */
	public static final String EXTRA_VARIABLES_BUNDLE = "net.dinglisch.android.tasker.extras.VARIABLES";

	/** int bit field the host puts in its intent extras to say what it supports */
	public static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
	public static final int EXTRA_HOST_CAPABILITY_CONDITION_RETURN_VARIABLES = 2;

	public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
		resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
	}

	public static class Condition {
		public static boolean hostSupportsVariableReturn(Bundle hostExtras) {
			return hostExtras != null && (hostExtras.getInt(EXTRA_HOST_CAPABILITIES, 0) & EXTRA_HOST_CAPABILITY_CONDITION_RETURN_VARIABLES) != 0;
		}
	}
}
