/*
 * Shows the recordings found in the recording folder as a list and plays one at a time through a
 * single shared MediaPlayer. A Handler loop polls that player to move the seek bar and position
 * label, and a background thread measures each file's duration. Tapping a row plays or stops it, a
 * long press enters a selection mode for rename, delete, share and Dropbox upload actions, and a
 * context menu offers the same per file along with open-with and append. Append reads the first
 * MP3 frame header, adapts the record settings to it and asks the bound RecordService to keep
 * recording onto that file. Upload state comes from InternalDb, and the list redraws when that
 * database broadcasts a change.
 */
package yuku.perekammp3.ac;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.iconcontextmenu.IconContextMenu;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.br.ConnectivityChangeReceiver;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RecordServiceHelper;

public class PlaybackActivity extends BaseActivity implements IconContextMenu.IconContextItemSelectedListener {
	static final String TAG = PlaybackActivity.class.getSimpleName();

	/**
	 * Request codes let onActivityResult tell the share chooser's result from the open-with
	 * chooser's; the third is used only by the upload notification's PendingIntent.
	 */
	private static final int REQCODE_share = 1;
	private static final int REQCODE_openWith = 2;
	private static final int REQCODE_uploadNotification = 3;

	/**
	 * Upload notifications open this activity through this PendingIntent; FLAG_UPDATE_CURRENT
	 * keeps one PendingIntent for this request code and intent, updating its extras instead of
	 * making a new one.
	 */
	public static PendingIntent pendingIntentForUploadingNotification() {
		return PendingIntent.getActivity(App.context, REQCODE_uploadNotification, new Intent(App.context, PlaybackActivity.class).setData(Uri.parse("upload_notification:1")), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	View root;
	TextView lPosition;
	MediaPlayer player;
	UpdatePosition updatePosition;
	SeekBar seekbar;
	ListView lsRecordings;
	TextView lNoRecordings;
	DurationTask durationTask;

	View panelWarningPhoneOutput;
	View panelWarningRateApp;
	TextView lWarning;
	View bRate;
	View bClose_phoneOutput;
	View bClose_rateApp;
	
	RecordingListAdapter adapter;
	/**
	 * Entry whose file the shared player currently holds, or null when stopped; click handlers
	 * compare it by identity with the tapped row to choose between stopping and switching.
	 */
	Entry playing;
	IconContextMenu contextMenu;
	
	PowerManager.WakeLock proximityWakeLock;
	/**
	 * Cleared while the user drags the seek bar, so neither the poll loop nor play() moves the
	 * thumb out from under the finger; restored when the drag ends.
	 */
	boolean maySetProgress = true;
	File lastPlayedFile;
	
	/**
	 * Set and cleared by the ServiceConnection sc; it stays null until binding completes, which is
	 * why appendOne checks it before calling into the service.
	 */
	RecordService service;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_playback);

		root = V.get(this, R.id.root);
		lPosition = V.get(this, R.id.lPosition);
		seekbar = V.get(this, R.id.seekbar);
		lsRecordings = V.get(this, R.id.lsRecordings);
		lNoRecordings = V.get(this, R.id.lNoRecordings);
		panelWarningPhoneOutput = V.get(this, R.id.panelWarningPhoneOutput);
		panelWarningRateApp = V.get(this, R.id.panelWarningRateApp);
		lWarning = V.get(this, R.id.lWarning);
		bRate = V.get(this, R.id.bRate);
		bClose_phoneOutput = panelWarningPhoneOutput.findViewById(R.id.bClose);
		bClose_rateApp = panelWarningRateApp.findViewById(R.id.bClose);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);

		final boolean defaultDir = U.isDefaultRecordingDir();
		String dir = U.getRecordingDir().getAbsolutePath();

		// Done before any playback, so the hardware volume keys already adjust the stream the
		// player will use.
		setVolumeControlStreamForSelectedPlaybackDevice();

		CharSequence title;
		CharSequence subtitle;
		if (defaultDir) {
			title = getText(R.string.pb_title_perekam_mp3);
			subtitle = getText(R.string.pb_subtitle_folder_default);
		} else {
			title = getText(R.string.pb_title_folder_custom);
			subtitle = dir;
		}
		actionBar.setTitle(title);
		actionBar.setSubtitle(subtitle);
		
		// first is a status code: 0 means recordings were found and second holds them, 1 means the
		// folder is empty, 2 means the folder could not be listed.
		final Pair<Integer, List<Entry>> pair = listFiles();
		adapter = new RecordingListAdapter();
		
		if (pair.first == 1) { // no recordings
			lsRecordings.setVisibility(View.GONE);
			lNoRecordings.setVisibility(View.VISIBLE);

			if (defaultDir) {
				lNoRecordings.setText(R.string.pb_cant_access_recording_getting_started);
			} else {
				lNoRecordings.setText(getString(R.string.pb_cant_access_recording_folder_X_configureOrChooseDir, dir));
			}
		} else if (pair.first == 2) { // folder could not be listed
			lsRecordings.setVisibility(View.GONE);
			lNoRecordings.setVisibility(View.VISIBLE);

			if (defaultDir) {
				lNoRecordings.setText(R.string.pb_cant_access_recording_dir_not_found_start_by_recording);
			} else {
				lNoRecordings.setText(getString(R.string.pb_cant_access_recording_folder_X_dir_not_found, dir));
			}
		} else if (pair.first == 0) {
			adapter.setData(pair.second);
			try {
				// The stored sort name goes through valueOf; an unknown name throws, and the empty
				// catch keeps the newest-first order listFiles already produced.
				SortOption so = SortOption.valueOf(Preferences.getString(Prefkey.list_sortby, SortOption.createdDesc.name()));
				adapter.sortBy(so);
			} catch (Exception e) {
				// ignore
			}
			// Item listeners are attached only in this branch; the empty and unreadable cases show
			// just the message label.
			lsRecordings.setAdapter(adapter);
			lsRecordings.setOnItemClickListener(lsRecordings_itemClick);
			lsRecordings.setOnItemLongClickListener(lsRecordings_itemLongClick);
		}
		
		// The seek bar stays disabled until play() prepares a file; one key press moves 5 progress
		// units, that is 500 ms, since a unit is 100 ms.
		seekbar.setEnabled(false);
		seekbar.setKeyProgressIncrement(5);
		seekbar.setOnSeekBarChangeListener(seekbar_seekBarChange);

		bClose_phoneOutput.setOnClickListener(bClose_phoneOutput_click);
		bClose_rateApp.setOnClickListener(bClose_rateApp_click);
		
