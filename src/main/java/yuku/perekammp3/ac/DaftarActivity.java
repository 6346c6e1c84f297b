/*
 * Lists the `.mp3` recordings in the recording directory and plays one at a time through a shared
 * `MediaPlayer`. `onCreate` calls `listFiles`, which builds one `Entri` per file and starts
 * `DurasiTask`. That background thread probes each file's duration with its own player, handles
 * the rows the adapter just drew first, and posts throttled refreshes to the UI thread. Playback
 * state is held in `lagiJalan` plus each `Entri`'s state. `play`, `berhentikanYangLagiJalan`, the
 * completion listener and the inline play button keep that state in step with the seek bar and
 * position text, which `updatePosisi` polls every 100 ms. A call-state listener pauses playback
 * during a call and resumes it afterwards, and `onDestroy` asks the thread to stop, removes the
 * loop and listener, and releases the player.
 */
package yuku.perekammp3.ac;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yuku.afw.storage.Preferences;
import yuku.iconcontextmenu.IconContextMenu;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.dialog.RenameDialog;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;

public class DaftarActivity extends BaseActivity implements IconContextMenu.IconContextItemSelectedListener {
	/**
	 * Request code for the share chooser; `onActivityResult` acts only on results carrying this
	 * code.
	 */
	private static final int REQCODE_share = 1;

	private static final String TAG = DaftarActivity.class.getSimpleName();

	/**
	 * Adapter over the activity's list of entries. It keeps the list it is given rather than a
	 * copy, so `sortBy` reorders and `buang` shrinks that same list in place. Date and time
	 * formatters are built lazily on the first `getView`.
	 */
	public class DaftarRekamanAdapter extends BaseAdapter {
		List<Entri> xrekaman;
		/**
		 * Matches names made of "recording-", eight digits, a dash, six digits and ".mp3". Such
		 * rows show only date and time, other rows show the file name. One matcher is reused
		 * through `reset` for every row.
		 */
		private Matcher matcherAsli = Pattern.compile("recording-[0-9]{8}-[0-9]{6}\\.mp3").matcher("");
		
		/**
		 * Guards `initFormatter` so the formatters and today's date string are computed only once
		 * per adapter.
		 */
		private boolean formatterInitted = false;
		private DateFormat formatTanggal = null;
		private DateFormat formatJam = null;
		/**
		 * Today's date as formatted at first draw; rows whose date formats to the same text get
		 * the "today" suffix.
		 */
		private String tanggalHariIni = null;

		/**
		 * `Entri` does not override `equals`, so this removes by identity. The caller must notify
		 * the adapter afterwards, as the delete path does.
		 */
		public void buang(Entri e) {
			xrekaman.remove(e);
		}
		
		public void setData(List<Entri> xrekaman) {
			this.xrekaman = xrekaman;
			notifyDataSetChanged();
		}
		
		/**
		 * Sorts the held list in place and refreshes. A null list returns without notifying, and a
		 * null option leaves the order unchanged but still notifies. `Collections.sort` is stable,
		 * so ties keep their previous order.
		 */
		public void sortBy(SortOption option) {
			if (xrekaman == null) return;
			
			Comparator<Entri> sorter = null;
			
			if (option == SortOption.createdDesc) {
				sorter = new Comparator<Entri>() {
					@Override public int compare(Entri lhs, Entri rhs) {
						return rhs.date.compareTo(lhs.date);
					}
				};
			} else if (option == SortOption.createdAsc) {
				sorter = new Comparator<Entri>() {
					@Override public int compare(Entri lhs, Entri rhs) {
						return lhs.date.compareTo(rhs.date);
					}
				};
			} else if (option == SortOption.nameAsc) {
				sorter = new Comparator<Entri>() {
					@Override public int compare(Entri lhs, Entri rhs) {
						return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
					}
				};
			} else if (option == SortOption.nameDesc) {
				sorter = new Comparator<Entri>() {
					@Override public int compare(Entri lhs, Entri rhs) {
						return rhs.file.getName().compareToIgnoreCase(lhs.file.getName());
					}
				};
			} else if (option == SortOption.sizeAsc) {
				// Sizes are compared explicitly rather than by subtracting, because casting a long
				// difference to int could overflow and flip the sign.
				sorter = new Comparator<Entri>() {
					@Override public int compare(Entri lhs, Entri rhs) {
						if (lhs.ukuran < rhs.ukuran) return -1;
						if (lhs.ukuran > rhs.ukuran) return +1;
						return 0;
					}
				};
			} else if (option == SortOption.sizeDesc) {
				sorter = new Comparator<Entri>() {
					@Override public int compare(Entri lhs, Entri rhs) {
						if (lhs.ukuran < rhs.ukuran) return +1;
						if (lhs.ukuran > rhs.ukuran) return -1;
						return 0;
					}
				};
			}
			
			if (sorter != null) Collections.sort(xrekaman, sorter);
			notifyDataSetChanged();
		}
		
