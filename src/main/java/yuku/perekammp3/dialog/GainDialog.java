/*
 * Shows a modal slider dialog for picking a gain in decibels and reports each change to a
 * Listener. The starting gain is copied into a per-dialog GainDialog instance, and slider moves
 * overwrite it through GainUiUtil.progressToGain. Both buttons report the last value, and cancel
 * also gets the starting value. GainUiUtil converts in both directions, so the slider opens at the
 * given gain.
 */
package yuku.perekammp3.dialog;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import yuku.afw.V;
import yuku.perekammp3.R;
import yuku.perekammp3.util.GainUiUtil;

public class GainDialog {
	/**
	 * Latest chosen gain, shared by the button callbacks and the slider listener; it starts at the
	 * value passed to show.
	 */
	float db;

	public interface Listener {
		/**
		 * Called when user presses "OK" button.
		 */
		void onOk(float volumeDb);

		/**
		 * Called when user presses "cancel" button.
		 */
		void onCancel(float originalDb, float volumeDb);

		/**
		 * When user changes the gain
		 */
		void onGainChanged(float gainDb);
	}

	public static void show(Activity activity, float db, boolean useRedAsNegativeBtn, final Listener listener) {
		final GainDialog gainDialog = new GainDialog();
		gainDialog.db = db;

		// The flag only picks which dialog theme wraps the activity.
		final MaterialDialog dialog = new MaterialDialog.Builder(new ContextThemeWrapper(activity, useRedAsNegativeBtn ? R.style.AppTheme_MaterialDialog_BtnNegativeRed : R.style.AppTheme_MaterialDialog))
			.customView(R.layout.dialog_gain, false)
			.positiveText(R.string.main_settings_volume_title_1)
			.negativeText(R.string.umum_ok)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					listener.onOk(gainDialog.db);
				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					// Passes both the starting gain and the last slider value, so the listener can
					// undo any gain it applied through onGainChanged.
					listener.onCancel(db, gainDialog.db);
				}
			})
			.build();

		View v = dialog.getCustomView();

		final SeekBar gainSeekbar = V.get(v, R.id.gainSeekbar);
		final TextView gainText = V.get(v, R.id.gainText);

		// Set before the listener is attached, and the listener ignores changes not made by the
		// user, so opening the dialog does not fire onGainChanged.
		gainSeekbar.setProgress(GainUiUtil.gainToProgress(db));
		gainText.setText(GainUiUtil.formatGain(db));

		gainSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
				// Programmatic progress changes leave the gain and the listener untouched.
				if (fromUser) {
					gainDialog.db = GainUiUtil.progressToGain(progress);
					gainText.setText(GainUiUtil.formatGain(gainDialog.db));
					listener.onGainChanged(gainDialog.db);
				}
			}
		});

		dialog.show();
	}
}
