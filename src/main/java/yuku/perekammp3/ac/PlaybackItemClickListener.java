/*
 * Routes taps on the recordings list. In action mode a tap toggles the entry's selection.
 * Otherwise the tap-to-play preference decides between two paths. One stops any current playback
 * and plays the entry. The other shows an icon context menu, created once, whose upload items
 * depend on the file's upload status and guessed type. Both non-selection paths then ask the
 * activity to analyze the tapped file.
 */
package yuku.perekammp3.ac;

import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.util.Collections;

import yuku.afw.storage.Preferences;
import yuku.iconcontextmenu.IconContextMenu;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.sv.UploadService;

class PlaybackItemClickListener implements AdapterView.OnItemClickListener {
	final PlaybackActivity activity;
	
	PlaybackItemClickListener(final PlaybackActivity activity) {
		this.activity = activity;
	}

	@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (activity.actionMode != null) {
			PlaybackActivity.Entry etr = activity.adapter.getItem(position);
			etr.selected = !etr.selected;
			activity.handleEntrySelectionChange();
			
		} else {
			final PlaybackActivity.Entry entry = activity.adapter.getItem(position);
			
			// When the preference is unset, the default comes from a boolean resource.
			if (Preferences.getBoolean(activity.getString(R.string.pref_tapToPlay_key), activity.getResources().getBoolean(R.bool.pref_tapToPlay_default))) {
				if (activity.playing != null) {
					// Runs even when the tapped entry is the one playing.
					activity.stopTheOnePlaying();
				}
				
				activity.play(entry);
			} else {
				// Built on first use, then reused, with the activity as its listener.
				if (activity.contextMenu == null) {
					activity.contextMenu = new IconContextMenu(activity, R.menu.menu_recordingpopup);
					activity.contextMenu.setListener(activity);
				}
				
				Menu menu = activity.contextMenu.getMenu();
				
				final FileIdentifier fid = UploadService.findIdentifier(entry.file, U.getRecordingDir());
				// Given one identifier, index 0 controls Upload and index 1 controls Retry Upload.
				final boolean[] uploadCans = activity.checkUploadCans(Collections.singletonList(fid));
				
				menu.findItem(R.id.menuUpload).setVisible(uploadCans[0]);
				menu.findItem(R.id.menuRetryUpload).setVisible(uploadCans[1]);
				// Splitting is offered only for files guessed to be mp3.
				menu.findItem(R.id.menuSplitAndUpload).setVisible(entry.guessedFileType == FileType.mp3);
				activity.contextMenu.setInfo(position);
				activity.contextMenu.show();
			}
			
			// Runs after both the play path and the menu path.
			activity.analyzeFile(entry.file);
		}
	}
}
