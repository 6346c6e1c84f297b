package yuku.perekammp3lic.ac;

import android.view.View;

import yuku.perekammp3.S;

/**
 * The "open Google Play" button of AlisActivity: opens the store page of the full version.
 */
class OpenPlayClickListener implements View.OnClickListener {
	private final AlisActivity activity;

	OpenPlayClickListener(AlisActivity activity) {
		this.activity = activity;
	}

	@Override public void onClick(View v) {
		S.openGooglePlay(activity, S.PACKAGENAME_full);
	}
}