		/**
		 * Chooses date and time formats once. For Korean, or Indonesian ("in") on API level 10 or
		 * lower, it uses an English long date and fixed time patterns that still follow the
		 * 24-hour setting. Every other language uses the system formats for this context.
		 */
		private synchronized void initFormatter() {
			if (formatterInitted) return;
			formatterInitted = true;

			String lang = Locale.getDefault().getLanguage().toLowerCase();
			if (U.equals(lang, "ko") || (U.equals(lang, "in") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)) {
				formatTanggal = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
				if (android.text.format.DateFormat.is24HourFormat(DaftarActivity.this)) {
					formatJam = new SimpleDateFormat("HH:mm");
				} else {
					formatJam = new SimpleDateFormat("h:mm a");
				}
			} else {
				formatTanggal = android.text.format.DateFormat.getLongDateFormat(DaftarActivity.this);
				formatJam = android.text.format.DateFormat.getTimeFormat(DaftarActivity.this);
			}

			tanggalHariIni = formatTanggal.format(new Date());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup root) {
			// Inflates only when the list has no view to recycle; recycled views are refilled
			// below.
			if (convertView == null) {
				convertView = LayoutInflater.from(DaftarActivity.this).inflate(R.layout.item_rekaman, null);
			}

			initFormatter();

			TextView lTanggal = (TextView) convertView.findViewById(R.id.lTanggal);
			TextView lJam = (TextView) convertView.findViewById(R.id.lJam);
			TextView lDurasi = (TextView) convertView.findViewById(R.id.lDurasi);
			TextView lUkuran = (TextView) convertView.findViewById(R.id.lUkuran);
			ImageButton bPlay = (ImageButton) convertView.findViewById(R.id.bPlay);

			Entri e = getItem(position);
			
			// Names matching the pattern carry only their date on the first line; any other name
			// is shown itself, with date and time together on the second line.
			matcherAsli.reset(e.file.getName());
			if (matcherAsli.matches()) {
				String tanggal = formatTanggal.format(e.date);

				if (tanggal.equals(tanggalHariIni)) {
					lTanggal.setText(tanggal + " " + getString(R.string.today_additional_info)); //$NON-NLS-1$
				} else {
					lTanggal.setText(tanggal);
				}
				
				lJam.setText(getString(R.string.at_time, formatJam.format(e.date)));
				
			} else {
				lTanggal.setText(e.file.getName());
				lJam.setText(getString(R.string.date_at_time, formatTanggal.format(e.date), formatJam.format(e.date)));
			}
			
			// -1 means the duration is not known yet. `listFiles` sets it, and `DurasiTask` or
			// `play` replace it; until then a placeholder is shown.
			if (e.durasiDalamDetik != -1) {
				lDurasi.setText(U.formatDuration(e.durasiDalamDetik));
			} else {
				lDurasi.setText("\u2013\u2013");
			}
			
			lUkuran.setText(U.formatOutputSize(e.ukuran));

			// The tag carries the row's entry so `bPlay_click` can tell whether it belongs to the
			// loaded recording.
			bPlay.setTag(e);
			bPlay.setOnClickListener(bPlay_click);

			// Only the entry loaded in the player is running or paused; every other row keeps the
			// empty state, so its button is hidden.
			if (e.state == Entri.STATE_kosong) {
				bPlay.setVisibility(View.INVISIBLE);
			} else if (e.state == Entri.STATE_berjalan) {
				bPlay.setVisibility(View.VISIBLE);
				bPlay.setImageResource(R.drawable.btn_inline_pause);
			} else if (e.state == Entri.STATE_dipause) {
				bPlay.setVisibility(View.VISIBLE);
				bPlay.setImageResource(R.drawable.btn_inline_play);
			}

			// Each drawn row is queued as a priority so durations of visible rows are probed
			// before the rest.
			if (durasiTask != null) durasiTask.addPriorityEntry(e);
			
			return convertView;
		}

