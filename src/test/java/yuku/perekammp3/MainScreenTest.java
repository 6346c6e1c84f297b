/*
 * Drives the main screen the way a user would and checks what reaches RecordService. Each test
 * boots a fresh Device and takes the same service instance the screen binds to, so assertions on s
 * see the screen's effects. open builds RekamActivity and answers the startup dialogs. click, pick
 * and press tap views and dialogs, then run the looper. record waits for state 3, and stop asserts
 * state 1, the idle state every refusal also expects.
 */
package yuku.perekammp3;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.deskclock.TimerSetupView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.Device.*;

/** The main screen's quick settings, its checks before recording and the dialogs at its start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	ActivityController<RekamActivity> c;
	RekamActivity a;
	/**
	 * The instance Device.service hands to bindService callers, the same one the activity talks
	 * to.
	 */
	RecordService s;

	@Before public void setUp() {
		Device.boot();
		s = Device.service(RecordService.class);
	}

	@After public void tearDown() {
		// A test that fails between record() and stop() leaves the service recording; this stops
		// it.
		if (s.getRecordingState() != 1) s.stopRecording();
	}

	@Test public void quickSettingsGoIntoTheNextRecording() {
		open(true); // the user states that MP3 may be enabled: it becomes the file type
		assertEquals("mp3", text(a, R.id.bFiletype));
		click(a, R.id.bFiletype);
		// firstLines keeps each item's first line, so only the format names and their order are
		// compared.
		assertEquals("[MP3, WAV, FLAC, OGG, M4A]", firstLines(dialog().getItems()).toString());
		pick("OGG");
		click(a, R.id.bQuality);
		pick("Quality 3");
		gain("+6.0 dB", DialogAction.POSITIVE); // stored
		timer(3720);
		// 3720 s is 1 h 2 min, shown as 1:02:00.
		assertEquals("ogg q 3 +6.0 dB 1:02:00", text(a, R.id.bFiletype) + " " + text(a, R.id.bQuality) + " " + text(a, R.id.bGain) + " " + text(a, R.id.bStopTimer));
		record();
		assertTrue(s.getFileType() == FileType.ogg && s.getVorbisQuality() == 3 && s.getStopTimerSeconds() == 3720);
		// The label and preference are in dB, but the service holds a multiplier, compared within
		// 1e-6.
		assertEquals(U.dbToMult(6), s.getGain(), 1e-6);
		// While recording, the file type button shows this message instead of the list.
		click(a, R.id.bFiletype); // not while recording
		assertEquals(a.getString(R.string.filetype_quality_cannot_be_changed_while_recording_is_ongoing), dialog().getContentView().getText().toString());
		stop();

		// Each row holds the file type item, the quality item and the expected extension; the
		// quality text is also the service's bitrate with " kbps".
		String[][] choices = {{"MP3", "64 kbps", "mp3"}, {"M4A", "96 kbps", "m4a"}};
		for (String[] ch : choices) {
			click(a, R.id.bFiletype);
			pick(ch[0]);
			click(a, R.id.bQuality);
			pick(ch[1]);
			assertEquals(ch[2] + " " + ch[1], text(a, R.id.bFiletype) + " " + text(a, R.id.bQuality));
			record();
			assertEquals(FileType.valueOf(ch[2]), s.getFileType());
			assertEquals(ch[1], s.getBitrate() + " kbps");
			assertTrue(s.getRecordStatus().filename.endsWith("." + ch[2]));
			stop();
		}
	}

	@Test public void gainChangesTheRecordingAtOnceAndCancelRestores() {
		open(false);
		// Cancel while idle stores nothing, so the preference keeps its 0 default.
		gain("+2.0 dB", DialogAction.NEGATIVE); // idle Cancel: nothing stored
		assertEquals(0f, Preferences.getFloat(a.getString(R.string.pref_gain_key), 0f), 0);
		record();
		// With no answer the dialog stays open, so the later press acts on this same dialog.
		gain("+4.0 dB", null); // while recording: the running gain follows the slider
		assertEquals(U.dbToMult(4), s.getGain(), 1e-6);
		Device.run(400);
		assertEquals("+4.0 dB", text(a, R.id.bGain));
		// Cancel while recording gives back the gain from before the dialog: multiplier 1, shown
		// as 0.0 dB.
		press(dialog(), DialogAction.NEGATIVE);
		assertEquals(1f, s.getGain(), 1e-6);
		assertEquals("0.0 dB", text(a, R.id.bGain));
		// Negative gains are labelled with an en dash (U+2013); since the text doesn't start with
		// "+", gain() moves the slider with the left arrow.
		gain("\u20132.0 dB", DialogAction.POSITIVE);
		assertEquals(U.dbToMult(-2), s.getGain(), 1e-6);
		// OK while recording changes only the running gain; the stored preference stays 0.
		assertEquals(0f, Preferences.getFloat(a.getString(R.string.pref_gain_key), 0f), 0);
		stop();
	}

	@Test public void stopTimerSetChangedAndCleared() {
		open(false);
		record();
		// Three seconds past the current duration, so the timer fires well inside waitFor's 20 s
		// limit.
		int end = (int) s.fillDisplay(null).durationInSeconds + 3;
		timer(end); // set while recording: the recording ends then
		assertEquals(end, s.getStopTimerSeconds());
		Device.waitFor(() -> s.getRecordingState() == 1);
		// The recording ends exactly at the timer's second.
		assertEquals(end, s.fillDisplay(null).durationInSeconds);
		assertEquals(U.formatDuration(end), text(a, R.id.bStopTimer)); // kept for the next recording
		click(a, R.id.bStopTimer);
		press(dialog(), DialogAction.NEGATIVE);
		assertEquals(a.getString(R.string.stop_timer_is_none), text(a, R.id.bStopTimer));
		record();
		assertEquals(0, s.getStopTimerSeconds());
		stop();
	}

	@Test public void refusalsBeforeRecordingAndTheFreeSpaceLabel() throws Exception {
		open(false);
		// A regular file as the storage directory, which cannot be written into as a folder.
		File notDir = File.createTempFile("rec", ".txt");
		Preferences.setString(a.getString(R.string.pref_storageDir_key), notDir.getPath());
		assertRefused(a.getString(R.string.can_not_write_to_recording_dir, notDir.getPath()));
		Preferences.remove(a.getString(R.string.pref_storageDir_key));
		notDir.delete();

		String unit = a.getString(R.string.pref_freeSpaceUnit_key);
		Preferences.setString(unit, "duration"); // 1 GiB less 51 MiB at m4a's 16000 bytes/s
		Device.run(400);
		assertEquals("Left: 17 hours", text(a, R.id.lDiskSpace));
		Preferences.setString(unit, "bytes");
		// 10240 free blocks of 4096 bytes (4 GiB / 1 << 20 blocks) is 40 MiB.
		ShadowStatFs.registerStats(U.getRecordingDir(), 1 << 20, 10240, 10240); // 40 MiB free
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // FreeSpace keeps its figure 5 s
		Device.run(400);
		assertEquals("Left: 40 MB", text(a, R.id.lDiskSpace));
		// 40 MB is below the default minimum of 50, and the message carries both figures.
		assertRefused(a.getString(R.string.available_space_too_low_full, 40, 50));
		// A minimum of 30 lets the same 40 MB pass.
		Preferences.setString(a.getString(R.string.pref_minSpace_key), "30"); // the settings' minimum
		record();
		stop();

		TelephonyManager tm = a.getSystemService(TelephonyManager.class);
		// An off-hook call blocks recording until the preference below allows it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertRefused(a.getString(R.string.rec_recording_disabled_because_phone_is_being_used));
		Preferences.setBoolean(a.getString(R.string.pref_recordDuringPhoneCalls_key), true);
		record();
		stop();
	}

	@Test public void trialDialogAndMp3QuestionAtStart() {
		open(null);
		// Both startup dialogs can show at once; shown finds each by its title or the start of its
		// content.
		MaterialDialog trial = shown(a.getString(R.string.free_trial_title));
		MaterialDialog ask = shown("You can enable MP3");
		assertNotNull(trial);
		click(a, R.id.bFiletype); // MP3 waits for the user's statement
		// MP3 stays out of the list until the user answers the question.
		assertEquals("[WAV, FLAC, OGG, M4A]", firstLines(dialog().getItems()).toString());
		dialog().dismiss();
		// Cancelling is not an answer, so the question comes back after the device runs.
		ask.cancel(); // not answered: asked again
		Device.run(200);
		ask = shown("You can enable MP3");
		assertNotNull(ask);
		press(ask, DialogAction.NEGATIVE);
		assertNull(shown("You can enable MP3"));
		// The negative answer is stored: MP3 cannot be chosen.
		assertFalse(AppConfig.get().canChooseMp3());
		press(trial, DialogAction.POSITIVE);
		Intent store = shadowOf(getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=" + S.PACKAGENAME_full + "&"));

		// The activity is destroyed before reopening, so the next open is a fresh launch.
		c.pause().stop().destroy();
		open(null); // again within 10 minutes: neither
		assertNull(shown(a.getString(R.string.free_trial_title)));
		assertNull(shown("You can enable MP3"));
		c.pause().stop().destroy();
		// The last showing is set 11 minutes back, past the 10 minute window, so the trial dialog
		// returns.
		Preferences.setLong(Prefkey.freeTrialWarningLastShown, System.currentTimeMillis() - 11 * 60 * 1000);
		open(null);
		assertNotNull(shown(a.getString(R.string.free_trial_title)));
	}

	/** The preference starts a recording as the screen opens (the PAUSE, RESUME and STOP queued with the intent: RemoteControlTest's notification buttons). */
	@Test public void startWhenOpenedBeginsRecording() {
		Preferences.setBoolean(getApplication().getString(R.string.pref_startWhenAppOpened_key), true);
		open(false);
		// State 3 right after opening, without a tap on record.
		assertEquals(3, s.getRecordingState());
	}

	@Test public void listAndSettingsButtons() {
		open(false);
		click(a, R.id.bPlayback);
		// Playback opens as a plain activity; settings is started for a result, which the test
		// delivers below.
		assertEquals("yuku.perekammp3.ac.PlaybackActivity", shadowOf(getApplication()).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.bSettings);
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("yuku.perekammp3.ac.SettingsV11Activity", settings.intent.getComponent().getClassName());
		// in settings the user changes the AAC bitrate, then comes back
		Preferences.setString(a.getString(R.string.pref_bitrate_aac_key), "64");
		// Delivering the settings result makes the screen reread the bitrate, so the label becomes
		// 64 kbps.
		shadowOf(a).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
		Device.run(300);
		assertEquals("m4a 64 kbps", text(a, R.id.bFiletype) + " " + text(a, R.id.bQuality));
	}

	/** Opens the main screen; answers the start's MP3 question (yes, no, or leaves it with null) and continues the trial. */
	void open(Boolean mp3) {
		c = Robolectric.buildActivity(RekamActivity.class).setup();
		a = c.get();
		// Gives the service time to connect and the startup dialogs time to appear.
		Device.run(300);
		// With null both dialogs stay open for the test to inspect.
		if (mp3 == null) return;
		press(shown("You can enable MP3"), mp3 ? DialogAction.POSITIVE : DialogAction.NEGATIVE);
		press(shown(a.getString(R.string.free_trial_title)), DialogAction.NEGATIVE);
		assertEquals(mp3, AppConfig.get().canChooseMp3());
	}

	void record() {
		click(a, R.id.bRecord);
		// waitFor fails after 20 s if the service never reaches state 3.
		Device.waitFor(() -> s.getRecordingState() == 3);
		Device.run(300);
	}

	void stop() {
		click(a, R.id.bStop);
		assertEquals(1, s.getRecordingState());
	}

	void assertRefused(String message) {
		// Counting dialogs first lets the check below prove that exactly one new dialog appeared.
		int n = ShadowDialog.getShownDialogs().size();
		click(a, R.id.bRecord);
		assertEquals(1, s.getRecordingState());
		assertEquals(n + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(message, dialog().getContentView().getText().toString());
		press(dialog(), DialogAction.POSITIVE);
	}

	/** Opens the gain dialog, moves its slider by arrow keys until the dialog shows the gain, then presses the button if one is given. */
	void gain(String shown, DialogAction answer) {
		click(a, R.id.bGain);
		SeekBar bar = dialog().getCustomView().findViewById(R.id.gainSeekbar);
		TextView label = dialog().getCustomView().findViewById(R.id.gainText);
		int code = shown.startsWith("+") ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		// At most 80 key presses, stopping as soon as the label matches; the assertion after the
		// loop catches a value never reached.
		for (int i = 0; i < 80 && !label.getText().toString().equals(shown); i++) bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		assertEquals(shown, label.getText().toString());
		if (answer != null) press(dialog(), answer);
	}

	void timer(int seconds) {
		click(a, R.id.bStopTimer);
		((TimerSetupView) dialog().getCustomView()).setTime(seconds);
		press(dialog(), DialogAction.POSITIVE);
	}

	static List<String> firstLines(List<CharSequence> items) {
		// split("\n")[0] keeps the first line; an item without a newline is kept whole.
		return items.stream().map(cs -> cs.toString().split("\n")[0]).collect(Collectors.toList());
	}
}
