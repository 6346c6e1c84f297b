/*
 * Drives the recordings list screen through Robolectric. Each test writes files into the recording
 * folder and opens the screen with the intent the main screen's list button sends. It then clicks
 * rows, menu items and dialog buttons and checks the views, the shadow MediaPlayer, the started
 * intents and the stored state. setUp slows player creation only on the thread named
 * list-duration, so durations arrive after the list first shows. Private activity fields (player,
 * actionMode, updatePosition) are read by reflection. open() may run several times in a test, and
 * each call replaces a, lv and controller.
 */
package yuku.perekammp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.ac.ShareActivityWithDefaults;
import yuku.perekammp3.ac.WifiServerActivity;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.UploadService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The recordings list (PlaybackActivity): listing, sort orders, playing, and the long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Base modification time in milliseconds for the written files. Tests add 1000 per file, so
	 * the newest-first order is known in advance.
	 */
	static final long T = 1_700_000_000_000L;
	/**
	 * Taken once in setUp, so a later change of the folder preference does not change it.
	 */
	File dir;
	/**
	 * Kept after the first open(), so later opens skip building the main screen. A test may set it
	 * beforehand to open the list another way.
	 */
	Intent listIntent;
	ActivityController<PlaybackActivity> controller;
	PlaybackActivity a;
	ListView lv;
	/**
	 * Delay for each player created on the list-duration thread. It is volatile because that
	 * thread reads it while the test thread changes it.
	 */
	volatile long openMillis;

	@Before public void setUp() {
		Device.boot();
		dir = U.getRecordingDir();
		// Only the list-duration thread is slowed, so the player made for playback on the test
		// thread opens at once.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> { // opening a file for its duration takes time
			try {
				if (Thread.currentThread().getName().equals("list-duration")) Thread.sleep(openMillis);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Opened with the intent of the main screen's list button. */
	void open() {
		if (listIntent == null) {
			// setup() takes the main screen through create, start and resume so its button works.
			// The intent the click starts is only recorded, not launched.
			RekamActivity main = Robolectric.buildActivity(RekamActivity.class).setup().get();
			main.findViewById(R.id.bPlayback).performClick();
			listIntent = shadowOf(main).getNextStartedActivity();
		}
		// Builds a new activity on every call. The previous controller is not torn down, so a test
		// that needs that calls pause, stop and destroy itself.
		controller = Robolectric.buildActivity(PlaybackActivity.class, listIntent).setup();
		a = controller.get();
		lv = a.findViewById(R.id.lsRecordings);
		Device.run(300); // the service binds; durations are measured meanwhile
	}

	String row(int i, int viewId) {
		// Asks the adapter for position i with no view to reuse. Rows can be read whether or not
		// they are laid out on screen.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(viewId)).getText().toString();
	}

	String names() {
		String s = "";
		// One letter per row, the first of each file name, so an order reads as a short string
		// such as dacb. This relies on the files starting with different letters.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) s += row(i, R.id.lFilename).charAt(0);
		return s;
	}

	/**
	 * Reads a private PlaybackActivity field by name. The cast to T is unchecked, so a wrong type
	 * fails only where the caller uses the value. A missing field becomes a RuntimeException.
	 */
	@SuppressWarnings("unchecked") static <T> T field(PlaybackActivity a, String name) {
		try {
			java.lang.reflect.Field f = PlaybackActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	ShadowMediaPlayer player() {
		// Reads the field anew each time. A new tap puts a new player there, so call this again
		// after a tap instead of keeping the result.
		return shadowOf((MediaPlayer) field(a, "player"));
	}

	/** Long-presses the row; returns the action mode (UploadTest's too). */
	static ActionMode longPress(PlaybackActivity a, int position) {
		ListView lv = a.findViewById(R.id.lsRecordings);
		// Calls the listener directly with no view and with the position as id, so no touch or
		// layout is involved.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		// Read right after the listener ran. It is null when no action mode is open.
		return field(a, "actionMode");
	}

	static void answer(String input) {
		// Works on whichever dialog Device reports, so call it only while the expected input
		// dialog is showing.
		Device.dialog().getInputEditText().setText(input);
		Device.dialog().getActionButton(DialogAction.POSITIVE).performClick();
	}

	@Test public void listsRecordingsWithDurationsAndKeepsTheSortOrder() throws IOException {
		// As the row checks below read them, the arguments are name, size in bytes, modification
		// time and duration in seconds.
		Device.recording(dir, "b.mp3", 400, T, 65);
		Device.recording(dir, "c.ogg", 100, T + 1000, 12);
		Device.recording(dir, "a.wav", 244, T + 2000, 3);
		Device.recording(dir, "d.m4a", 300, T + 3000, 7);
		Device.recording(dir, "._e.wav", 10, T + 4000, 1);
		new File(dir, "notes.txt").createNewFile();
		// Each duration probe takes 300 ms, so the re-sort below happens before every duration is
		// known.
		openMillis = 300;
		open();
		assertEquals("dacb", names()); // newest first, unknown types and "._" files left out
		assertTrue(shadowOf(a).clickMenuItem(R.id.menuSortNameAsc)); // sorted while the durations are being measured
		// Under name order row 1 is b.mp3. Seeing its 01:05 means the durations found their rows
		// after the re-sort.
		Device.waitFor(() -> !row(1, R.id.lDuration).equals("00:00"));
		openMillis = 0;
		// The size column shows the raw byte count (244), and the type is the file extension.
		assertEquals("a.wav 00:03 244 wav", row(0, R.id.lFilename) + " " + row(0, R.id.lDuration) + " " + row(0, R.id.lSize) + " " + row(0, R.id.lType));
		assertEquals("01:05 00:12 00:07", row(1, R.id.lDuration) + " " + row(2, R.id.lDuration) + " " + row(3, R.id.lDuration));

		int[] items = {R.id.menuSortCreatedAsc, R.id.menuSortNameAsc, R.id.menuSortNameDesc, R.id.menuSortSizeAsc, R.id.menuSortSizeDesc, R.id.menuSortCreatedDesc};
		// Sizes c 100, a 244, d 300, b 400 give cadb ascending and bdac descending. Times b T, c
		// T+1000, a T+2000, d T+3000 give bcad ascending.
		String[] orders = {"bcad", "abcd", "dcba", "cadb", "bdac", "dacb"};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(a).clickMenuItem(items[i]));
			assertEquals(orders[i], names());
			open(); // a later start keeps the order, and the menu shows it
			assertEquals(orders[i], names());
			// The checked item is looked up in the toolbar's menu, found by the appcompat action
			// bar id.
			assertTrue(((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(items[i]).isChecked());
		}
	}

	@Test public void emptyOrUnlistableFolderShowsTheEmptyStateAndTheMenuOpensTheWifiServer() throws IOException {
		listIntent = shadowOf(PlaybackActivity.pendingIntentForUploadingNotification()).getSavedIntent(); // as the upload notification opens it
		open();
		assertTrue(shadowOf(a).clickMenuItem(R.id.menuWifiServer));
		assertEquals(WifiServerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// No files were written, so the list hides and the getting-started text shows.
		assertEquals(View.GONE, lv.getVisibility());
		TextView empty = a.findViewById(R.id.lNoRecordings);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(a.getString(R.string.pb_cant_access_recording_getting_started), empty.getText().toString());

		// A plain file at the folder path, which is not a directory, gives the dir-not-found
		// message with that path.
		File notADir = new File(dir.getParentFile(), "plainfile");
		notADir.createNewFile();
		Preferences.setString(a.getString(R.string.pref_recordingDir_key), notADir.getAbsolutePath());
		open();
		empty = a.findViewById(R.id.lNoRecordings);
		assertEquals(a.getString(R.string.pb_cant_access_recording_folder_X_dir_not_found, notADir.getAbsolutePath()), empty.getText().toString());
	}

	@Test public void warningPanelsShowAndCloseByTheirRules() throws IOException {
		Device.recording(dir, "a.wav", 200, T, 3);
		Preferences.setInt(Prefkey.trs, 15);
		// This is exactly three hours in milliseconds, enough for the rate panel. The last step
		// checks one millisecond less.
		Preferences.setLong(Prefkey.trc, 10_800_000L);
		open(); // the phone-output warning wins over the rate panel
		View phone = a.findViewById(R.id.panelWarningPhoneOutput), rate = a.findViewById(R.id.panelWarningRateApp);
		assertEquals(View.VISIBLE, phone.getVisibility());
		assertEquals(View.GONE, rate.getVisibility());
		phone.findViewById(R.id.bClose).performClick(); // fades out
		Device.waitFor(() -> phone.getVisibility() == View.GONE);

		// With the phone-output warning turned off, the rate panel can show on the next open.
		Preferences.setBoolean(Prefkey.peringatkanSuaraOutputJelek, false);
		open();
		View rate2 = a.findViewById(R.id.panelWarningRateApp);
		assertEquals(View.VISIBLE, rate2.getVisibility());
		a.findViewById(R.id.bRate).performClick();
		// The rate button opens the store page for this package through a market: URI.
		assertEquals(Uri.parse("market://details?id=" + a.getPackageName()), shadowOf(a).getNextStartedActivity().getData());
		rate2.findViewById(R.id.bClose).performClick();
		Device.waitFor(() -> rate2.getVisibility() == View.GONE);

		Preferences.setLong(Prefkey.trc, 10_799_999L); // under three hours recorded: no rate panel
		open();
		assertEquals(View.GONE, a.findViewById(R.id.panelWarningRateApp).getVisibility());
	}

	@Test public void tapPlaysSeeksAndStops() throws IOException {
		Device.recording(dir, "a.wav", 200, T + 1000, 3);
		Device.recording(dir, "b.wav", 400, T, 60);
		open();
		SeekBar seekbar = a.findViewById(R.id.seekbar);
		TextView position = a.findViewById(R.id.lPosition);

		lv.performItemClick(null, 1, 1); // b, 60 s
		assertTrue(player().isReallyPlaying());
		assertTrue(seekbar.isEnabled());
		// A 60 s file gives 600 steps. 450 steps lands at 45 000 ms below, so one step is 100 ms.
		assertEquals(600, seekbar.getMax());
		Device.run(1500);
		assertTrue(seekbar.getProgress() > 0); // the bar follows

		SeekBar.OnSeekBarChangeListener l = shadowOf(seekbar).getOnSeekBarChangeListener();
		// The start/stop tracking pair around setProgress stands in for a user's drag.
		l.onStartTrackingTouch(seekbar);
		seekbar.setProgress(450);
		l.onStopTrackingTouch(seekbar);
		Device.run(300);
		// Position is at least 45 s after the seek to step 450 and 300 ms of play.
		assertTrue(player().getCurrentPositionRaw() >= 45_000);
		assertTrue(position.getText().toString().startsWith("00:4"));

		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player().isReallyPlaying()); // a call pauses playback
		assertFalse(seekbar.isEnabled());

		ShadowMediaPlayer first = player();
		lv.performItemClick(null, 1, 1); // plays again, on a new player; the old one is released; a second tap stops it
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		assertTrue(player().isReallyPlaying());
		lv.performItemClick(null, 1, 1);
		assertFalse(player().isReallyPlaying());
		lv.performItemClick(null, 1, 1);
		// The button of the playing row, b at position 1, stops it just as a second tap does.
		lv.getChildAt(1).findViewById(R.id.bPlay).performClick(); // so does the playing one's button
		assertFalse(player().isReallyPlaying());
		assertFalse(seekbar.isEnabled());
		assertEquals("00:00", position.getText().toString());

		lv.performItemClick(null, 0, 0); // a, 3 s, plays to its end and resets
		ShadowMediaPlayer p = player();
		// Waits for the 3 s file to reach its end. The seekbar turns off when playback finishes.
		Device.waitFor(() -> !seekbar.isEnabled());
		// Reaching the end returns the player to IDLE rather than releasing it, until the screen
		// is left.
		assertEquals(ShadowMediaPlayer.State.IDLE, p.getState());
		controller.pause().stop().destroy(); // leaving releases the player and ends the position loop
		assertEquals(ShadowMediaPlayer.State.END, p.getState());
		// No position update is still queued as message 0 after destroy.
		assertFalse(((Handler) field(a, "updatePosition")).hasMessages(0));
	}

	@Test public void earpieceOutputTakesTheProximityLock() throws IOException {
		Device.recording(dir, "a.wav", 200, T, 30);
		// Marks level 32 as supported in the shadow PowerManager before the screen opens. The
		// earpiece play below then leaves a held wake lock to inspect.
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsWakeLockLevelSupported(32, true);
		open();
		lv.performItemClick(null, 0, 0);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menuAudioOutputEarpiece)); // stops the one playing
		assertFalse(player().isReallyPlaying());
		assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream());
		lv.performItemClick(null, 0, 0);
		assertEquals(AudioManager.STREAM_VOICE_CALL, player().getTheAudioStreamType());
		// The newest wake lock made in the app. It is read right after the earpiece play, so it is
		// that play's lock.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause().stop().destroy(); // leaving the screen ends playback and the lock
		assertFalse(lock.isHeld());
		assertFalse(player().isReallyPlaying());

		// A new activity reads the stored output choice, so the voice-call stream is still in
		// effect.
		open();
		assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream()); // the choice is kept
		assertTrue(shadowOf(a).clickMenuItem(R.id.menuAudioOutputSpeaker));
		assertEquals(AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
		lv.performItemClick(null, 0, 0);
		assertEquals(AudioManager.STREAM_MUSIC, player().getTheAudioStreamType());
	}

	@Test public void renameAndDeleteActOnTheChosenFile() throws IOException {
		// a is newer, so it lists at row 0 and b at row 1.
		File f = Device.recording(dir, "a.wav", 200, T + 1000, 3), g = Device.recording(dir, "b.wav", 300, T, 4);
		open();
		assertTrue(longPress(a, 0).getMenu().performIdentifierAction(R.id.menuRename, 0));
		// The rename dialog offers the name without its extension, and the answer keeps .wav.
		assertEquals("a", Device.dialog().getInputEditText().getText().toString());
		answer("interview");
		assertFalse(f.exists());
		assertTrue(new File(dir, "interview.wav").exists());
		assertEquals("interview.wav", row(0, R.id.lFilename));
		// A completed rename also ends the action mode.
		assertNull(field(a, "actionMode"));

		ActionMode mode = longPress(a, 1);
		assertTrue(mode.getMenu().performIdentifierAction(R.id.menuRename, 0));
		answer("interview"); // another file's name: refused, both stay
		// interview.wav still has 200 bytes, so b's 300 bytes did not overwrite it.
		assertTrue(g.exists() && new File(dir, "interview.wav").length() == 200);
		assertEquals("ib", names());
		// The action mode stays open after a refused rename, so the same menu is used to delete.
		assertTrue(mode.getMenu().performIdentifierAction(R.id.menuDelete, 0));
		Device.dialog().getActionButton(DialogAction.NEGATIVE).performClick(); // not confirmed: kept
		assertTrue(g.exists());
		assertTrue(mode.getMenu().performIdentifierAction(R.id.menuDelete, 0));
		Device.dialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertFalse(g.exists());
		assertEquals("i", names());
	}

	@Test public void shareCarriesTheFileAndTheStoredSubjectAndTo() throws Exception {
		File f = Device.recording(dir, "a.wav", 200, T, 3);
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("audio/*");
		open();
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, filter);

		for (int round = 0; round < 2; round++) { // without, then with stored defaults
			assertTrue(longPress(a, 0).getMenu().performIdentifierAction(R.id.menuShare, 0));
			// Sharing starts ShareActivityWithDefaults for a result. That activity is then built
			// by hand from the request's intent.
			ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
			ShareActivityWithDefaults share = Robolectric.buildActivity(ShareActivityWithDefaults.class, req.intent).setup().get();
			if (round == 1) {
				assertTrue(shadowOf(share).clickMenuItem(R.id.menuSubject));
				answer("My recording");
				assertTrue(shadowOf(share).clickMenuItem(R.id.menuTo));
				answer("me@example.org");
			}
			// The target list is the first child of the share screen's content view.
			ListView targets = (ListView) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(1, targets.getAdapter().getCount());
			targets.performItemClick(null, 0, 0);
			assertTrue(share.isFinishing());
			// The share screen's result is handed back to the list screen by hand, and the list
			// screen then starts the chosen app.
			shadowOf(a).receiveResult(req.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());

			Intent sent = shadowOf(a).getNextStartedActivity();
			assertEquals(mail, sent.getComponent());
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals(Uri.fromFile(f), sent.getParcelableExtra(Intent.EXTRA_STREAM));
			assertEquals(round == 0 ? null : "My recording", sent.getStringExtra(Intent.EXTRA_SUBJECT));
			// Arrays.toString gives "null" for a missing extra, so round 0 checks that no
			// recipient was sent.
			assertEquals(round == 0 ? "null" : "[me@example.org]", Arrays.toString(sent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		}
	}

	@Test public void uploadMenuFollowsTheSelectionAndQueues() throws IOException {
		File f = Device.recording(dir, "a.wav", 200, T + 1000, 3), g = Device.recording(dir, "b.wav", 300, T, 4);
		open();
		ActionMode mode = longPress(a, 0);
		assertTrue(mode.getMenu().findItem(R.id.menuUpload).isVisible());
		assertFalse(mode.getMenu().findItem(R.id.menuUploadCancel).isVisible());
		assertTrue(mode.getMenu().performIdentifierAction(R.id.menuUpload, 0)); // not linked: the Dropbox settings open
		assertEquals(SettingsV11Activity.DropboxFragment.class.getName(), shadowOf(a).getNextStartedActivity().getStringExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT));

		Preferences.setString(Prefkey.dropbox_access_token_secret, "secret");
		// A stored token secret plus the enabled switch count as linked here, so the next upload
		// queues instead of opening settings.
		Preferences.setBoolean(a.getString(R.string.pref_dropbox_enabled_key), true);
		lv.performItemClick(null, 1, 1); // with a selection, a tap selects instead of playing
		assertFalse(a.findViewById(R.id.seekbar).isEnabled());
		assertTrue(mode.getMenu().performIdentifierAction(R.id.menuUpload, 0));
		// Queuing ends the action mode and starts UploadService.
		assertNull(field(a, "actionMode"));
		assertEquals(UploadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Both rows were selected, so both files are queued. Each is found by the identifier
		// UploadService derives from the file and the folder.
		for (File x : new File[] {f, g}) assertEquals(UploadEntry.Status.queued, InternalDb.get().getUploadEntryByFileId(UploadService.findIdentifier(x, dir)._id).status);

		mode = longPress(a, 0);
		// With a queued file selected, the menu shows cancel in place of upload.
		assertFalse(mode.getMenu().findItem(R.id.menuUpload).isVisible());
		assertTrue(mode.getMenu().findItem(R.id.menuUploadCancel).isVisible());
		assertTrue(mode.getMenu().performIdentifierAction(R.id.menuUploadCancel, 0));
		assertNull(InternalDb.get().getUploadEntryByFileId(UploadService.findIdentifier(f, dir)._id));
		assertEquals(UploadEntry.Status.queued, InternalDb.get().getUploadEntryByFileId(UploadService.findIdentifier(g, dir)._id).status); // only the chosen one
		lv.performItemClick(null, 0, 0); // the last one unselected: the action mode ends
		assertNull(field(a, "actionMode"));
	}
}
