/*
 * Robolectric tests of the upload flow, from linking an account to the file arriving. Each test
 * calls link(), which stores the settings controller in `settings` and returns DropboxFragment. It
 * then queues recordings from the playback list, by auto-upload after stopping, or with
 * UploadService.triggerUpload, and advances the looper with Device.run and Device.waitFor. Each
 * entry's state is read from InternalDb through status(), and uploaded bytes are compared with
 * files under the temporary account folder. network() only changes the shadow ConnectivityManager,
 * so tests that want the app to react also send a CONNECTIVITY_ACTION broadcast. The upload thread
 * and the database are static and would carry over between tests, so tearDown drains them.
 */
package yuku.perekammp3;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.br.ConnectivityChangeReceiver;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.UploadService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.Device.click;

/** The Dropbox upload job: link in DropboxFragment, queue in InternalDb, UploadService into the stand-in account folder. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * TemporaryFolder makes a fresh folder before each test and deletes it afterwards, so every
	 * test starts with an empty account folder.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	File account;
	/**
	 * Set by link(); autoUploadAfterStop reads the action bar switch from this controller, so
	 * link() has to run first.
	 */
	ActivityController<SettingsV11Activity> settings;

	@Before public void setUp() throws IOException {
		Device.boot();
		app = RuntimeEnvironment.getApplication();
		account = tmp.newFolder("account");
		// The property names the folder that assertUploaded reads uploads back from; tearDown
		// clears it so it does not outlive the test.
		System.setProperty("dropbox.standin.dir", account.getPath());
		// Every test starts on a connected Wi-Fi network, which meets the Wi-Fi-only rule the
		// tests begin with; tests that need the upload to wait switch to network(-1).
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After public void tearDown() {
		Device.waitFor(() -> !UploadService.isRunning()); // the upload thread and the database are static: leave them idle and empty
		InternalDb.get().deleteStartedOrQueuedUploadEntriesForProvider("dropbox");
		System.clearProperty("dropbox.standin.dir");
	}

	/** Link, choose a folder, queue from the list, upload: the same bytes land in the account folder and the entry is done. */
	@Test public void linkAndUploadFromList() throws IOException {
		// All the preference clicks below go through this DropboxFragment.
		PreferenceFragment f = link();
		click(f, R.string.pref_dropbox_upload_folder_key);
		// The folder preference opens an edit-text dialog, which is the latest dialog shown;
		// android.R.id.edit is its text field.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText("Voice memos");
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the positive click reach the preference before any upload reads the folder.
		Device.run(200);

		// A 150,000-byte file is written straight into the recording folder; the list item at
		// position 0 below is expected to be this file.
		File rec = recording("talk.wav", 150_000);
		PlaybackActivity p = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
		Device.run(300);
		// The long press opens the item's context menu, and performIdentifierAction picks Upload
		// as a tap would.
		PlaybackTest.longPress(p, 0).getMenu().performIdentifierAction(R.id.menuUpload, 0);
		// status() gives null until an identifier and an entry exist, so the poll also covers the
		// time before the file is queued.
		Device.waitFor(() -> status(rec) == UploadEntry.Status.finished);

		// The path is relative to the account folder, and the folder typed into the dialog becomes
		// its first component.
		assertUploaded(rec, "Voice memos/talk.wav");
		// The entry turns finished before the service stops, so settle() is needed before the wake
		// lock, the self-stop and the receiver are checked.
		settle();
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(wl);
		assertFalse(wl.isHeld());
		assertTrue(shadowOf(Device.service(UploadService.class)).isStoppedBySelf());
		// With nothing left pending, the connectivity receiver is switched off again.
		assertFalse(receiverEnabled());
	}

	/** A recording stopped on the main screen is queued by auto-upload and sent while the switch is on; with auto-upload off nothing is queued. */
	@Test public void autoUploadAfterStop() throws IOException {
		PreferenceFragment f = link();
		Preferences.setString(app.getString(R.string.pref_filetype_key), "2"); // wav
		Preferences.setBoolean(app.getString(R.string.pref_rename_popup_key), false);
		CompoundButton onOff = settings.get().getSupportActionBar().getCustomView().findViewById(R.id.switch_dropbox);
		onOff.performClick(); // Dropbox off: queued, not sent
		File rec = record();
		// Once the service has run and stopped, the entry is still queued because the switch is
		// off.
		settle();
		assertEquals(UploadEntry.Status.queued, status(rec));
		onOff.performClick(); // on again: the queue goes up
		Device.waitFor(() -> status(rec) == UploadEntry.Status.finished);
		// No upload folder is set in this test, so the file goes under Recordings/.
		assertUploaded(rec, "Recordings/" + rec.getName());

		click(f, R.string.pref_dropbox_auto_upload_new_recordings_key); // off
		File off = record();
		Device.run(300);
		// With auto-upload off, no FileIdentifier is created at all, so the result is null rather
		// than a queued entry.
		assertNull(UploadService.findIdentifier(off, U.getRecordingDir()));
	}

	/** Records one second on the main screen and stops there; returns the new file. */
	File record() {
		RekamActivity r = Robolectric.buildActivity(RekamActivity.class).setup().get();
		Device.run(300);
		// This snapshot of the folder is taken before recording starts; File.equals compares
		// paths, so contains() finds files that were already there.
		List<File> before = Arrays.asList(U.getRecordingDir().listFiles());
		r.findViewById(R.id.bRecord).performClick();
		// 1200 ms of looper time covers the one second of recording.
		Device.run(1200);
		r.findViewById(R.id.bStop).performClick();
		// The first file missing from the snapshot is the new recording; if stopping left no new
		// file, the test fails with an AssertionError.
		for (File f : U.getRecordingDir().listFiles()) if (!before.contains(f)) return f;
		throw new AssertionError("nothing recorded");
	}

	/** Without a usable network the upload waits (delay alarm, receiver enabled); a metered network waits under the Wi-Fi rule; it completes when allowed. */
	@Test public void waitsForNetwork() throws IOException {
		PreferenceFragment f = link();
		// A null active network means the upload has no connection to use.
		network(-1);
		File rec = recording("later.wav", 70_000);
		UploadService.triggerUpload(rec);
		settle();
		assertEquals(UploadEntry.Status.queued, status(rec));
		// While the upload waits, the receiver is enabled so that a connectivity change can wake
		// it.
		assertTrue(receiverEnabled());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// The first failed attempt raises the retry counter from its default of 0 to 1.
		assertEquals(1, Preferences.getInt(Prefkey.upload_retry_delay_counter, 0));

		network(ConnectivityManager.TYPE_MOBILE); // metered, the rule is Wi-Fi only
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		alarms.fireAlarm(alarm); // BootCompletedOrUpgradeOrDelayAlarmReceiver restarts the pending upload
		settle();
		assertEquals(2, Preferences.getInt(Prefkey.upload_retry_delay_counter, 0)); // it ran and set the alarm again
		assertEquals(UploadEntry.Status.queued, status(rec));
		// Under the Wi-Fi-only rule the mobile network is refused, so nothing reaches the account.
		assertFalse(new File(account, "Recordings/later.wav").exists());

		click(f, R.string.pref_uploadNetwork_key);
		// The second list item is the any-network choice, as the next assertion confirms.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // any network
		Device.run(100);
		assertEquals(app.getString(R.string.pref_uploadNetwork_value_anyNetwork), Preferences.getString(app.getString(R.string.pref_uploadNetwork_key)));
		// Mobile is still the active network, and the new rule now allows it, so this broadcast
		// starts the upload.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Device.waitFor(() -> status(rec) == UploadEntry.Status.finished);
		assertUploaded(rec, "Recordings/later.wav");
		settle();
		assertFalse(receiverEnabled());
		// After the upload succeeds, the retry alarm is cancelled as well as the receiver being
		// disabled.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	/** Discard all in the settings removes the pending entries (cancel in the list: PlaybackTest); after unlinking nothing is uploaded. */
	@Test public void discardAndUnlink() throws IOException {
		PreferenceFragment f = link();
		network(-1);
		// c stays out of the queue until after the discard, so it can show that unlinking stops
		// uploads.
		File a = recording("a.wav", 40_000), b = recording("b.wav", 40_000), c = recording("c.wav", 40_000);
		UploadService.triggerUpload(a);
		UploadService.triggerUpload(b);
		settle();
		assertEquals(UploadEntry.Status.queued, status(a));
		assertEquals(UploadEntry.Status.queued, status(b));
		// With no network the summary counts 2 items and uses the paused wording.
		assertEquals(app.getString(R.string.remaining_to_back_up_n_items_paused, 2), f.findPreference(app.getString(R.string.pref_dropbox_status_key)).getSummary()); // the pending list

		click(f, R.string.pref_dropbox_status_key);
		MaterialDialog d = Device.dialog();
		assertEquals(app.getString(R.string.show_btn_discard_all_pending_uploads), d.getActionButton(DialogAction.POSITIVE).getText().toString());
		// The status dialog's positive button is discard all, as checked on the line above.
		d.getActionButton(DialogAction.POSITIVE).performClick();
		Device.run(100);
		// The entries are removed, not cancelled, so status() finds no entry and gives null.
		assertNull(status(a));
		assertNull(status(b));
		assertEquals(app.getString(R.string.remaining_to_back_up_none), f.findPreference(app.getString(R.string.pref_dropbox_status_key)).getSummary());

		// c is queued while the device is still offline, so it stays pending until after the
		// unlink.
		UploadService.triggerUpload(c);
		Device.run(300);
		click(f, R.string.pref_dropbox_account_key);
		// On a linked account, the account preference asks for confirmation, and the positive
		// button unlinks.
		Device.dialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertNull(Preferences.getString(Prefkey.dropbox_access_token_secret));
		// Unlinking clears the token and also turns the upload switch off.
		assertFalse(Preferences.getBoolean(R.string.pref_dropboxUploadEnabled_key, R.bool.pref_dropboxUploadEnabled_default));
		network(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		// Even with Wi-Fi back and a broadcast sent, c stays queued and nothing is written once
		// unlinked.
		assertEquals(UploadEntry.Status.queued, status(c));
		assertFalse(new File(account, "Recordings/c.wav").exists());
	}

	/** Links the stand-in account through DropboxFragment's account preference and the session's round trip. */
	PreferenceFragment link() {
		Intent i = new Intent(app, SettingsV11Activity.class);
		i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		// These two extras open the PreferenceActivity straight on DropboxFragment, with no header
		// list.
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsV11Activity.DropboxFragment.class.getName());
		settings = Robolectric.buildActivity(SettingsV11Activity.class, i).setup();
		Device.run(100);
		// With no headers, the only fragment is DropboxFragment.
		PreferenceFragment f = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
		// On an unlinked account this click starts sign-in; the pause and resume below complete
		// it.
		click(f, R.string.pref_dropbox_account_key);
		settings.pause().resume(); // back from the sign-in screen
		// The token appears only after the session finishes on resume, so this polls for it.
		Device.waitFor(() -> Preferences.getString(Prefkey.dropbox_access_token_secret) != null);
		Device.run(200);
		// A successful link turns the upload switch on.
		assertTrue(Preferences.getBoolean(R.string.pref_dropboxUploadEnabled_key, R.bool.pref_dropboxUploadEnabled_default));
		return f;
	}

	static File recording(String name, int bytes) throws IOException {
		// The modification time is the current time; the other arguments go to Device.recording
		// unchanged.
		return Device.recording(U.getRecordingDir(), name, bytes, System.currentTimeMillis(), 3);
	}

	void assertUploaded(File rec, String path) throws IOException {
		// The file must arrive byte for byte, not just with the same size.
		assertArrayEquals(Files.readAllBytes(rec.toPath()), Files.readAllBytes(new File(account, path).toPath()));
	}

	/**
	 * Before the start is delivered, isRunning() is already false, so waiting alone could return
	 * at once; the run comes first for that reason.
	 */
	static void settle() {
		Device.run(300); // delivers the start to UploadService
		Device.waitFor(() -> !UploadService.isRunning());
	}

	static UploadEntry.Status status(File file) {
		FileIdentifier fi = UploadService.findIdentifier(file, U.getRecordingDir());
		// Returns null when no identifier exists, and also when an identifier exists but its entry
		// has been removed, as after a discard.
		UploadEntry ue = fi == null ? null : InternalDb.get().getUploadEntryByFileId(fi._id);
		return ue == null ? null : ue.status;
	}

	boolean receiverEnabled() {
		// Only an explicit ENABLED counts; the DEFAULT state gives false.
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ConnectivityChangeReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network; otherwise the active network is a connected,
		// available one of that ConnectivityManager type with subtype 0.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
