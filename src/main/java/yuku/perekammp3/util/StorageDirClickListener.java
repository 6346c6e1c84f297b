/*
 * Offers a folder chooser for the recording folder. A click shows an explanation dialog. On OK, a
 * fixed list of storage locations is probed; those that exist and are writable are kept, and
 * FolderChooserActivity is launched for a result under the caller's request code. paths and canons
 * live as long as the listener, so each canonical location is considered at most once per
 * listener, even across clicks.
 */
package yuku.perekammp3.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.filechooser.FolderChooserConfig;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;

class StorageDirClickListener implements Preference.OnPreferenceClickListener {
	private final Activity activity;
	private final int reqCode;
	/**
	 * Accepted roots in the order they passed, kept as given rather than canonical.
	 */
	List<String> paths;
	/**
	 * Canonical forms of every path tried, whether it passed or not.
	 */
	Set<String> canons;
	
	StorageDirClickListener(Activity activity, int reqCode) {
		this.activity = activity;
		this.reqCode = reqCode;
		paths = new ArrayList<String>();
		canons = new HashSet<String>(); // canonical paths, used to avoid duplicate
		
	}
	
	/**
	 * Compares canonical forms so that aliases, such as a link and its target, count once; the
	 * first spelling tried is the one kept.
	 */
	final void tryAddRoot(String rootPath) {
		File file = new File(rootPath);
		
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			AppLog.e(PengaturanCommonUtil.TAG, "Canonical path getting for: " + rootPath + " failed", e);
			return;
		}
		AppLog.d(PengaturanCommonUtil.TAG, "Canon path for: " + rootPath + " is " + canonicalPath);
		
		if (canons.contains(canonicalPath)) {
			// already have
			return;
		}
		
		// Recorded before the exists and canWrite checks, so a path that fails them is never tried
		// again by this listener.
		canons.add(canonicalPath);
		
		// "/" is kept without the existence and write checks below.
		if (U.equals(rootPath, "/")) {
			paths.add(rootPath);
			return;
		}
		
		if (!file.exists()) {
			return;
		}
		
		if (!file.canWrite()) {
			return;
		}
		
		AppLog.d(PengaturanCommonUtil.TAG, "Path added: " + rootPath);
		paths.add(rootPath);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.change_recording_storage_folder)
			.setMessage(R.string.your_recordings_will_be_stored_in_the_folder_you_choose_on_the_following_screen)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Primary external storage is tried first, so it leads the root list whenever
					// it passes.
					final String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
					
					tryAddRoot(storage);
					
					tryAddRoot("/mnt/sdcard");
					tryAddRoot(storage + "/external_sd");
					tryAddRoot(storage + "/sd");
					tryAddRoot("/sdcard2");
					tryAddRoot("/mnt/emmc");
					tryAddRoot("/mnt/sdcard-ext");
					tryAddRoot("/mnt/external1");
					tryAddRoot("/mnt/sdcard2");
					tryAddRoot("/mnt/extSdCard");
					tryAddRoot("/storage/sdcard1");
					
					// feature rahasia
					if (Preferences.getBoolean(activity.getString(R.string.pref_rahasia_rootDirSelectable_key), false)) {
						// "/" is only offered when this hidden preference is set.
						tryAddRoot("/");
					}
					
					FolderChooserConfig options = new FolderChooserConfig();
					options.showHidden = false;
					options.title = activity.getString(R.string.choose_a_folder);
					options.subtitle = activity.getString(R.string.long_press_for_new_folder);
					options.roots = new ArrayList<FolderChooserActivity.FolderChooserRoot>();
					// The third argument is 0 for "/" and 1 for every other root.
					for (String path: paths) options.roots.add(new FolderChooserActivity.FolderChooserRoot(new File(path), path, U.equals(path, "/")? 0: 1));
					options.mustBeWritable = true;
					options.expandSingularRoot = true;
					
					Intent intent = FolderChooserActivity.createIntent(App.context, options);
					// The chosen folder returns to the activity's onActivityResult under reqCode.
					activity.startActivityForResult(intent, reqCode);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		
		return true; // muncul
	}
}
