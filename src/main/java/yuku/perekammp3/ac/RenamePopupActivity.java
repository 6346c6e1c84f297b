/*
 * Shows the rename dialog for a just-finished recording as a standalone popup that can appear over
 * the lock screen. createIntent packs the recording path and an optional stop reason into the
 * intent, and onCreate reads them back and hands the file to RenameDialog. The dialog's callbacks
 * report a rename or delete to RecordService and close the popup, and its final callback starts an
 * upload of whatever file it is given.
 */
package yuku.perekammp3.ac;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import java.io.File;

import yuku.afw.App;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;

public class RenamePopupActivity extends BaseActivity {
	public static final String TAG = RenamePopupActivity.class.getSimpleName();

	private static final String EXTRA_filename = "filename";
	private static final String EXTRA_stoppedReason = "stoppedReason";

	/**
	 * The path extra is required, since onCreate builds a File from it; the stop reason is added
	 * only when non-null, so a missing reason reads back as null.
	 */
	public static Intent createIntent(final String path, final @Nullable String stopReason) {
		final Intent res = new Intent(App.context, RenamePopupActivity.class);
		res.putExtra(EXTRA_filename, path);
		if (stopReason != null) {
			res.putExtra(EXTRA_stoppedReason, stopReason);
		}
		// NEW_TASK is needed because the intent is started from the application context rather
		// than an activity; MULTIPLE_TASK with it lets each popup open its own task, and
		// EXCLUDE_FROM_RECENTS keeps those tasks out of the recents list.
		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		res.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		res.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return res;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These window flags let the popup show above the lock screen and keep the display on
		// while the dialog waits for input.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final String path = getIntent().getStringExtra(EXTRA_filename);
		final String stoppedReason = getIntent().getStringExtra(EXTRA_stoppedReason);

		final File lastOriginalFile = new File(path);
		RenameDialog.show(this, lastOriginalFile.getName(), lastOriginalFile, true, stoppedReason, new RenameDialog.OnRenameListener() {
			@Override public void onRename(final DialogInterface dialog, final File original, final File now) {
				RecordService.notifyRenameLastRecording(original.getAbsolutePath(), now.getAbsolutePath());

				finish();
			}

			@Override public void onNotRenamed(final DialogInterface dialog, final File original, final boolean extAlreadyMp3) {
				finish();
			}

			@Override public void onDeleted(final DialogInterface dialog, final File file) {
				RecordService.notifyDeleteLastRecording(file.getAbsolutePath());

				finish();
			}

			// This callback does not call finish; it only queues an upload, and skips it when no
			// file is passed.
			@Override public void onFinally(final @Nullable File lastOriginalFile) {
				if (lastOriginalFile != null) {
					UploadService.triggerUpload(lastOriginalFile);
				}
			}
		});
	}
}
