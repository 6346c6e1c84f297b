package yuku.perekammp3.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import yuku.perekammp3.R;

/**
 * Offers to rename a recording (the extension is kept), to keep it as it is, and optionally to
 * delete it.
 */
public class RenameDialog {
	public interface OnRenameListener {
		void onRename(DialogInterface dialog, File oldFile, File newFile);

		/**
		 * @param didButtonSaveAsClicked true when the save button was pressed but the file was not
		 * renamed (same name, a name another file has, or the rename failed); false when the user chose to keep it
		 * or the delete failed.
		 */
		void onNotRenamed(DialogInterface dialog, File oldFile, boolean didButtonSaveAsClicked);

		void onDeleted(DialogInterface dialog, File file);

		/**
		 * Called once the dialog is gone, whatever the outcome.
		 * @param fileOrNullIfDeleted the file as it is now (renamed or not), or null if it was deleted.
		 */
		void onFinally(File fileOrNullIfDeleted);
	}

	/**
	 * @param displayName shown as the dialog title
	 * @param offerDelete whether a delete button is shown
	 * @param message shown in the dialog when not null
	 */
	public static void show(final Activity activity, final String displayName, final File file, final boolean offerDelete, final String message, final OnRenameListener listener) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		final String baseName = dot == -1 ? name : name.substring(0, dot);
		final String ext = dot == -1 ? "" : name.substring(dot);

		// the file as it is after the dialog; null when deleted
		final File[] current = {file};

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
			.title(displayName)
			.input(null, baseName, false, (dialog, input) -> {
				final File newFile = new File(file.getParentFile(), input.toString() + ext);
				if (newFile.equals(file)) {
					listener.onNotRenamed(dialog, file, true);
				} else if (!newFile.exists() && file.renameTo(newFile)) {
					current[0] = newFile;
					listener.onRename(dialog, file, newFile);
				} else {
					Toast.makeText(activity, activity.getString(R.string.renamedialog_rename_failed, newFile.getName()), Toast.LENGTH_LONG).show();
					listener.onNotRenamed(dialog, file, true);
				}
			})
			.positiveText(R.string.renamedialog_save)
			// the negative button cancels the dialog, like the back key
			.negativeText(R.string.renamedialog_keep)
			.cancelListener(dialog -> listener.onNotRenamed(dialog, file, false))
			.dismissListener(dialog -> listener.onFinally(current[0]));

		if (message != null) {
			builder.content(message);
		}

		if (offerDelete) {
			builder.neutralText(R.string.delete_title)
				.onNeutral((dialog, which) -> {
					if (file.delete()) {
						current[0] = null;
						listener.onDeleted(dialog, file);
					} else {
						Toast.makeText(activity, R.string.pb_delete_failed, Toast.LENGTH_LONG).show();
						listener.onNotRenamed(dialog, file, false);
					}
				});
		}

		builder.show();
	}
}