		@Override
		public int getCount() {
			return xrekaman == null? 0: xrekaman.size();
		}

		@Override
		public Entri getItem(int position) {
			return xrekaman.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is sorted or an entry is
			// removed.
			return position;
		}

	}
	
	/**
	 * One recording row. `state` is one of the three constants; `processed` turns true once
	 * `DurasiTask` has read the duration.
	 */
	static class Entri {
		static final int STATE_kosong = 1;
		static final int STATE_berjalan = 2;
		static final int STATE_dipause = 3;
		File file;
		Date date;
		long ukuran;
		int durasiDalamDetik;
		int state = STATE_kosong;
		boolean processed;
	}

	/** hanya boleh diakses dari UI Thread! */
	DaftarRekamanAdapter adapter;

	/** hanya boleh diakses dari UI Thread! */
	MediaPlayer player = new MediaPlayer();
	
	/** hanya boleh diakses dari UI Thread! */
	boolean bolehSetProgress = true;
	
	/** hanya boleh diakses dari UI Thread! */
	boolean autoPauseWhenCalling = false;

	/** hanya boleh diakses dari UI Thread! */
	Handler handler = new Handler();

	/** hanya boleh diakses dari UI Thread! */
	DurasiTask durasiTask;
	
	/**
	 * Pauses playback when a call rings or is answered and resumes it when the line goes idle.
	 * `playbackPaused` records that this listener did the pausing.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		AtomicBoolean playbackPaused = new AtomicBoolean(false);
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			AppLog.d(TAG, "@@onCallStateChanged state=" + state); //$NON-NLS-1$
			
			if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if (autoPauseWhenCalling) {
					// Ringing followed by off-hook arrives as two events; the compare-and-set
					// makes only the first one pause.
					if (playbackPaused.compareAndSet(false, true)) {
						try {
							player.pause();
						} catch (IllegalStateException e) {
							AppLog.i(TAG, "Call started but nothing to pause", e); //$NON-NLS-1$
						}
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// The flag is cleared at the end of every call, also when the user paused or
				// stopped by hand meanwhile, so the next call pauses again.
				if (playbackPaused.compareAndSet(true, false)) {
					// `autoPauseWhenCalling` is cleared by a manual pause, a stop or completion. A
					// recording the user paused or stopped during the call is therefore not
					// restarted here.
					if (autoPauseWhenCalling) {
						try {
							player.start();
						} catch (IllegalStateException e) {
							AppLog.i(TAG, "Call ended but nothing to resume", e); //$NON-NLS-1$
						}
					}
				}
			}
		}
	};

	// /////////////////////////////////////////////////////////// PEMETAAN VIEW
	ImageButton bPlay, bStop;
	TextView lPosisi;
	SeekBar geseran;
	ListView lsRekaman;
	TextView lGaAdaRekaman;
	View panelWarning;
	View bClose;
	// //////////////////////////////////////////////////////////== AKHIR PEMETAAN VIEW

	// /////////////////////////////////////////////////////////// LISTENER VIEW
	private OnClickListener bClose_click = new OnClickListener() {
		@Override public void onClick(View v) {
			Preferences.setBoolean(Prefkey.peringatkanSuaraOutputJelek, false);
			Animation fadeOut = AnimationUtils.loadAnimation(DaftarActivity.this, android.R.anim.fade_out);
			fadeOut.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) {
					panelWarning.setVisibility(View.GONE);
				}
			});
			panelWarning.startAnimation(fadeOut);
		}
	};
	
	/**
	 * Progress is counted in 100 ms units. `terpasang` holds the value the user dragged to, or -1
	 * if the thumb was touched but not moved. While dragging, `bolehSetProgress` stops other code
	 * from moving the thumb.
	 */
	private SeekBar.OnSeekBarChangeListener geseran_seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		int terpasang = -1;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (terpasang != -1 && lagiJalan != null) {
				// Converts back to milliseconds, e.g. progress 123 seeks to 12300 ms; nothing
				// happens when no recording is loaded.
				player.seekTo(terpasang * 100);
			}
			bolehSetProgress = true;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			terpasang = -1;
			bolehSetProgress = false;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (!fromUser)
				return;