		{ // panel warning rate app
			// At most one warning panel ends up visible: the phone-output panel stays only when
			// its preference is on and recordings were listed, and that same case suppresses the
			// rate panel.
			boolean show = true;

			{ // settings
				show = show && U.equals(getString(R.string.update_channel), "market");
				if (Preferences.getBoolean(Prefkey.peringatkanSuaraOutputJelek, true) && pair.first == 0) { // phone output warning is displayed
					show = false;
				} else {
					panelWarningPhoneOutput.setVisibility(View.GONE);
				}
				if (Preferences.getBoolean(Prefkey.neverWarnRateApp, false)) {
					show = false;
				}
			}

			{ // conditions
				int val_trs = Preferences.getInt(Prefkey.trs, 0);
				long val_trc = Preferences.getLong(Prefkey.trc, 0L);
				// Both usage counters must reach their thresholds; for example trs 20 with trc
				// 7,200,000 still hides the panel because trc is under 10,800,000.
				if (val_trs < 15) show = false;
				if (val_trc < 10800000) show = false; // 3 hours
			}

			if (show) { // final decision
				panelWarningRateApp.setVisibility(View.VISIBLE);
				lWarning.setText(getString(R.string.pb_rate_warning, getString(R.string.app_name)));
				bRate.setOnClickListener(bRate_click);
			} else {
				panelWarningRateApp.setVisibility(View.GONE);
			}
		}

		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		{ // bind to service
			(updatePosition = new UpdatePosition()).sendEmptyMessage(0);
			Intent intent = S.getRecordServiceIntent();
			// Only binds, so the service is created for this connection without being started;
			// onDestroy unbinds it. appendOne starts it explicitly before recording.
			bindService(intent, sc, BIND_AUTO_CREATE); // no start, just bind
		}
	}

	/** STREAM_MUSIC means loudspeaker/headset, STREAM_VOICE_CALL means earpiece */
	void setVolumeControlStreamForSelectedPlaybackDevice() {
		setVolumeControlStream(getAudioManagerStreamTypeFromPlaybackDevicePreference());
	}

	/**
	 * A proximity lock is taken only for earpiece output and only when none is held. The support
	 * check reaches isWakeLockLevelSupported through reflection; if it returns false or reflection
	 * throws, no lock is taken and the error is logged. stopTheOnePlaying releases the lock again.
	 */
	void enableProximityLockIfNeeded() {
		if (proximityWakeLock == null && getAudioManagerStreamTypeFromPlaybackDevicePreference() == AudioManager.STREAM_VOICE_CALL) {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// support for the proximity wake lock level is checked via reflection
			try {
				Method m = PowerManager.class.getMethod("isWakeLockLevelSupported", int.class);
				m.setAccessible(true);
				if ((Boolean) m.invoke(pm, PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
					proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
					proximityWakeLock.acquire();
					AppLog.d(TAG, "Proximity lock acquired");
				}
			} catch (Exception e) {
				AppLog.e(TAG, "reflection on isWakeLockLevelSupported", e);
			}
		}
	}

	void disableProximityLockIfNeeded() {
		if (proximityWakeLock != null) {
			proximityWakeLock.release();
			proximityWakeLock = null;
			AppLog.d(TAG, "Proximity lock released");
		}
	}
	
	/**
	 * Registered only between onStart and onStop, so changes made while the activity is hidden are
	 * picked up by the redraw in onStart.
	 */
	final BroadcastReceiver uploadEntryChangedListener = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};
	@Override protected void onStart() {
		super.onStart();
		App.getLbm().registerReceiver(uploadEntryChangedListener, new IntentFilter(InternalDb.ACTION_UPLOAD_ENTRY_CHANGED));

		// also update the list
		adapter.notifyDataSetChanged();
	}

	@Override protected void onStop() {
		super.onStop();
		App.getLbm().unregisterReceiver(uploadEntryChangedListener);
	}

	/**
	 * The stream type is fixed when the player is created, which is why switching the output
	 * device stops playback and play() always builds a new player.
	 */
	MediaPlayer createMediaPlayer() {
		MediaPlayer player = new MediaPlayer();
		player.setOnCompletionListener(player_completion);
		player.setAudioStreamType(getAudioManagerStreamTypeFromPlaybackDevicePreference());
		return player;
	}

	/**
	 * Any stored value other than "earpiece", including a missing one, maps to the music stream.
	 */
	int getAudioManagerStreamTypeFromPlaybackDevicePreference() {
		switch (Preferences.getString(Prefkey.playback_device, "speaker")) {
			case "earpiece":
				return AudioManager.STREAM_VOICE_CALL;
			case "speaker":
			default:
				return AudioManager.STREAM_MUSIC;
		}
	}

	private Pair<Integer, List<Entry>> listFiles() {
		// Skips names starting with "._" and any name FileType.guess cannot classify.
		File[] files = U.getRecordingDir().listFiles((dir, filename) -> !filename.startsWith("._") && RecordSettings.FileType.guess(filename) != null);

		// File.listFiles returns null when the folder is missing or cannot be read; the duration
		// task is not started then.
		if (files == null) return Pair.create(2, null);

		// Newest first by modification time; Arrays.sort on objects is stable, so files with equal
		// times keep their listing order.
		Arrays.sort(files, (lhs, rhs) -> {
			long lhom = lhs.lastModified();
			long rhom = rhs.lastModified();
			if (lhom < rhom) return 1;
			if (lhom == rhom) return 0;
			return -1;
		});

		List<Entry> res = new ArrayList<>(files.length);
		for (File file : files) {
			res.add(new Entry(file));
		}

		// Started before the empty check, so it also runs, and ends at once, for an empty folder;
		// it iterates its own copy of the list.
		durationTask = new DurationTask(this, res);
		durationTask.start();
		
		if (files.length == 0) return Pair.create(1, null);
		else return Pair.create(0, res);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_playback, menu);
		
		// On API 17 and lower each sort item's title is replaced by its plain String form,
		// dropping any styling the menu resource gave it.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// set the sort submenu titles again as plain strings
			MenuItem mi = menu.findItem(R.id.menuSort);
			if (mi != null) {
				SubMenu sub = mi.getSubMenu();
				if (sub != null) {
					int count = sub.size();
					for (int i = 0; i < count; i++) {
						MenuItem submi = sub.getItem(i);
						submi.setTitle(submi.getTitle().toString());
					}
				}
			}
		}
		
		return true;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			navigateUp();
		} else if (itemId == R.id.menuWifiServer) {
			startActivity(WifiServerActivity.createIntent());
		} else if (itemId == R.id.menuAudioOutputSpeaker) {
			// Changing the output stops the current player, whose stream type cannot change,
			// points the volume keys at the new stream and rebuilds the menu so the check mark
			// moves.
			Preferences.setString(Prefkey.playback_device, "speaker");
			stopTheOnePlaying();
			setVolumeControlStreamForSelectedPlaybackDevice();
			supportInvalidateOptionsMenu();
		} else if (itemId == R.id.menuAudioOutputEarpiece) {
			Preferences.setString(Prefkey.playback_device, "earpiece");
			stopTheOnePlaying();
			setVolumeControlStreamForSelectedPlaybackDevice();
			supportInvalidateOptionsMenu();
		} else {
			// Each call compares the clicked id with its own item, so at most one sort applies;
			// unmatched ids change nothing, yet the method still reports the event as handled.
			setSortOptionByMenuItem(itemId, R.id.menuSortCreatedDesc, SortOption.createdDesc);
			setSortOptionByMenuItem(itemId, R.id.menuSortCreatedAsc, SortOption.createdAsc);
			setSortOptionByMenuItem(itemId, R.id.menuSortNameAsc, SortOption.nameAsc);
			setSortOptionByMenuItem(itemId, R.id.menuSortNameDesc, SortOption.nameDesc);
			setSortOptionByMenuItem(itemId, R.id.menuSortSizeAsc, SortOption.sizeAsc);
			setSortOptionByMenuItem(itemId, R.id.menuSortSizeDesc, SortOption.sizeDesc);
		}

		return true;
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks are recomputed from preferences on every menu invalidation, so the menu
		// always reflects the stored sort and output choices.
		String checked = Preferences.getString(Prefkey.list_sortby, SortOption.createdDesc.name());
		setMenuItemCheckedForSortOption(menu, checked, SortOption.createdDesc, R.id.menuSortCreatedDesc);
		setMenuItemCheckedForSortOption(menu, checked, SortOption.createdAsc, R.id.menuSortCreatedAsc);
		setMenuItemCheckedForSortOption(menu, checked, SortOption.nameAsc, R.id.menuSortNameAsc);
		setMenuItemCheckedForSortOption(menu, checked, SortOption.nameDesc, R.id.menuSortNameDesc);
		setMenuItemCheckedForSortOption(menu, checked, SortOption.sizeAsc, R.id.menuSortSizeAsc);
		setMenuItemCheckedForSortOption(menu, checked, SortOption.sizeDesc, R.id.menuSortSizeDesc);

		String playbackDevice = Preferences.getString(Prefkey.playback_device, "speaker");
		setMenuItemCheckedForPlaybackDevice(menu, playbackDevice, "speaker", R.id.menuAudioOutputSpeaker);
		setMenuItemCheckedForPlaybackDevice(menu, playbackDevice, "earpiece", R.id.menuAudioOutputEarpiece);
		
		return true;
	}

	/**
	 * @param checkedPref name of the SortOption that is selected
	 * @param checks name of the SortOption that is currently evaluated
	 */
	void setMenuItemCheckedForSortOption(Menu menu, String checkedPref, SortOption checks, int menuId) {
		if (U.equals(checkedPref, checks.name())) {
			MenuItem item = menu.findItem(menuId);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}

	void setMenuItemCheckedForPlaybackDevice(Menu menu, String selectedDevice, String device, int menuId) {
		if (U.equals(selectedDevice, device)) {
			MenuItem item = menu.findItem(menuId);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}

	void setSortOptionByMenuItem(int selectedMenuItemId, int menuItemId, SortOption sortOption) {
		if (selectedMenuItemId == menuItemId) {
			Preferences.setString(Prefkey.list_sortby, sortOption.name());
			adapter.sortBy(sortOption);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The constant names are stored in Prefkey.list_sortby and read back with valueOf and name
	 * comparison, so renaming a constant leaves a stored choice unmatched.
	 */
	enum SortOption {
		createdDesc,
		createdAsc,
		nameAsc,
		nameDesc,
		sizeAsc,
		sizeDesc,
	}

	/**
	 * One row of the list; the same objects are shared by the adapter, the duration thread and the
	 * playback state, so changes to them show on the next redraw.
	 */
	static class Entry {
		public File file;
		public Date date;
		public long size;
		public boolean selected;
		/**
		 * Reset to null on every entry before a context-menu play.
		 */
		Entry nextToPlay;

		// for music playing state
		static final int STATE_NONE = 1;
		static final int STATE_PLAYING = 2;
		/**
		 * Chooses the row's play or stop icon in getView.
		 */
		public int state = STATE_NONE;

		// filled in later in another thread
		int durationInSeconds;
		/**
		 * Written on the duration thread and again by play(); it stays 0 until measured, so the
		 * row shows a zero duration until then.
		 */
		public FileType guessedFileType;

		public Entry(File file) {
			this.file = file;
			// Date and size are captured once here; sortBy reads the file's current time and
			// length instead.
			date = new Date(file.lastModified());
			size = file.length();
			guessedFileType = RecordSettings.FileType.guess(file.getName());
		}
	}
	
	/**
	 * Polls the player every 100 ms and updates the label and seek bar. It reschedules itself
	 * whether or not anything plays, so the loop runs from onCreate until onDestroy removes it.
	 */
	class UpdatePosition extends Handler {
		/**
		 * Reads the position only while the player is actually playing; a paused or reset player
		 * leaves the label and seek bar as they were.
		 */
		@Override public void handleMessage(Message msg) {
			MediaPlayer p = player;
			if (p != null && p.isPlaying()) {
				int seconds = p.getCurrentPosition() / 1000;
				lPosition.setText(U.formatDuration(seconds));

				if (maySetProgress) {
					// Progress is in 100 ms units to match the max set in play(); at 12,345 ms the
					// progress is 123 and the label shows 12 seconds.
					seekbar.setProgress(p.getCurrentPosition() / 100);
				}
			}

			// Reschedules unconditionally; onDestroy removing message 0 is what ends the loop.
			sendEmptyMessageDelayed(0, 100);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		// The thread checks the flag before each file, so the file being measured still finishes.
		if (durationTask != null) durationTask.requestStop();

		// Stopping first resets the UI and releases the proximity lock while the views and the
		// player still exist; the player is released only afterwards.
		stopTheOnePlaying();
		updatePosition.removeMessages(0);
		if (player != null) player.release();

		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		unbindService(sc);
	}

	static class DurationTask extends Thread {
		final PlaybackActivity activity;
		final List<Entry> data;
		volatile boolean stopRequested = false;

		public DurationTask(PlaybackActivity activity, List<Entry> data) {
			super("list-duration");
			this.activity = activity;
			this.data = new ArrayList<>(data); // own copy: the list itself is sorted on the UI thread meanwhile
			// Daemon, so a thread still measuring does not keep the process alive.
			setDaemon(true);
		}

		@Override public void run() {
			for (Entry e : data) {
				if (stopRequested) break;

				MediaPlayer mp = new MediaPlayer();
				try {
					mp.setDataSource(e.file.getAbsolutePath());
					mp.prepare();
					// Integer division drops the remainder, so 95,300 ms becomes 95 s; a failing
					// file is logged and keeps 0.
					e.durationInSeconds = mp.getDuration() / 1000;
				} catch (Exception ex) {
					AppLog.e(TAG, ex.getClass().getSimpleName() + " while measuring duration for " + e.file.getAbsolutePath(), ex);
				} finally {
					mp.release();
				}
			}

			// The redraw is posted through the list view so the adapter is touched on the UI
			// thread; it is skipped once a stop was requested.
			if (!stopRequested) {
				activity.lsRecordings.post(() -> activity.adapter.notifyDataSetChanged());
			}
		}

		public void requestStop() {
			stopRequested = true;
		}
	}

	ServiceConnection sc = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder service) {
			PlaybackActivity.this.service = RecordService.fromBinder(service);
		}
		
		@Override public void onServiceDisconnected(ComponentName className) {
			PlaybackActivity.this.service = null;
		}
	};
	
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override public void onCallStateChanged(int state, String incomingNumber) {
			// Acts only on ringing and only while autoPauseWhenCalling is set, which play() sets
			// and stopTheOnePlaying clears.
			if (state == TelephonyManager.CALL_STATE_RINGING && autoPauseWhenCalling) {
				if (player != null) {
					// Pauses without resetting and leaves playing set; a later tap finds the
					// player not playing and calls play(), which builds a new player and starts
					// from the beginning.
					player.pause();
					if (playing != null) {
						playing.state = Entry.STATE_NONE;
					}
					adapter.notifyDataSetChanged(); // change button to play
					seekbar.setEnabled(false);
				}
			}
		}
	};
	
	/**
	 * Holds the list by reference, so sortBy and deleteOne change the same list the activity
	 * passed to setData.
	 */
	class RecordingListAdapter extends BaseAdapter {
		List<Entry> recordings;
		final java.text.DateFormat df = DateFormat.getDateFormat(PlaybackActivity.this);
		final java.text.DateFormat tf = DateFormat.getTimeFormat(PlaybackActivity.this);
		
		public void setData(List<Entry> recordings) {
			this.recordings = recordings;
			notifyDataSetChanged();
		}
		
		@Override public int getCount() {
			return recordings == null ? 0 : recordings.size();
		}

		@Override public Entry getItem(int position) {
			return recordings.get(position);
		}

		@Override public long getItemId(int position) {
			// Row position serves as the id, so ids follow the current sort order rather than the
			// file.
			return position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View res = convertView;
			
			// The play button listener is attached once per inflated row; recycled rows keep it,
			// while the tag below is refreshed on every bind so a click maps to the row now shown.
			if (res == null) {
				res = getLayoutInflater().inflate(R.layout.item_recording, null);
				res.findViewById(R.id.bPlay).setOnClickListener(bPlay_click);
			}
			
			Entry e = getItem(position);
			
			ImageButton bPlay = (ImageButton) res.findViewById(R.id.bPlay);
			bPlay.setTag(position);
			
			switch (e.state) {
			case Entry.STATE_NONE:
				bPlay.setImageResource(R.drawable.ic_play1);
				break;
			case Entry.STATE_PLAYING:
				bPlay.setImageResource(R.drawable.ic_stop);
				break;
			}
			
			TextView lFilename = (TextView) res.findViewById(R.id.lFilename);
			TextView lDate = (TextView) res.findViewById(R.id.lDate);
			TextView lSize = (TextView) res.findViewById(R.id.lSize);
			TextView lDuration = (TextView) res.findViewById(R.id.lDuration);
			TextView lType = (TextView) res.findViewById(R.id.lType);
			
			lFilename.setText(e.file.getName());
			lDate.setText(df.format(e.date) + "\n" + tf.format(e.date));
			// Grouped with the default locale's separator, for example 1234567 bytes becomes
			// "1,234,567" in an English locale.
			lSize.setText(String.format(Locale.getDefault(), "%,d", e.size));
			lDuration.setText(U.formatDuration(e.durationInSeconds));
			// Shows "?" when the file type could not be guessed.
			lType.setText(e.guessedFileType == null ? "?" : e.guessedFileType.name());

			// selection mark
			res.setActivated(actionModeSelectedItemCount > 0 && e.selected);

			return res;
		}
		
		/**
		 * A null option or a list not yet set leaves everything unchanged.
		 */
		public void sortBy(SortOption so) {
			if (so == null) return;
			
			if (recordings != null) {
				// Reads time and length from disk on each comparison rather than the cached date
				// and size; ties compare equal and keep their relative order.
				Collections.sort(recordings, (lhs, rhs) -> {
					switch (so) {
						case nameAsc:
							return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
						case nameDesc:
							return rhs.file.getName().compareToIgnoreCase(lhs.file.getName());
						case createdAsc: {
							long laft = lhs.file.lastModified();
							long raft = rhs.file.lastModified();
							if (laft > raft) return 1;
							if (laft == raft) return 0;
							return -1;
						}
						case createdDesc: {
							long laft = lhs.file.lastModified();
							long raft = rhs.file.lastModified();
							if (laft > raft) return -1;
							if (laft == raft) return 0;
							return 1;
						}
						case sizeAsc: {
							long lsize = lhs.file.length();
							long rsize = rhs.file.length();
							if (lsize > rsize) return 1;
							if (lsize == rsize) return 0;
							return -1;
						}
						case sizeDesc: {
							long lsize = lhs.file.length();
							long rsize = rhs.file.length();
							if (lsize > rsize) return -1;
							if (lsize == rsize) return 0;
							return 1;
						}
					}
					// Reached only if SortOption gains a constant the switch does not handle,
					// making all such pairs equal.
					return 0;
				});
				
				notifyDataSetChanged();
			}
		}
	}

	View.OnClickListener bClose_phoneOutput_click = v -> hideWithFadeOut(panelWarningPhoneOutput);

	View.OnClickListener bClose_rateApp_click = v -> hideWithFadeOut(panelWarningRateApp);

	SeekBar.OnSeekBarChangeListener seekbar_seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		@Override public void onStopTrackingTouch(SeekBar seekBar) {
			if (player != null) {
				// Converts back from 100 ms units, so progress 123 seeks to 12,300 ms; the
				// position loop resumes updating afterwards.
				player.seekTo(seekBar.getProgress() * 100);
			}
			maySetProgress = true;
		}
		@Override public void onStartTrackingTouch(SeekBar seekBar) {
			maySetProgress = false;
		}
		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// nop
		}
	};
	
	/**
	 * End of file is handled the same way as a manual stop, resetting the row icon and seek bar.
	 */
	MediaPlayer.OnCompletionListener player_completion = mp -> stopTheOnePlaying();

	View.OnClickListener bPlay_click = v -> {
		// The position comes from the tag getView sets on each bind.
		final int position = (Integer) v.getTag();

		MediaPlayer p = player;
		// Nothing playing, including a call-paused player, starts the tapped entry; otherwise
		// tapping the playing entry stops it and tapping another switches to it.
		if (p == null || p.isPlaying() == false) {
			play(adapter.getItem(position));
		} else {
			if (playing == adapter.getItem(position)) {
				stopTheOnePlaying();
			} else {
				stopTheOnePlaying();
				play(adapter.getItem(position));
			}
		}
	};

	View.OnClickListener bRate_click = v -> {
		try {
			// Tries the store app's market scheme first and falls back to the web page when no
			// activity handles it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	};

	/**
	 * Uploads the given entries to dropbox, asking for confirmation when some of them
	 * could not get a file identifier or were uploaded before.
	 */
	void uploadToDropbox(ActionMode mode, final List<Entry> entries) {
		// Opens the Dropbox settings instead of uploading when no access token secret is stored or
		// the preference pref_dropbox_uploadKetikaWifi_key is false.
		if (Preferences.getString(Prefkey.dropbox_access_token_secret) == null || Preferences.getBoolean(R.string.pref_dropbox_uploadKetikaWifi_key, R.bool.pref_dropbox_uploadKetikaWifi_default) == false) {
			startDropboxSettings();

		} else {

			final List<FileIdentifier> identifiers = new ArrayList<>();
			int errorFileIdentifierGen = 0;
			int reuploading = 0;
			File recordingDir = U.getRecordingDir();

			// Walks the entries from last to first, so identifiers are queued in reverse of the
			// given order.
			for (int i = entries.size() - 1; i >= 0; i--) {
				Entry e = entries.get(i);

				final FileIdentifier identifier = UploadService.findIdentifier(e.file, recordingDir);
				// Reuses an existing identifier or creates one; a file that gets neither is
				// counted and skipped.
				FileIdentifier fileIdentifier = identifier != null ? identifier : UploadService.createFileIdentifier(e.file, recordingDir);
				if (fileIdentifier == null) {
					AppLog.e(TAG, "File identifier was not obtained for " + e.file);
					errorFileIdentifierGen++;
					continue;
				}

				UploadEntry uploadEntry = InternalDb.get().getUploadEntryByFileId(fileIdentifier._id);
				if (uploadEntry != null) {
					// Queued or started files are skipped silently; finished ones are counted for
					// the reupload confirmation and still queued.
					switch (uploadEntry.status) {
						case started:
						case queued:
							break; // already in the queue
						case finished:
							reuploading++;
							identifiers.add(fileIdentifier);
							break;
					}
				} else {
					// not in upload queue at all, free to go.
					identifiers.add(fileIdentifier);
				}
			}

			// Both plural messages are appended back to back; with one failed file and two
			// reuploads the dialog shows the failure text followed by the reupload text.
			final StringBuilder confirmMessage = new StringBuilder();
			if (errorFileIdentifierGen > 0) {
				confirmMessage.append(getResources().getQuantityString(R.plurals.pb_upload_determine_file_id_error, errorFileIdentifierGen, errorFileIdentifierGen));
			}
			if (reuploading > 0) {
				confirmMessage.append(getResources().getQuantityString(R.plurals.pb_upload_redo_confirm, reuploading, reuploading));
			}

			// Runs directly when there is nothing to confirm, otherwise only from the dialog's
			// positive button, so cancelling keeps the action mode and queues nothing.
			// startUploadService is called even when every file was skipped.
			final Runnable start = () -> {
				if (mode != null) mode.finish();

				for (final FileIdentifier identifier : identifiers) {
					InternalDb.get().addForUpload(identifier, "dropbox");
				}

				UploadService.startUploadService();

				// if uploads are set to go via wifi only and the current connection does not qualify,
				// show snack notification
				if (getString(R.string.pref_dropbox_performUploadVia_wifi).equals(Preferences.getString(R.string.pref_dropbox_performUploadVia_key, R.string.pref_dropbox_performUploadVia_default))) {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					if (!ConnectivityChangeReceiver.isConnectionOk(cm, null)) {
						Snackbar snackbar = Snackbar.make(root, R.string.pb_upload_to_dropbox_will_be_done_when_specified_network_becomes_available, Snackbar.LENGTH_LONG);
						snackbar.setAction(R.string.upload_use_cellular_now_instead, v -> startDropboxSettings());
						snackbar.show();
					}
				}
			};

			if (confirmMessage.length() == 0) {
				start.run();
			} else {
				new MaterialDialog.Builder(this)
				.content(confirmMessage)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {
							  @Override public void onPositive(MaterialDialog dialog) {
								  start.run();
							  }
						  }
				).show();
			}
		}
	}

	/**
	 * Opens the settings activity straight on the Dropbox fragment, without the header list.
	 */
	private void startDropboxSettings() {
		Intent intent = new Intent(App.context, SettingsV11Activity.class);
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsV11Activity.DropboxFragment.class.getName());
		startActivity(intent);
	}

	/**
	 * Cancels the uploads of the given items that have a file identifier.
	 */
	void cancelUploads(final List<Entry> items) {
		// Files without an identifier have never been queued and are skipped.
		File recordingDir = U.getRecordingDir();
		for (Entry item : items) {
			FileIdentifier ident = UploadService.findIdentifier(item.file, recordingDir);
			if (ident != null) UploadService.cancelUpload(ident);
		}
	}

	/**
	 * Checks whether the given files can be uploaded or have uploads that can be cancelled.
	 *
	 * @param identifiers file identifiers to be checked; null means no identifier yet
	 * @return an array of two booleans:
	 * <ol>
	 * <li>[0] at least one can be uploaded to dropbox (no identifier, not in the queue, or finished)
	 * <li>[1] at least one is queued or being uploaded
	 * </ol>
	 */
	final boolean[] checkUploadCans(final List<FileIdentifier> identifiers) {
		// Each loop stops at its first hit, so at most one database lookup per identifier per
		// question; an empty list returns false for both.
		boolean[] res = {false, false};

		// can upload to dropbox
		for (FileIdentifier identifier : identifiers) {
			// A file with no identifier has never been queued, so it counts as uploadable; for
			// example a list holding only null yields {true, false}.
			if (identifier == null) {
				res[0] = true;
				break;
			}
			UploadEntry ue = InternalDb.get().getUploadEntryByFileId(identifier._id);
			if (ue == null || ue.status == UploadEntry.Status.finished) {
				res[0] = true;
				break;
			}
		}

		// is in upload queue
		for (FileIdentifier identifier : identifiers) {
			if (identifier == null) {
				continue;
			}
			UploadEntry ue = InternalDb.get().getUploadEntryByFileId(identifier._id);
			if (ue != null && (ue.status == UploadEntry.Status.queued || ue.status == UploadEntry.Status.started)) {
				res[1] = true;
				break;
			}
		}

		return res;
	}

	/**
	 * Fields after the first failing check keep their defaults, and unsupportedReason says which
	 * check failed.
	 */
	static class AnalyzeResult {
		boolean valid;
		String unsupportedReason;

		int mpegVersion;
		int layer;
		int bitrate;
		int samplerate;
		enum Mode { JOINT_STEREO, MONO }
		Mode mode;
	}

	/**
	 * Analyze an mp3 file to see if it can be appended (currently supported sample rate and bit rates)
	 */
	AnalyzeResult analyzeFile(File file) {
		// Only the first four bytes are read, big-endian, as one int; a file shorter than that
		// throws EOFException, which like a missing file ends in the catch and returns null.
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");

			int i;
			try {
				i = raf.readInt();
			} finally {
				raf.close();
			}

			AnalyzeResult res = new AnalyzeResult();

			// Worked example: header 0xFFFB9064 has the top 12 bits set; bit 19 is 1 giving
			// version 1, bits 18-17 are 01 giving layer 3, bits 15-12 are 9 giving table entry
			// 128, bits 11-10 are 0 giving 44100, bits 7-6 are 01 giving JOINT_STEREO.
			boolean isFrame    = ((i & 0xFFF00000) == 0xFFF00000); // first 12 bits: 1
			if (!isFrame) {
				res.valid = false;
				res.unsupportedReason = "Continue is not supported for non-mp3 files. (Header is not 0xfff)";
				return res;
			}

			// A clear bit 19 is treated as version 2 and selects the second rate tables.
			res.mpegVersion = ((i & (1 << 19)) == 0) ? 2 : 1;
			// Maps the two-bit layer field 0, 1, 2, 3 to 0, 3, 2, 1; everything except layer 3 is
			// rejected next.
			res.layer = ((i & (3 << 17)) >> 17) == 0 ? 0 : ((i & (3 << 17)) >> 17) == 1 ? 3 : ((i & (3 << 17)) >> 17) == 2 ? 2 : ((i & (3 << 17)) >> 17) == 3 ? 1 : -1;
			if (res.layer < 3) { // not layer 3
				res.valid = false;
				res.unsupportedReason = "Unsupported layer: " + res.layer;
				return res;
			}

			{
				// The four-bit index picks from the version's table; indexes 0 and 15 hold
				// negative markers and are rejected.
				int bitrate_index = (i & (15 << 12)) >> 12;
				final int[] bitrates_v1 = { -1, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -2 };
				final int[] bitrates_v2 = { -1,  8, 16, 24, 32, 40, 48,  56,  64,  80,  96, 112, 128, 144, 160, -2 };
				res.bitrate = res.mpegVersion == 1 ? bitrates_v1[bitrate_index] : bitrates_v2[bitrate_index];
				if (res.bitrate < 0) {
					res.valid = false;
					res.unsupportedReason = "Bit rate unknown: " + res.bitrate;
					return res;
				}
			}
			{
				// Index 3 holds -1 in both tables and is rejected.
				int samplerate_index = (i & (3 << 10)) >> 10;
				final int[] samplerates_v1 = { 44100, 48000, 32000, -1 };
				final int[] samplerates_v2 = { 22050, 24000, 16000, -1 };
				res.samplerate = res.mpegVersion == 1 ? samplerates_v1[samplerate_index] : samplerates_v2[samplerate_index];
				if (res.samplerate == -1) {
					res.valid = false;
					res.unsupportedReason = "Sample rate unsupported";
					return res;
				}
			}
			{
				// Indexes 0 and 2 map to null, so only joint stereo and mono pass the check.
				int mode = (i & (3 << 6)) >> 6;
				final AnalyzeResult.Mode[] modes = { null, AnalyzeResult.Mode.JOINT_STEREO, null, AnalyzeResult.Mode.MONO };
				res.mode = modes[mode];
				if (res.mode != AnalyzeResult.Mode.MONO && res.mode != AnalyzeResult.Mode.JOINT_STEREO) {
					res.valid = false;
					res.unsupportedReason = "Only mono and joint-stereo are supported";
					return res;
				}
			}

			res.valid = true;
			res.unsupportedReason = null;
			return res;
		} catch (IOException e) {
			AppLog.e(TAG, "@@analyzeFile", e);
			return null;
		}
	}

	/**
	 * Returns null for an invalid analysis; otherwise starts from the preference-built settings
	 * and overrides what must match the existing file.
	 */
	RecordSettings adaptRecordSettingsForAppend(AnalyzeResult analyzeResult, Entry entry) {
		if (!analyzeResult.valid) {
			return null;
		}

		final RecordSettings rs = S.buildRecordSettingsFromPreferences();
		AppLog.d(TAG, "@@adaptRecordSettingsForAppend before: " + rs);

		// The file is prepared with a temporary player only to read its length; any failure leaves
		// 0.
		int duration;
		MediaPlayer tmp = new MediaPlayer();
		try {
			tmp.setDataSource(entry.file.getAbsolutePath());
			tmp.prepare();
			duration = tmp.getDuration();
		} catch (Exception e) {
			duration = 0;
			AppLog.e(TAG, "@@adaptRecordSettingsForAppend get duration", e);
		} finally {
			tmp.release();
		}
		// getDuration reports -1 when no duration is available, which is also stored as 0.
		if (duration == -1) duration = 0;

		rs.filetype = RecordSettings.FileType.mp3;
		rs.existingDurationMs = duration;
		rs.existingFileSize = entry.file.length();
		rs.append = true;
		rs.filename = entry.file.getAbsolutePath();
		// Mono files record mono input; joint stereo files record stereo input.
		rs.channelConfig = analyzeResult.mode == AnalyzeResult.Mode.MONO? AudioFormat.CHANNEL_IN_MONO: AudioFormat.CHANNEL_IN_STEREO;
		rs.bitrate = analyzeResult.bitrate;

		// Only a differing rate sets outSamplerate; for example with a 44100 preference and a
		// 22050 file, outSamplerate becomes 22050.
		if (rs.samplerate != analyzeResult.samplerate) {
			rs.outSamplerate = analyzeResult.samplerate;
		}

		AppLog.d(TAG, "@@adaptRecordSettingsForAppend after: " + rs);
		return rs;
	}

	/**
	 * Number of selected entries, kept by handleEntrySelectionChange and reset in
	 * onDestroyActionMode; a value above 0 turns row clicks into selection toggles and marks
	 * selected rows.
	 */
	int actionModeSelectedItemCount;
	/**
	 * Recounts all entries rather than tracking increments, so the count stays right after any
	 * toggle.
	 */
	void handleEntrySelectionChange() {
		if (adapter.recordings == null) {
			return;
		}

		int selectedItemCount = 0;
		for (Entry entry : adapter.recordings) {
			if (entry.selected) selectedItemCount++;
		}

		actionModeSelectedItemCount = selectedItemCount;

		// Finishing the mode triggers onDestroyActionMode, which clears the flags and the count.
		if (selectedItemCount == 0 && actionMode != null) {
			actionMode.finish();
		} else if (selectedItemCount == 1) {
			actionMode.setTitle("");
		} else {
			actionMode.setTitle(getResources().getQuantityString(R.plurals.pb_actionmode_title, selectedItemCount, selectedItemCount));
		}

		// Redraw first so row marks match the count, then invalidate so onPrepareActionMode
		// recomputes the upload items.
		adapter.notifyDataSetChanged();

		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	AdapterView.OnItemClickListener lsRecordings_itemClick = (parent, view, position, id) -> {
		// if action mode is shown, clicking the row means "toggle check"
		if (actionModeSelectedItemCount > 0) {
			// A toggle that leaves nothing selected ends the mode through
			// handleEntrySelectionChange.
			Entry e = adapter.getItem(position);
			if (e.selected) {
				e.selected = false;
			} else {
				e.selected = true;
			}
			handleEntrySelectionChange();
			return;

		} else {
			// Outside selection mode a row click behaves exactly like the row's play button.
			MediaPlayer p = player;
			if (p == null || p.isPlaying() == false) {
				play(adapter.getItem(position));
			} else {
				if (playing == adapter.getItem(position)) {
					stopTheOnePlaying();
				} else {
					stopTheOnePlaying();
					play(adapter.getItem(position));
				}
			}
		}

	};

	/**
	 * Returning true consumes the long press so no item click follows it.
	 */
	AdapterView.OnItemLongClickListener lsRecordings_itemLongClick = (parent, view, position, id) -> {
		if (this.actionMode == null) {
			startSupportActionMode(this.actionModeCallback);
		}
		adapter.getItem(position).selected = true;
		handleEntrySelectionChange();
		return true;
	};

	ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		@Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_playback_action_mode, menu);
			// Stored so selection changes can retitle, invalidate or finish the mode.
			actionMode = mode;
			return true;
		}

		@Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// findIdentifier may add null for files never given an identifier; checkUploadCans
			// counts those as uploadable.
			final List<FileIdentifier> identifiers = new ArrayList<>();
			File recordingDir = U.getRecordingDir();
			for (Entry entry : adapter.recordings) {
				if (entry.selected) identifiers.add(UploadService.findIdentifier(entry.file, recordingDir));
			}

			boolean[] cans = checkUploadCans(identifiers);

			MenuItem menuUpload = menu.findItem(R.id.menuUpload);
			// Upload shows when any selected file can be uploaded, cancel when any is queued or
			// uploading; both can show at once.
			if (menuUpload != null) menuUpload.setVisible(cans[0]);
			MenuItem menuUploadCancel = menu.findItem(R.id.menuUploadCancel);
			if (menuUploadCancel != null) menuUploadCancel.setVisible(cans[1]);

			return true;
		}

		@Override public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			List<Entry> selectedItems = new ArrayList<>();
			for (Entry entry : adapter.recordings) {
				if (entry.selected) selectedItems.add(entry);
			}

			final int itemId = item.getItemId();
			if (itemId == R.id.menuRename) {
				// Rename, delete and share work on exactly one file; any other count leaves the
				// mode open and reports the click unhandled.
				if (selectedItems.size() != 1) {
					return false;
				}
				renameOne(mode, selectedItems.get(0));
				return true;

			} else if (itemId == R.id.menuDelete) {
				if (selectedItems.size() != 1) {
					return false;
				}
				deleteOne(mode, selectedItems.get(0));
				return true;

			} else if (itemId == R.id.menuShare) {
				if (selectedItems.size() != 1) {
					return false;
				}
				shareOne(mode, selectedItems.get(0));
				return true;

			} else if (itemId == R.id.menuUpload) {
				uploadToDropbox(mode, selectedItems);
				return true;

			} else if (itemId == R.id.menuUploadCancel) {
				cancelUploads(selectedItems);
				return true;
			}

			return false;
		}

		// Clears every selection so no stale marks remain for the next mode.
		@Override public void onDestroyActionMode(ActionMode mode) {
			for (Entry entry : adapter.recordings) {
				if (entry.selected) entry.selected = false;
			}
			actionModeSelectedItemCount = 0;
			adapter.notifyDataSetChanged();
			// Only clears the field when this mode is the one it holds.
			if (actionMode == mode) {
				actionMode = null;
			}
		}
	};

	ActionMode actionMode;

	@Override public void onIconContextItemSelected(MenuItem item, Object info) {
		int itemId = item.getItemId();

		// The context menu's info object carries the row position.
		int position = (Integer) info;
		Entry entry = adapter.getItem(position);

		if (itemId == R.id.menuPlay) {
			stopTheOnePlaying();
			{ // clear all nexttoplay
				// Clears nextToPlay on every entry before the chosen one plays.
				for (Entry ee : adapter.recordings) {
					ee.nextToPlay = null;
				}
			}
			play(entry);

		} else if (itemId == R.id.menuRename) {
			// Playback stops only when the affected entry is the one playing, before its file is
			// renamed or deleted.
			if (playing == entry) stopTheOnePlaying();
			renameOne(null, entry);

		} else if (itemId == R.id.menuDelete) {
			if (playing == entry) stopTheOnePlaying();
			deleteOne(null, entry);

		} else if (itemId == R.id.menuShare) {
			// Share and open-with always stop playback, whichever entry is playing.
			stopTheOnePlaying();
			shareOne(null, entry);

		} else if (itemId == R.id.menuUpload) {
			uploadToDropbox(null, Collections.singletonList(entry));

		} else if (itemId == R.id.menuUploadCancel) {
			FileIdentifier fi = UploadService.findIdentifier(entry.file, U.getRecordingDir());
			if (fi != null) UploadService.cancelUpload(fi);

		} else if (itemId == R.id.menuAppend) {
			appendOne(entry);

		} else if (itemId == R.id.menuOpenWith) {
			stopTheOnePlaying();
			openWithOne(entry);
		}
	}

	/**
	 * Checks run in order: file analysis, recording state 1 from the helper, then the bound
	 * service; each failure shows its own dialog and returns.
	 */
	void appendOne(Entry entry) {
		AnalyzeResult res = analyzeFile(entry.file);
		AppLog.d(TAG, "analyzeResult: " + res);
		if (res == null) {
			new MaterialDialog.Builder(PlaybackActivity.this)
				.content(R.string.pb_append_opening_error)
				.positiveText(R.string.ok)
				.show();
			return;
		} else if (!res.valid) {
			new MaterialDialog.Builder(PlaybackActivity.this)
				.content(R.string.pb_append_unsupported_X, res.unsupportedReason)
				.positiveText(R.string.ok)
				.show();
			return;
		} else if (RecordServiceHelper.getRecordingState(service) != 1) {
			new MaterialDialog.Builder(PlaybackActivity.this)
				.content(R.string.pb_please_start_recording_first)
				.positiveText(R.string.ok)
				.show();
			return;
		} else if (service == null) {
			new MaterialDialog.Builder(PlaybackActivity.this)
				.content("This should not happen. (1)")
				.positiveText(R.string.ok)
				.show();
			return;
		}

		stopTheOnePlaying();

		// Built only after playback stops, since it prepares the file with its own temporary
		// player.
		RecordSettings rs = adaptRecordSettingsForAppend(res, entry);
		if (rs == null) {
			new MaterialDialog.Builder(PlaybackActivity.this)
				.content("This should not happen. (2)")
				.positiveText(R.string.ok)
				.show();
			return;
		}

		// Opening in append mode and closing at once checks the file can be written without
		// changing it.
		try {
			// make sure the file can be opened for appending
			new FileOutputStream(entry.file, true).close();
		} catch (IOException e) {
			AppLog.e(TAG, "trying to append", e);
			new MaterialDialog.Builder(PlaybackActivity.this)
				.content(R.string.pb_append_file_not_found)
				.positiveText(R.string.ok)
				.show();
			return;
		}

		// Starting the service before recording keeps it running after finish() leads to the
		// unbind in onDestroy.
		startService(S.getRecordServiceIntent());
		long code = service.startRecord(rs);
		// Any code other than 1 is shown in hex and the activity stays open.
		if (code != 1) {
			new MaterialDialog.Builder(PlaybackActivity.this)
				.content(R.string.pb_append_failed_start_recording, Long.toHexString(code))
				.positiveText(R.string.ok)
				.show();
			return;
		}

		// recording started, close playback activity now.
		finish();
	}

	/**
	 * Wraps the view intent in ShareActivity's chooser; onActivityResult launches what was picked.
	 */
	void openWithOne(Entry entry) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(entry.file), RecordSettings.FileType.mimetype(entry.guessedFileType));
		startActivityForResult(ShareActivity.createIntent(intent, getString(R.string.pb_open_with_dialog_title)), REQCODE_openWith);
	}

	void shareOne(ActionMode mode, Entry entry) {
		// The action mode is finished before the chooser opens, clearing the selection.
		if (mode != null) mode.finish();
		Intent sendIntent = ShareCompat.IntentBuilder.from(PlaybackActivity.this)
		.setType(RecordSettings.FileType.mimetype(entry.guessedFileType))
		.addStream(Uri.fromFile(entry.file))
		.getIntent();
		startActivityForResult(ShareActivityWithDefaults.createIntent(sendIntent, getString(R.string.pb_share_dialog_title)), REQCODE_share);
	}

	void renameOne(ActionMode mode, Entry entry) {
		// The second flag decides whether the title is the first formatted part alone or both
		// parts joined by a space.
		Pair<String[], Boolean> formatted = U.formatRecordingFilename(entry.file.getName(), entry.date, true);
		final String currentTitle = formatted.second? formatted.first[0]: formatted.first[0] + " " + formatted.first[1];

		RenameDialog.show(PlaybackActivity.this, currentTitle, entry.file, false, null, new RenameDialog.OnRenameListener() {
			@Override public void onRename(DialogInterface dialog, File from, File to) {
				// Pointing the entry at the renamed file keeps later plays, shares and deletes on
				// the new path.
				entry.file = to;
				adapter.notifyDataSetChanged();
				if (mode != null) {
					mode.finish();
				}
			}
			@Override public void onNotRenamed(DialogInterface dialog, File file, boolean didButtonSaveAsClicked) {}
			@Override public void onDeleted(DialogInterface dialog, File file) {}
			@Override public void onFinally(File fileOrNullIfDeleted) {}
		});
	}

	void deleteOne(ActionMode mode, Entry entry) {
		Pair<String[], Boolean> formatted = U.formatRecordingFilename(entry.file.getName(), entry.date, true);
		final String tobeDeletedTitle = formatted.second? formatted.first[0]: formatted.first[0] + " " + formatted.first[1];

		new MaterialDialog.Builder(PlaybackActivity.this)
			.content(R.string.pb_delete_confirm_X, tobeDeletedTitle)
			.positiveText(R.string.ok)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override public void onPositive(MaterialDialog dialog) {
					// The entry leaves the list only when deletion succeeded; the action mode is
					// finished either way.
					boolean success = entry.file.delete();
					if (success) {
						adapter.recordings.remove(entry);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(PlaybackActivity.this, R.string.pb_delete_failed, Toast.LENGTH_LONG).show();
					}

					if (mode != null) {
						mode.finish();
					}
				}
			})
			.negativeText(R.string.cancel)
			.show();
	}

	/**
	 * Both chooser request codes are handled alike: a result that names a chosen intent is
	 * launched, and cancellation does nothing.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQCODE_share) {
			if (resultCode == RESULT_OK) {
				ShareActivity.Result result = ShareActivity.obtainResult(data);
				if (result != null) {
					startActivity(result.chosenIntent);
				}

			}
		} else if (requestCode == REQCODE_openWith) {
			if (resultCode == RESULT_OK) {
				ShareActivity.Result result = ShareActivity.obtainResult(data);
				if (result != null) {
					startActivity(result.chosenIntent);
				}
			}
		}
	}

	void play(Entry e) {
		AppLog.d(TAG, "@@play e file=" + e.file.getAbsolutePath() + " length=" + e.size + " duration=" + e.durationInSeconds);
		
		// The previous player is released before a fresh one is created for the current stream type.
		if (player != null) player.release();
		// Errors from the next two steps leave this unprepared player in place with playing
		// unchanged.
		player = createMediaPlayer();
		
		try {
			player.setDataSource(e.file.getAbsolutePath());
		} catch (Exception e1) {
			// The two failure dialogs pass different codes to U.errorCode, so setDataSource and
			// prepare failures can be told apart.
			new MaterialDialog.Builder(this)
			.content(R.string.pb_playback_error_X, U.errorCode(65, 0), e1.getClass().getSimpleName(), e1.getMessage())
			.positiveText(R.string.ok)
			.show();
			AppLog.e(TAG, "@@play setDataSource exception", e1);
			return;
		}
		
		try {
			player.prepare();
		} catch (Exception e1) {
			new MaterialDialog.Builder(this)
			.content(R.string.pb_playback_error_X, U.errorCode(66, 0), e1.getClass().getSimpleName(), e1.getMessage())
			.positiveText(R.string.ok)
			.show();
			AppLog.e(TAG, "@@play setDataSource prepare", e1);
			return;
		}
		
		playing = e;
		{ // duration
			// For a 95,300 ms file the row shows 95 s and the seek bar max becomes 953 units of
			// 100 ms.
			int dur = player.getDuration();
			e.durationInSeconds = dur / 1000;
			e.state = Entry.STATE_PLAYING;
			seekbar.setMax(dur / 100);
			if (maySetProgress) seekbar.setProgress(0);
		}
		adapter.notifyDataSetChanged();
		
		player.start();
		enableProximityLockIfNeeded();
		seekbar.setEnabled(true);
		// Enables the incoming-call pause for this playback; stopTheOnePlaying turns it off.
		autoPauseWhenCalling = true;
		lastPlayedFile = e.file;

		{ // show a short warning, if volume is zero
			// Volume is checked on the same stream the player was created with.
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (am == null) {
				App.getFeedbackSender().addEntry("[TEMBAK] AudioManager is null :( so strange!");
				App.getFeedbackSender().trySend();

			} else if (am.getStreamVolume(getAudioManagerStreamTypeFromPlaybackDevicePreference()) == 0) {
				Toast.makeText(this, R.string.pb_your_volume_is_very_low_or_zero_in_this_playback_stream, Toast.LENGTH_LONG).show();
			}
		}
	}

	boolean autoPauseWhenCalling = false;

	/**
	 * Can be called when nothing plays; it then only redraws the list and resets the seek bar and
	 * label.
	 */
	void stopTheOnePlaying() {
		try {
			if (playing != null) {
				// reset returns the player to idle without releasing it; release happens in play()
				// or onDestroy.
				if (player != null) player.reset();
				autoPauseWhenCalling = false;
				playing.state = Entry.STATE_NONE;
			}
			adapter.notifyDataSetChanged();
			
			seekbar.setMax(0);
			if (maySetProgress) seekbar.setProgress(0);
			seekbar.setEnabled(false);
			lPosition.setText(U.formatDuration(0));
			
			playing = null;
		} finally {
			// In finally so the proximity lock is released even if resetting or a view update
			// throws.
			disableProximityLockIfNeeded();
		}
	}

	/**
	 * The panel becomes GONE only when the fade ends; if the animation cannot be loaded the panel
	 * stays visible.
	 */
	final void hideWithFadeOut(final View panel) {
		Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		if (fadeOut != null) {
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {

				}

				@Override public void onAnimationEnd(Animation animation) {
					panel.setVisibility(View.GONE);
				}

				@Override public void onAnimationRepeat(Animation animation) {

				}
			});
			panel.startAnimation(fadeOut);
		}
	}
}
