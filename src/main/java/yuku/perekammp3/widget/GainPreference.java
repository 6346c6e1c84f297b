package yuku.perekammp3.widget;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import yuku.perekammp3.dialog.GainDialog;

/**
 * Gain in dB, stored as a float. A click opens {@link GainDialog}; the value is saved on OK.
 */
public class GainPreference extends Preference {
	public GainPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getGain() {
		return getPersistedFloat(0f);
	}

	@Override
	protected void onClick() {
		GainDialog.show((Activity) getContext(), getGain(), true, new GainDialog.Listener() {
			@Override public void onOk(float volumeDb) {
				if (callChangeListener(volumeDb)) {
					persistFloat(volumeDb);
					notifyChanged();
				}
			}

			@Override public void onCancel(float originalDb, float volumeDb) {
			}

			@Override public void onGainChanged(float gainDb) {
			}
		});
	}
}