			terpasang = progress;
		}
	};

	Runnable updatePosisi = new Runnable() {
		// Reschedules itself every 100 ms until onDestroy removes it. A position of 12345 ms
		// shows 12 s and sets progress 123.
		@Override public void run() {
			if (player.isPlaying()) {
				int posisi = player.getCurrentPosition();
				
				String s = U.formatDuration(posisi / 1000);
				lPosisi.setText(s);
				if (bolehSetProgress) geseran.setProgress(posisi / 100);
			}
			handler.postDelayed(updatePosisi, 100);
		}
	};

	/**
	 * Runs when the loaded recording plays to its end. It returns the entry to the empty state,
	 * fills the seek bar, and shows the total time. `max` is in 100 ms units, so `max / 10` gives
	 * seconds: 65400 ms gives 654, shown as 65 s.
	 */
	private OnCompletionListener player_completion = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer p) {
			if (lagiJalan != null) {
				autoPauseWhenCalling = false;
				lagiJalan.state = Entri.STATE_kosong;
				adapter.notifyDataSetChanged();
				
				int max = geseran.getMax();
				if (bolehSetProgress) geseran.setProgress(max);
				String s = U.formatDuration(max / 10);
				lPosisi.setText(s);

				lagiJalan = null;
			}
		}
	};

	private OnItemClickListener lsRekaman_itemClick = new OnItemClickListener() {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The preference decides whether a tap plays at once, stopping any current playback
			// first, or opens the per-entry menu as a long press does.
			boolean singleClickPlay = Preferences.getBoolean(getString(R.string.pref_singleClickPlay_key), getResources().getBoolean(R.bool.pref_singleClickPlay_default));
			if (singleClickPlay) {
				Entri e = (Entri) parent.getAdapter().getItem(position);
				if (lagiJalan != null) berhentikanYangLagiJalan();
				
				play(e);
			} else {
				siapkanIconContextMenu();
				contextMenu.setInfo(position);
				contextMenu.show();
			}
		}
	};

	private OnItemLongClickListener lsRekaman_itemLongClick = new OnItemLongClickListener() {
		@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press always opens the per-entry menu; returning true consumes the press so
			// no click follows.
			siapkanIconContextMenu();
			contextMenu.setInfo(position);
			contextMenu.show();
			return true;
		}
	};

	/** Yang lagi dimainin */
	Entri lagiJalan;

	/**
	 * Binds views, titles the screen after the recording directory, and chooses the screen from
	 * the code `listFiles` returns. The adapter exists only when files were found, so it stays
	 * null for an empty or unreadable folder.
	 */
	@SuppressWarnings("boxing")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_daftar);
		
		////////////////////////////////////////////////////////// PENTAUTAN VIEW
		bPlay = (ImageButton) this.findViewById(R.id.bPlay);
		bStop = (ImageButton) this.findViewById(R.id.bStop);
		lPosisi = (TextView) this.findViewById(R.id.lPosisi);
		geseran = (SeekBar) this.findViewById(R.id.geseran);
		lsRekaman = (ListView) this.findViewById(R.id.lsRekaman);
		lGaAdaRekaman = (TextView) this.findViewById(R.id.lGaAdaRekaman);
		panelWarning = this.findViewById(R.id.panelWarning);
		bClose = this.findViewById(R.id.bClose);
		
		boolean defaultDirectory = U.isDefaultRecordingDir();
		String pathDirRekaman = U.getRecordingDir().getAbsolutePath();

		// ganti titel sesuai lokasi rekaman
		CharSequence title, subtitle;
		if (defaultDirectory) {
			title = getText(R.string.list_location_default_title);
			subtitle = getText(R.string.list_location_default_subtitle);
		} else {
			title = getText(R.string.list_location_custom_title);
			subtitle = pathDirRekaman;
		}
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setSubtitle(subtitle);
		
		Pair<Integer, List<Entri>> res = listFiles();
		if (res.first == 1) { // gak ada file
			lsRekaman.setVisibility(View.GONE);
			lGaAdaRekaman.setVisibility(View.VISIBLE);
			if (defaultDirectory) {
				lGaAdaRekaman.setText(R.string.no_recordings_yet_in_the_recordings_folder_in_the_external_storage_sd_card);
			} else {
				lGaAdaRekaman.setText(getString(R.string.no_recordings_yet_in_dir, pathDirRekaman));
			}
		} else if (res.first == 2) { // gak ada storage ekstern
			lsRekaman.setVisibility(View.GONE);
			lGaAdaRekaman.setVisibility(View.VISIBLE);
			if (defaultDirectory) {
				lGaAdaRekaman.setText(R.string.external_storage_sd_card_is_not_available);
			} else {
				lGaAdaRekaman.setText(getString(R.string.chosen_folder_dir_is_not_available, pathDirRekaman));
			}
		} else if (res.first == 0) { // ada file, setup
			adapter = new DaftarRekamanAdapter();
			adapter.setData(res.second);
			
			try {
				// Applies the saved sort. `valueOf` throws on an unknown saved name, and the catch
				// then leaves the newest-first order from `listFiles`.
				adapter.sortBy(SortOption.valueOf(Preferences.getString(Prefkey.list_sortby, SortOption.createdDesc.name())));
			} catch (Exception e) {
				// ignore
			}

			lsRekaman.setAdapter(adapter);
			lsRekaman.setOnItemClickListener(lsRekaman_itemClick);
			lsRekaman.setOnItemLongClickListener(lsRekaman_itemLongClick);
		}
		
		//////////////////////////////////////////////////////////
		
		player.setOnCompletionListener(player_completion);
		
		// Arrow keys move the seek bar 5 units, which is 500 ms.
		geseran.setKeyProgressIncrement(5);
		geseran.setOnSeekBarChangeListener(geseran_seekBarChange);

		// Starts the position loop, which keeps rescheduling itself for the activity's lifetime.
		handler.postDelayed(updatePosisi, 100);

		bClose.setOnClickListener(bClose_click);
		
		// Cek pref peringatkansuarajelek apakah true. kalau gak, sembunyikan.
		if (!Preferences.getBoolean(Prefkey.peringatkanSuaraOutputJelek, true)) {
			panelWarning.setVisibility(View.GONE);
		}

		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * @return pair.first = 0 kalau ada file, 1 kalau memang gak ada file, 2 kalau folder rekaman gak bisa dibaca. <br>
	 * pair.second = daftar entri. null kalau first yang dipakai bukan 0. 
	 */
	private Pair<Integer, List<Entri>> listFiles() {
		// Accepts names ending in ".mp3" in any letter case. `listFiles` returns null when the
		// directory cannot be read, which maps to code 2.
		File[] files = U.getRecordingDir().listFiles(new FilenameFilter() {
			@Override public boolean accept(File dir, String filename) {
				return filename.endsWith(".mp3") || filename.toLowerCase().endsWith(".mp3"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});

		if (files == null) {
			return Pair.create(2, null);
		}
		
		Arrays.sort(files, new Comparator<File>() {
			@Override public int compare(File lhs, File rhs) {
				// Orders by last-modified time, newest first. The long difference is reduced to
				// its sign instead of being cast to int.
				long selisih = rhs.lastModified() - lhs.lastModified();
				if (selisih > 0) return +1;
				else if (selisih < 0) return -1;
				else return 0;
			}
		});

		List<Entri> res = new ArrayList<Entri>(files.length);
		for (File f: files) {
			Entri e = new Entri();
			e.file = f;
			
			e.date = new Date(f.lastModified());
			e.durasiDalamDetik = -1;
			e.ukuran = f.length();
			res.add(e);
		}
		
		// The task is started even when no files were found; its loop then ends at once.
		durasiTask = new DurasiTask(res);
		durasiTask.start();

		if (files.length == 0) {
			return Pair.create(1, null);
		} else {
			return Pair.create(0, res);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_daftar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Each call checks the selected id, so at most one saves a sort option and reorders. True
		// is returned for every item.
		setSortOptionByMenuItem(item, R.id.menuSortOptionCreatedDesc, SortOption.createdDesc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionCreatedAsc, SortOption.createdAsc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionNameAsc, SortOption.nameAsc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionNameDesc, SortOption.nameDesc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionSizeAsc, SortOption.sizeAsc);
		setSortOptionByMenuItem(item, R.id.menuSortOptionSizeDesc, SortOption.sizeDesc);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides the sort submenu when no list is shown. A saved name matching no option leaves
		// every sort item unchecked.
		if (adapter == null) {
			menu.findItem(R.id.menuSort).setVisible(false);
		}
		
		String sortBy = Preferences.getString(Prefkey.list_sortby, SortOption.createdDesc.name());
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.createdDesc, R.id.menuSortOptionCreatedDesc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.createdAsc, R.id.menuSortOptionCreatedAsc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.nameAsc, R.id.menuSortOptionNameAsc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.nameDesc, R.id.menuSortOptionNameDesc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.sizeAsc, R.id.menuSortOptionSizeAsc);
		setMenuItemCheckedForSortOption(menu, sortBy, SortOption.sizeDesc, R.id.menuSortOptionSizeDesc);
		return true;
	}
	
	private void setMenuItemCheckedForSortOption(Menu menu, String preferredSortBy, SortOption targetSortOption, int itemId) {
		if (U.equals(preferredSortBy, targetSortOption.name())) {
			MenuItem item = menu.findItem(itemId);
			if (item != null) item.setChecked(true);
		}
	}
	private void setSortOptionByMenuItem(MenuItem item, int itemId, SortOption sortOption) {
		if (item.getItemId() == itemId) {
			Preferences.setString(Prefkey.list_sortby, sortOption.name());
			adapter.sortBy(sortOption);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only sets a flag; the thread checks it after each probed file and then releases its own
		// player.
		if (durasiTask != null) durasiTask.requestStop();
		
		// Playback is released, the position loop removed and the call listener unregistered so
		// none keeps acting on this activity after it is destroyed.
		handler.removeCallbacks(updatePosisi);
		player.release();
		autoPauseWhenCalling = false;
		// Clears the row state in case the entry object is still held by the list.
		if (lagiJalan != null) lagiJalan.state = Entri.STATE_kosong;
		
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	///////////////////////////////////============= MENU ==========/////////////////////////
	
	void siapkanIconContextMenu() {
		// Builds the per-entry menu on first use and reuses it; the activity receives the
		// selection.
		if (contextMenu == null) {
			contextMenu = new IconContextMenu(this, R.menu.context_daftar);
			contextMenu.setListener(this);
		}
	}

	/**
	 * Menu untuk setiap entri di daftar rekaman
	 */
	IconContextMenu contextMenu;

	/**
	 * Acts only on the button of the loaded entry and toggles between pause and resume.
	 * `autoPauseWhenCalling` follows the toggle, so a call resumes only playback the user left
	 * running.
	 */
	public OnClickListener bPlay_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Entri e = (Entri) v.getTag();
			// age, kalau gak samaan, abaikan
			if (e != lagiJalan) return;
			
			final ImageButton bPlay = (ImageButton) v;
			
			if (e.state == Entri.STATE_berjalan) {
				player.pause();
				autoPauseWhenCalling = false;
				bPlay.setImageResource(R.drawable.btn_inline_play);
				e.state = Entri.STATE_dipause;
				adapter.notifyDataSetChanged();
			} else if (e.state == Entri.STATE_dipause) {
				player.start();
				autoPauseWhenCalling = true;
				bPlay.setImageResource(R.drawable.btn_inline_pause);
				e.state = Entri.STATE_berjalan;
				adapter.notifyDataSetChanged();
			} else /* kosong, salah! */ return;
		}
	};

	@Override
	public void onIconContextItemSelected(android.view.MenuItem item, Object info) {
		int itemId = item.getItemId();
		
		// The position was stored with `setInfo` before the menu was shown and indexes the
		// adapter's current list.
		int position = (Integer) info;
		final Entri e = adapter.getItem(position);
		if (itemId == R.id.menuPlay) {
			if (lagiJalan != null) {
				berhentikanYangLagiJalan();
			}
			
			play(e);

		} else if (itemId == R.id.menuRename) {
			// Rename, delete, share and open-with stop playback only when the chosen entry is the
			// loaded one; Play always stops the current one.
			if (lagiJalan == e) berhentikanYangLagiJalan();

			RenameDialog.show(DaftarActivity.this, e.file.getName(), e.file, false, null, new RenameDialog.OnRenameListener() {
				@Override public void onRename(DialogInterface dialog, File sumbernya, File hasilnya) {
					// On success, the entry points to the new file, and the row re-renders under
					// the new name. The media scan runs unless its preference is off, which
					// defaults to on.
					if (hasilnya != null) {
						e.file = hasilnya;
					}
					adapter.notifyDataSetChanged();
					
					if (hasilnya != null && Preferences.getBoolean(getString(R.string.pref_scanMediaEnabled_key), true)) {
						U.scanMedia(hasilnya.getAbsolutePath());
					}
				}
				
				@Override public void onNotRenamed(DialogInterface dialog, File sumbernya, boolean karenaNamaBaruSama) {
				}
				
				@Override public void onDeleted(DialogInterface dialog, File sumbernya) {
				}
				
				@Override public void onFinally(File hasilnya) {
				}
			});
			
		} else if (itemId == R.id.menuDelete) {

			if (lagiJalan == e) berhentikanYangLagiJalan();

			new AlertDialog.Builder(this)
			.setTitle(R.string.delete_title)
			.setMessage(getString(R.string.are_you_sure_you_want_to_delete_filename, e.file.getName()))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// A successful delete removes the entry from the adapter's list. A failed one
					// leaves the row and asks the user to delete the file by hand.
					boolean deleted = e.file.delete();
					if (deleted) {
						Toast.makeText(DaftarActivity.this, R.string.recording_has_been_deleted, Toast.LENGTH_SHORT).show();
						adapter.buang(e);
						adapter.notifyDataSetChanged();
						
					} else {
						new AlertDialog.Builder(DaftarActivity.this)
						.setTitle(R.string.warning_title)
						.setMessage(getString(R.string.failed_to_delete_filename_please_delete_it_manually, e.file.getName()))
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				}
			}).setNegativeButton(R.string.no, null).show();
			
		} else if (itemId == R.id.menuShare) {

			if (lagiJalan == e) berhentikanYangLagiJalan();
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("audio/mpeg"); //$NON-NLS-1$
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(e.file));
			
			// `ShareActivity` presents the chooser; the target picked there is launched in
			// `onActivityResult`.
			sendIntent = ShareActivity.createIntent(sendIntent, getString(R.string.send_recording_to_title));
			
			startActivityForResult(sendIntent, REQCODE_share);
			
		} else if (itemId == R.id.menuOpenWith) {
			
			if (lagiJalan == e) berhentikanYangLagiJalan();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(e.file), "audio/mp3"); //$NON-NLS-1$
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				AppLog.w(TAG, "no activity for open with", e1); //$NON-NLS-1$
				// Without a handling app, the failure is logged and a toast is shown instead of
				// crashing.
				Toast.makeText(this, R.string.no_applications_found_to_open_this_file, Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful share result with a chosen intent starts anything; cancelling does
		// nothing.
		if (requestCode == REQCODE_share && resultCode == RESULT_OK) {
			ShareActivity.Result result = ShareActivity.obtainResult(data);
			
			if (result != null) {
				startActivity(result.chosenIntent);
			}
		}
	}

	/**
	 * Releases the current player and builds a fresh one for each file, reattaching the completion
	 * listener. `setDataSource` and `prepare` failures show a dialog with distinct codes and
	 * return before `lagiJalan` is set. The reported duration fills the entry and the seek bar
	 * maximum: 65400 ms gives 65 s and a maximum of 654.
	 */
	void play(Entri e) {
		Log.d(TAG, "@@play e file=" + e.file.getAbsolutePath() + " length=" + e.ukuran + " duration=" + e.durasiDalamDetik); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Releases the previous player before a fresh one is created for this file.
		player.release();
		player = new MediaPlayer();
		player.setOnCompletionListener(player_completion);
		try {
			player.setDataSource(e.file.getAbsolutePath());
		} catch (Exception ex) {
			new AlertDialog.Builder(DaftarActivity.this)
			.setMessage(getString(R.string.could_not_play_this_file_code_exception_message, U.errorCode(65, 0), ex.getClass().getSimpleName(), ex.getMessage()))
			.setPositiveButton(R.string.ok, null).show();
			
			AppLog.e(TAG, "@@play setDataSource exception", ex); //$NON-NLS-1$
			return;
		}

		try {
			player.prepare();
		} catch (Exception ex) {
			new AlertDialog.Builder(DaftarActivity.this)
			.setMessage(getString(R.string.could_not_play_this_file_code_exception_message, U.errorCode(66, 0), ex.getClass().getSimpleName(), ex.getMessage()))
			.setPositiveButton(R.string.ok, null).show();

			AppLog.e(TAG, "@@play setDataSource prepare", ex); //$NON-NLS-1$
			return;
		}

		this.lagiJalan = e;
		int duration = player.getDuration();
		e.durasiDalamDetik = duration / 1000;
		e.state = Entri.STATE_berjalan;
		
		geseran.setMax(duration / 100);
		if (bolehSetProgress) geseran.setProgress(0);
		
		adapter.notifyDataSetChanged();
		player.start();
		autoPauseWhenCalling = true;
		
		AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// A missing audio service is reported through the app's feedback sender; otherwise a muted
		// music stream triggers the warning.
		if (manager == null) {
			App.getFeedbackSender().addEntry("[TEMBAK] AudioManager is null :( so strange!");
			App.getFeedbackSender().send();
		} else {
			if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
				// Warns after playback starts if the music stream is muted.
				Toast.makeText(this, R.string.warning_music_volume_is_muted_please_use_the_volume_adjustment_buttons_to_increase_the_volume, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Requires `lagiJalan` to be non-null, since it is dereferenced. `reset` keeps the player
	 * object usable, and the seek bar goes back to an empty range with the position at zero.
	 */
	void berhentikanYangLagiJalan() {
		player.reset();
		autoPauseWhenCalling = false;
		
		lagiJalan.state = Entri.STATE_kosong;
		adapter.notifyDataSetChanged();
		
		geseran.setMax(0);
		if (bolehSetProgress) geseran.setProgress(0);
		
		lPosisi.setText(U.formatDuration(0));
		lagiJalan = null;
	}
	
	/**
	 * Background thread that reads durations with its own `MediaPlayer`. Each pass takes the most
	 * recently added priority entry, or else the next entry in list order; `i` advances only for
	 * list-order picks. Entries already processed are skipped, and failures leave the duration at
	 * -1. UI refreshes are posted at most every 600 ms, with a final one after the loop.
	 */
	class DurasiTask extends Thread {
		private boolean stopRequested = false;
		private final List<Entri> xrekaman;
		private final List<Entri> priorities;
		MediaPlayer mediaPlayer = new MediaPlayer();
		Runnable notifyAdapter = new Runnable() {
			@Override public void run() {
				DaftarActivity.this.adapter.notifyDataSetChanged();
			}
		};
		
		public DurasiTask(List<Entri> rekaman) {
			// Copies the list, so sorting or deleting in the adapter does not change this thread's
			// order or length.
			this.xrekaman = new LinkedList<Entri>(rekaman);
			this.priorities = new ArrayList<Entri>();
		}
		
		/**
		 * Ignores duplicates and keeps at most 10 entries: adding an 11th drops the oldest at
		 * index 0. Because the newest is taken first, the rows drawn last are probed first.
		 */
		public void addPriorityEntry(Entri e) {
			synchronized (priorities) {
				if (!priorities.contains(e)) priorities.add(e);
				if (priorities.size() > 10) priorities.remove(0);
			}
		}
		
		public void requestStop() {
			this.stopRequested = true;
		}
		
		@Override
		public void run() {
			int changecount = 0;
			long lastNotified = 0;
			for (int i = 0; i < xrekaman.size();) {
				Entri e = null;
				
				synchronized (priorities) {
					if (priorities.size() > 0) {
						// ada prioritas yang lebih ndadak, proses dulu.
						e = priorities.remove(priorities.size() - 1);
					} else {
						// gak ada prioritas, proses berdasar urutan xrekaman.
						e = xrekaman.get(i);
						i++; // buat loop berikutnya.
					}
				}
				
				// Skipping an already-processed entry also skips the sleep and the stop check for
				// that pass.
				if (e.processed) continue;
				
				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(e.file.getAbsolutePath());
					mediaPlayer.prepare();
					
					int dur = mediaPlayer.getDuration();
					e.durasiDalamDetik = dur / 1000;
					e.processed = true;
					changecount++;
				} catch (Exception e2) {
					// ignore!
				}

				if (changecount > 0) {
					long now = SystemClock.uptimeMillis();
					// `lastNotified` being 0 lets the first change refresh at once; later changes
					// wait until more than 600 ms have passed.
					if (lastNotified == 0 || now - lastNotified > 600) {
						lastNotified = now;
						changecount = 0;
						
						runOnUiThread(notifyAdapter);
					}
				}
				
				if (stopRequested) break;
				SystemClock.sleep(80);
			}
			
			// Posts a last refresh for changes counted since the previous notify, including when
			// the loop ended because of a stop request.
			if (changecount > 0) {
				runOnUiThread(notifyAdapter);
			}
			mediaPlayer.release();
		}
	}
	
	/**
	 * Constant names are saved in preferences through `name()` and read back with `valueOf`.
	 * Renaming one makes older saved values fall back to the default order.
	 */
	public static enum SortOption { createdDesc, createdAsc, nameAsc, nameDesc, sizeAsc, sizeDesc }
}
