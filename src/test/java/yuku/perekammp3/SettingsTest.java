/*
 * Drives SettingsV11Activity under Robolectric as a user would: open a page, tap a preference,
 * answer its dialog, then read the value where the program uses it
 * (S.buildRecordSettingsFromPreferences, the main screen, notifications, files or the media
 * library). open shows one page and sets a and either f or about; pref, press and Device.click
 * then work on that page, so open must come first. headers builds the header list and replaces a.
 * MediaLibrary answers MediaStore queries and deletes in the troubleshooting test.
 */
package yuku.perekammp3;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioFormat;
import android.net.Uri;
import android.preference.*;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.zip.*;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.perekammp3.ac.*;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.filelog.FileLog;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: each preference changed as a user does, then found where the program reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The settings activity from the last open or headers call.
	 */
	SettingsV11Activity a;
	/**
	 * Set only when the shown page is a PreferenceFragment; otherwise it keeps the earlier page's
	 * fragment.
	 */
	PreferenceFragment f;
	/**
	 * Root view of a page that is not a preference page, here the about page.
	 */
	View about;

	@Before public void boot() {
		Device.boot();
	}

	/** Opens a page directly, as PlaybackActivity opens the Dropbox page. */
	void open(Class<?> fragment) {
		// The default headers screen is built without this intent, so every page test goes through
		// it.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsV11Activity.class);
		// EXTRA_NO_HEADERS with EXTRA_SHOW_FRAGMENT makes PreferenceActivity show only that
		// fragment, with no header list.
		i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		a = Robolectric.buildActivity(SettingsV11Activity.class, i).setup().get();
		Device.run(200); // the service connects
		// The asked page must be the first fragment; the assertion catches a wrong page before
		// pref lookups use it.
		Fragment shown = a.getFragmentManager().getFragments().get(0);
		assertEquals(fragment, shown.getClass());
		if (shown instanceof PreferenceFragment) f = (PreferenceFragment) shown;
		else about = shown.getView();
	}

	List<String> headers() {
		a = Robolectric.buildActivity(SettingsV11Activity.class).setup().get();
		List<String> res = new ArrayList<>();
		// Titles in list order, resolved with the activity's resources, so they follow its current
		// locale.
		for (int i = 0; i < a.getListAdapter().getCount(); i++) res.add(((PreferenceActivity.Header) a.getListAdapter().getItem(i)).getTitle(a.getResources()).toString());
		return res;
	}

	/**
	 * Unchecked cast: the caller names the preference type. The result is null when the page lacks
	 * the key, and tests use that to prove a preference is hidden.
	 */
	@SuppressWarnings("unchecked") <T extends Preference> T pref(int key) {
		return (T) f.findPreference(a.getString(key));
	}

	/** Waits for a dialog with this title, or whose message starts with this text. */
	static MaterialDialog await(String text) {
		// Some dialogs appear only after work off the click, such as the stereo test recording, so
		// the dialog is looked up after the wait.
		Device.waitFor(() -> Device.shown(text) != null);
		return Device.shown(text);
	}

	static void press(MaterialDialog d) {
		Device.press(d, DialogAction.POSITIVE);
	}

	@Test public void recordingSettingsReachTheNextRecording() throws Exception {
		open(SettingsV11Activity.RecordingFragment.class);

		// folder: confirm, then open a sub-folder in the folder chooser and use it
		File talks = new File(U.getDefaultRecordingDir(), "Talks");
		// mkdirs returns false for a folder that already exists, so a leftover Talks folder fails
		// here.
		assertTrue(talks.mkdirs());
		Device.click(f, R.string.pref_storageDir_key);
		// The folder choice is confirmed in a dialog first; only then is the chooser started for a
		// result.
		press(await(a.getString(R.string.storage_dir_choice_dialog_content)));
		ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		FolderChooserActivity fc = Robolectric.buildActivity(FolderChooserActivity.class, chooser.intent).setup().get();
		// The chooser's views are reached by position: in the content root, child 1 is the folder
		// list and child 2 the button that uses the open folder.
		ViewGroup root = (ViewGroup) ((ViewGroup) fc.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) root.getChildAt(1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Clicking the Talks item opens that sub-folder, and the button then chooses it.
			if ("Talks".equals(list.getAdapter().getItem(i))) shadowOf(list).performItemClick(i);
		}
		root.getChildAt(2).performClick();
		// Hands the chooser's result to the settings screen, as the platform does when a
		// started-for-result activity finishes.
		shadowOf(a).receiveResult(chooser.intent, shadowOf(fc).getResultCode(), shadowOf(fc).getResultIntent());
		assertEquals(talks.getAbsolutePath(), U.getRecordingDir().getAbsolutePath());
		assertEquals(talks.getAbsolutePath(), pref(R.string.pref_storageDir_key).getSummary().toString());

		// stereo: the test recording finds both channels equal and asks; the user accepts
		Device.click(f, R.string.pref_stereo_key);
		// Stereo is kept only after this dialog is accepted; channelConfig is checked below.
		press(await("Both channels of the test recording are identical"));

		// minimum free space; file type ogg shows only its quality
		Device.click(f, R.string.pref_minSpace_key);
		Device.pick("200 MB");
		Device.click(f, R.string.pref_filetype_key);
		Device.pick("OGG");
		// With OGG chosen, the AAC bitrate preference is removed from the page.
		assertNull(pref(R.string.pref_bitrate_aac_key));
		Device.click(f, R.string.pref_vorbis_quality_key);
		Device.pick("Quality 8");

		// gain: one step up in the dialog, OK
		Device.click(f, R.string.pref_gain_key);
		MaterialDialog gain = Device.dialog();
		SeekBar bar = gain.getCustomView().findViewById(R.id.gainSeekbar);
		// One DPAD_RIGHT press moves the bar one step, and the summary reads +0.5 dB, so one step
		// is half a decibel.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		press(gain);
		assertEquals("+0.5 dB", pref(R.string.pref_gain_key).getSummary().toString());

		// Every choice above must reach the settings the next recording is built from.
		RecordSettings rs = S.buildRecordSettingsFromPreferences();
		assertTrue(rs.filename.startsWith(talks.getAbsolutePath() + "/"));
		assertEquals(AudioFormat.CHANNEL_IN_STEREO, rs.channelConfig);
		assertEquals(200, rs.minSpaceMb);
		assertEquals(RecordSettings.FileType.ogg, rs.filetype);
		assertEquals(8, rs.vorbis_quality);
		// Gain is stored as a multiplier and compared to U.dbToMult(0.5f) within 1e-6.
		assertEquals(U.dbToMult(0.5f), rs.gainMult, 1e-6);

		// m4a shows the aac bitrate
		Device.click(f, R.string.pref_filetype_key);
		Device.pick("M4A");
		assertNull(pref(R.string.pref_vorbis_quality_key));
		Device.click(f, R.string.pref_bitrate_aac_key);
		Device.pick("64 kbps");
		assertEquals(64, S.buildRecordSettingsFromPreferences().bitrate);
	}

	@Test public void aboutShowsVersionAndLicencesAndEnablesMp3() {
		open(SettingsV11Activity.AboutFragment.class);
		String version = ((TextView) about.findViewById(R.id.tv_versi)).getText().toString();
		// Version text: version name, then the version code in parentheses, followed by a dot and
		// more.
		assertTrue(version, version.startsWith(App.getVersionName() + " (" + App.getVersionCode() + "."));
		CharSequence licences = ((TextView) about.findViewById(R.id.tv_open_source_licenses)).getText();
		assertTrue(licences.toString().contains("NanoHTTPD"));
		// More than one URLSpan means the licence text carries links.
		assertTrue(((Spanned) licences).getSpans(0, licences.length(), URLSpan.class).length > 1);

		// MP3 waits for the user's statement
		assertEquals(View.VISIBLE, about.findViewById(R.id.ll_mp3_download).getVisibility());
		// MP3 is offered only after this statement is confirmed; the download row then hides and
		// the enabling row shows.
		about.findViewById(R.id.ll_mp3_download).performClick();
		press(await("You can enable MP3"));
		assertEquals(View.GONE, about.findViewById(R.id.ll_mp3_download).getVisibility());
		assertEquals(View.VISIBLE, about.findViewById(R.id.mp3_enabling_available).getVisibility());

		// now the file type list offers MP3, and MP3 shows its bitrate list
		open(SettingsV11Activity.RecordingFragment.class);
		// Opening the recording page again builds the file-type list anew, now with MP3.
		Device.click(f, R.string.pref_filetype_key);
		Device.pick("MP3");
		Device.click(f, R.string.pref_bitrate_key);
		Device.pick("64 kbps");
		assertEquals("64 kbps", pref(R.string.pref_bitrate_key).getSummary().toString());
		RecordSettings rs = S.buildRecordSettingsFromPreferences();
		assertEquals(RecordSettings.FileType.mp3, rs.filetype);
		assertEquals(64, rs.bitrate);
	}

	@Test public void interfaceSettingsApplyToTheScreens() {
		// The main screen is created first and kept, so it can be resumed later and checked
		// without being recreated.
		ActivityController<RekamActivity> mainScreen = Robolectric.buildActivity(RekamActivity.class).setup();
		RekamActivity main = mainScreen.get();
		open(SettingsV11Activity.InterfaceFragment.class);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);

		// notification starter on: its notification shows; off: it goes
		Device.click(f, R.string.pref_notificationStarter_key);
		// Ticking the checkbox alone posts the starter notification, and unticking removes it.
		assertNotNull(shadowOf(nm).getNotification("notification_starter", 1));
		Device.click(f, R.string.pref_notificationStarter_key);
		assertNull(shadowOf(nm).getNotification("notification_starter", 1));
		// refused while the separate starter app is installed
		PackageInfo starter = new PackageInfo();
		// With a package of this name installed, ticking is refused: a dialog shows, the box stays
		// unticked and nothing is posted.
		starter.packageName = "com.brivador.notification_starter.app";
		shadowOf(a.getPackageManager()).installPackage(starter);
		Device.click(f, R.string.pref_notificationStarter_key);
		await(a.getString(R.string.sett_ns_title_notification_starter_enabled));
		assertFalse(((CheckBoxPreference) pref(R.string.pref_notificationStarter_key)).isChecked());
		assertNull(shadowOf(nm).getNotification("notification_starter", 1));

		// Always-portrait applies at once, to the settings screen itself.
		Device.click(f, R.string.pref_alwaysPortrait_key);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		Device.click(f, R.string.pref_freeSpaceUnit_key);
		// This unit is what the main screen must use for the free-space label checked below.
		Device.pick("Free space (MB, GB)");

		// language: the screen restarts in German
		Device.click(f, R.string.pref_locale_key);
		// Choosing a language finishes the screen and starts it again; the new instance has German
		// resources.
		Device.pick("Deutsch");
		assertTrue(a.isFinishing());
		SettingsV11Activity again = Robolectric.buildActivity(SettingsV11Activity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
		assertEquals("de", App.getLocaleFromPreferences().getLanguage()); // what App.onCreate applies at the next start

		// back on the main screen
		mainScreen.pause().stop().restart().start().resume();
		// 1L << 30 is 1,073,741,824 bytes, the free space the main screen's label must report in
		// this unit after it stops, restarts and resumes.
		String bytesOnly = main.getString(R.string.progress_size_remaining, U.formatFreeSpaceBytesRemaining(1L << 30));
		Device.waitFor(() -> bytesOnly.equals(((TextView) main.findViewById(R.id.lDiskSpace)).getText().toString()));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
	}

	@Test public void troubleshootingSettingsWork() throws Exception {
		File dir = U.getRecordingDir();
		File old = new File(dir, "old.m4a");
		assertTrue(old.createNewFile());
		// MediaLibrary is registered under MediaStore.AUTHORITY, so the app's media queries and
		// deletes reach it.
		Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		open(SettingsV11Activity.TroubleshootingFragment.class);

		// sample-rate test: refused while recording, then tries the three rates and stores the chosen one
		RecordService rs = Device.service(RecordService.class);
		// A recording is running when the override is tapped, so the first tap must be refused
		// with a dialog.
		assertEquals(1L, rs.startRecord(S.buildRecordSettingsFromPreferences()));
		Device.click(f, R.string.pref_overrideSampleRate_key);
		await(a.getString(R.string.sett_stereo_fail_not_recording));
		assertEquals(1, rs.stopRecording());
		Device.click(f, R.string.pref_overrideSampleRate_key);
		MaterialDialog rates = await(a.getString(R.string.sett_override_sample_rate_title));
		// The items are the default and then 44, 48 and 22 kHz; picking 48 kHz stores 48000.
		assertEquals("[" + a.getString(R.string.sett_sample_rate_default) + ", 44 kHz, 48 kHz, 22 kHz]", rates.getItems().toString());
		Device.pick("48 kHz");
		assertEquals(48000, S.buildRecordSettingsFromPreferences().samplerate);

		// scan media off (confirmed): .nomedia appears; on: it goes and the recordings are scanned
		Device.click(f, R.string.pref_scanMediaEnabled_key);
		// Turning scanning off needs confirmation. After it, .nomedia appears, the library is
		// asked about the recordings (old.m4a among them), the returned entry (id 7) is deleted
		// and the trigger flag is cleared.
		press(await(a.getString(R.string.sett_scan_media_title_scan_media_enabled)));
		File nomedia = new File(dir, ".nomedia");
		Device.waitFor(nomedia::exists);
		Device.waitFor(() -> ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7).equals(MediaLibrary.deleted));
		assertTrue(Arrays.asList(MediaLibrary.asked).contains(old.getAbsolutePath()));
		assertFalse(Preferences.getBoolean(a.getString(R.string.pref_triggerScanMedia_key), true));
		// Turning it back on removes .nomedia and passes the recordings to MediaScannerConnection.
		Device.click(f, R.string.pref_scanMediaEnabled_key);
		Device.waitFor(() -> !nomedia.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(old.getAbsolutePath()));

		// record during calls, after the confirmation; read as the call watcher reads it
		Device.click(f, R.string.pref_recordDuringPhoneCalls_key);
		// The tap writes false to disableRecordingDuringPhone at once; the record-during-calls
		// flag turns true only after the confirmation.
		assertFalse(Preferences.getBoolean(a.getString(R.string.pref_disableRecordingDuringPhone_key), true));
		press(await(a.getString(R.string.sett_rec_during_calls_title)));
		assertTrue(Preferences.getBoolean(a.getString(R.string.pref_recordDuringPhoneCalls_key), false));

		// send device info: a zip with the log and the log file, and the settings in the text, offered through ShareActivity
		a.getApplicationInfo().nativeLibraryDir = new File(a.getApplicationInfo().dataDir, "lib").getAbsolutePath(); // as a device has it
		// The field is private and static, so reflection clears it. The wait below needs exactly
		// one file in logs, holding this test's marker line.
		Field instance = FileLog.class.getDeclaredField("instance"); // one FileLog per process: this test's process starts now
		instance.setAccessible(true);
		instance.set(null, null);
		AppLog.d("SettingsTest", "marker line");
		File logs = new File(a.getExternalCacheDir(), "logs");
		Device.waitFor(() -> logs.listFiles() != null && logs.listFiles().length == 1 && contents(logs.listFiles()[0]).contains("marker line"));
		Device.click(f, R.string.pref_sendDeviceInfo_key);
		ShadowActivity.IntentForResult[] started = {null};
		// The array lets the lambda store what it reads. getNextStartedActivityForResult removes
		// each intent it returns, so the one that ended the wait must be kept.
		Device.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		ShadowActivity.IntentForResult share = started[0];
		assertEquals(8001, share.requestCode);
		assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
		Intent mail = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The text lists each preference as name = (Type) value on its own line; the 48000 chosen
		// earlier must be there.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("pref_overrideSampleRate = (Integer) 48000\n"));
		Map<String, String> entries = new HashMap<>();
		// EXTRA_STREAM is a file Uri, and its path is opened as a zip.
		try (ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			for (ZipEntry e : Collections.list(zip.entries())) entries.put(e.getName(), new String(IOUtils.toByteArray(zip.getInputStream(e)), "utf-8"));
		}
		// After applog.txt is removed, exactly one entry must remain: the log file.
		assertTrue(entries.remove("applog.txt").contains(" D SettingsTest: marker line\n"));
		assertEquals(1, entries.size());
		// Its name is groups of 4, 2, 2, 2, 2, 2 and 3 digits joined by underscores, then .txt.
		assertTrue(entries.keySet().iterator().next().matches("\\d{4}(_\\d\\d){5}_\\d{3}\\.txt"));
		String logFile = entries.values().iterator().next();
		// The log file starts with a "# log started" header, and the marker line carries the same
		// digit stamp and the D/tag form.
		assertTrue(logFile, logFile.matches("# log started [\\d_]+\n(?s).*\\d{4}(_\\d\\d){5}_\\d{3} D/SettingsTest: marker line\n.*"));

		// a wrong secret code leaves Labs hidden
		Device.click(f, R.string.pref_secret_code_key);
		EditTextPreference code = pref(R.string.pref_secret_code_key);
		// Entered in the preference's dialog, then OK is pressed on the latest dialog.
		code.getEditText().setText("open sesame");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.run(100);
		assertEquals("open sesame", code.getSummary().toString());
		// A wrong code only becomes the summary; the headers stay the six usual ones, with no
		// Labs.
		assertEquals("[Recording, Interface, Backup to Dropbox, Troubleshooting, About, Help and FAQ]", headers().toString());

		// without experimental access the field is gone
		AppConfig.get().experimental_access = false;
		// experimental_access is shared config; finally turns it back on for later tests even if
		// opening fails.
		try {
			open(SettingsV11Activity.TroubleshootingFragment.class);
		} finally {
			AppConfig.get().experimental_access = true;
		}
		assertNull(pref(R.string.pref_secret_code_key));
	}

	/** The device's media library, holding one entry (id 7) for any file asked about. */
	public static class MediaLibrary extends ContentProvider {
		/**
		 * Selection arguments of the last query, read by the test.
		 */
		static String[] asked;
		/**
		 * Uri of the last delete, compared with the entry id 7 that query returns.
		 */
		static Uri deleted;

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			asked = args;
			MatrixCursor c = new MatrixCursor(projection);
			// The row has three values (id 7, the first selection argument, a title), so addRow
			// works only when the caller's projection has three columns.
			c.addRow(new Object[] {7, args[0], "old"});
			return c;
		}

		@Override public int delete(Uri uri, String selection, String[] args) {
			deleted = uri;
			return 1;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
	}

	/**
	 * Reads a file as UTF-8 inside lambdas, which cannot throw IOException, so the exception is
	 * wrapped.
	 */
	static String contents(File file) {
		try {
			return FileUtils.readFileToString(file, "utf-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Test public void headersOpenTheirPages() {
		// the FAQ opens directly, or through the bridge page when build_config turns it on
		List<String> titles = headers();
		shadowOf(a.getListView()).performItemClick(titles.indexOf("Help and FAQ"));
		Intent faq = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		// The FAQ header starts ACTION_VIEW with the help link directly.
		assertEquals("http://help.app.example", faq.getDataString());
		// The flag is read when the header list is built, so headers() rebuilds a with it on;
		// finally turns it off again.
		AppConfig.get().bridge_page_enabled = true;
		try {
			headers();
		} finally {
			AppConfig.get().bridge_page_enabled = false;
		}
		// Titles from the first list still give the item's position.
		shadowOf(a.getListView()).performItemClick(titles.indexOf("Help and FAQ"));
		AlertDialogActivity page = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		press(await(a.getString(R.string.bridge_leaving_title)));
		// On OK, the page starts the same intent as the direct path, compared as URI strings.
		assertEquals(faq.toUri(0), shadowOf(page).getNextStartedActivity().toUri(0));

		// the Dropbox header opens its page
		shadowOf(a.getListView()).performItemClick(titles.indexOf("Backup to Dropbox"));
		// The Dropbox header changes the fragment inside the same activity rather than starting
		// one.
		Device.run(100);
		assertTrue(a.getFragmentManager().getFragments().get(0) instanceof SettingsV11Activity.DropboxFragment);
	}

	@Test public void labsItemsWork() {
		open(SettingsV11Activity.LabsFragment.class);
		Device.click(f, R.string.pref_rahasia_gantiKelulusan_key);
		// "Passed with 48kHz" sets the calibrated rate, which recordings then use as 48000.
		Device.pick("Passed with 48kHz");
		assertEquals(48000, S.buildRecordSettingsFromPreferences().samplerate);
		try {
			// The force-crash item throws from the click itself; the test catches it and checks
			// the message.
			Device.click(f, R.string.pref_rahasia_forceCrash_key);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Force crash from secret menu.", e.getMessage());
		}
	}
}
