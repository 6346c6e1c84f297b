// Stand-in for Google Play services' analytics entry point (play-services-analytics, not served as a plain library): records nothing.
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The tracking ID is ignored here; the library's tracker sends hits to that property.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	/** Activity reports are not recorded. */
	public void enableAutoActivityReports(Application application) {
	}
}
