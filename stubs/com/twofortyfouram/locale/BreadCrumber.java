// Stand-in for the Locale plug-in SDK's BreadCrumber (not served by any registry).
package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

public final class BreadCrumber {
	static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";
	static final String SEPARATOR = " > ";

	/**
	 * @return the host's breadcrumb from the intent followed by currentCrumb, or currentCrumb
	 * alone when the host sent none
	 */
	public static CharSequence generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
		String breadcrumb = intent == null ? null : intent.getStringExtra(EXTRA_BREADCRUMB);
		if (breadcrumb == null) return currentCrumb;
		return breadcrumb + SEPARATOR + currentCrumb;
	}
}
