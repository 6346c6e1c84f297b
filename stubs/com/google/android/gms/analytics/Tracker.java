// Stand-in for Google Play services' analytics Tracker (play-services-analytics, not served as a plain library): records nothing.
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}

	/**
	 * This does nothing here, while the library's tracker reports uncaught exceptions when this is
	 * turned on.
	 */
	public void enableExceptionReporting(boolean enable) {
	}

	public void enableAutoActivityTracking(boolean enable) {
	}
}
