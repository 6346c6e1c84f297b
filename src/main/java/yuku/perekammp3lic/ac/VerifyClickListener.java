package yuku.perekammp3lic.ac;

import android.view.View;
import android.widget.Toast;

/**
 * The verify button of AlisActivity. A licence check: no code is accepted here, so every
 * registration code is refused and nothing is unlocked.
 */
class VerifyClickListener implements View.OnClickListener {
	private final AlisActivity activity;

	VerifyClickListener(AlisActivity activity) {
		this.activity = activity;
	}

	@Override public void onClick(View v) {
		// refused: nothing passes
		Toast.makeText(activity, "This registration code could not be verified.", Toast.LENGTH_LONG).show();
	}
}
