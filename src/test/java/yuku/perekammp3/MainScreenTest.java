package yuku.perekammp3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaCodec;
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

/** The main screen's quick settings, its checks before recording and the dialogs at its start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	ActivityController<RekamActivity> c;
	RekamActivity a;
	RecordService s;

	@Before public void setUp() {
		Device.boot();
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
		s = Device.service(RecordService.class);
	}

	@After public void tearDown() {
		if (s.getRecordingState() != 1) s.stopRecording();
	}

	@Test public void quickSettingsGoIntoTheNextRecording() {
		open(true); // the user states that MP3 may be enabled: it becomes the file type
		assertEquals("mp3", text(R.id.bFiletype));
		click(R.id.bFiletype);
		assertEquals("[MP3, WAV, FLAC, OGG, M4A]", firstLines(latest().getItems()).toString());
		pick("OGG");
		click(R.id.bQuality);
		pick("Quality 3");
		gain("+6.0 dB", DialogAction.POSITIVE); // stored
		timer(3720);
		assertEquals("ogg q 3 +6.0 dB 1:02:00", text(R.id.bFiletype) + " " + text(R.id.bQuality) + " " + text(R.id.bGain) + " " + text(R.id.bStopTimer));
		record();
		assertTrue(s.getFileType() == FileType.ogg && s.getVorbisQuality() == 3 && s.getStopTimerSeconds() == 3720);
		assertEquals(U.dbToMult(6), s.getGain(), 1e-6);
		click(R.id.bFiletype); // not while recording
		assertEquals(a.getString(R.string.filetype_quality_cannot_be_changed_while_recording_is_ongoing), latest().getContentView().getText().toString());
		stop();

		String[][] choices = {{"MP3", "64 kbps", "mp3"}, {"M4A", "96 kbps", "m4a"}};
		for (String[] ch : choices) {
			click(R.id.bFiletype);
			pick(ch[0]);
			click(R.id.bQuality);
			pick(ch[1]);
			assertEquals(ch[2] + " " + ch[1], text(R.id.bFiletype) + " " + text(R.id.bQuality));
			record();
			assertEquals(FileType.valueOf(ch[2]), s.getFileType());
			assertEquals(ch[1], s.getBitrate() + " kbps");
			assertTrue(s.getRecordStatus().filename.endsWith("." + ch[2]));
			stop();
		}
	}

	@Test public void gainChangesTheRecordingAtOnceAndCancelRestores() {
		open(false);
		gain("+2.0 dB", DialogAction.NEGATIVE); // idle Cancel: nothing stored
		assertEquals(0f, Preferences.getFloat(a.getString(R.string.pref_gain_key), 0f), 0);
		record();
		gain("+4.0 dB", null); // while recording: the running gain follows the slider
		assertEquals(U.dbToMult(4), s.getGain(), 1e-6);
		Device.run(400);
		assertEquals("+4.0 dB", text(R.id.bGain));
		button(latest(), DialogAction.NEGATIVE);
		assertEquals(1f, s.getGain(), 1e-6);
		assertEquals("0.0 dB", text(R.id.bGain));
		gain("\u20132.0 dB", DialogAction.POSITIVE);
		assertEquals(U.dbToMult(-2), s.getGain(), 1e-6);
		assertEquals(0f, Preferences.getFloat(a.getString(R.string.pref_gain_key), 0f), 0);
		stop();
	}

	@Test public void stopTimerSetChangedAndCleared() {
		open(false);
		record();
		int end = (int) s.fillDisplay(null).durationInSeconds + 3;
		timer(end); // set while recording: the recording ends then
		assertEquals(end, s.getStopTimerSeconds());
		Device.waitFor(() -> s.getRecordingState() == 1);
		assertEquals(end, s.fillDisplay(null).durationInSeconds);
		assertEquals(U.formatDuration(end), text(R.id.bStopTimer)); // kept for the next recording
		click(R.id.bStopTimer);
		button(latest(), DialogAction.NEGATIVE);
		assertEquals(a.getString(R.string.stop_timer_is_none), text(R.id.bStopTimer));
		record();
		assertEquals(0, s.getStopTimerSeconds());
		stop();
	}

	@Test public void refusalsBeforeRecordingAndTheFreeSpaceLabel() throws Exception {
		open(false);
		File notDir = File.createTempFile("rec", ".txt");
		Preferences.setString(a.getString(R.string.pref_storageDir_key), notDir.getPath());
		assertRefused(a.getString(R.string.can_not_write_to_recording_dir, notDir.getPath()));
		Preferences.remove(a.getString(R.string.pref_storageDir_key));
		notDir.delete();

		String unit = a.getString(R.string.pref_freeSpaceUnit_key);
		Preferences.setString(unit, "duration"); // 1 GiB less 51 MiB at m4a's 16000 bytes/s
		Device.run(400);
		assertEquals("Left: 17 hours", text(R.id.lDiskSpace));
		Preferences.setString(unit, "bytes");
		ShadowStatFs.registerStats(U.getRecordingDir(), 1 << 20, 10240, 10240); // 40 MiB free
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // FreeSpace keeps its figure 5 s
		Device.run(400);
		assertEquals("Left: 40 MB", text(R.id.lDiskSpace));
		assertRefused(a.getString(R.string.available_space_too_low_full, 40, 50));
		Preferences.setString(a.getString(R.string.pref_minSpace_key), "30"); // the settings' minimum
		record();
		stop();

		TelephonyManager tm = a.getSystemService(TelephonyManager.class);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertRefused(a.getString(R.string.rec_recording_disabled_because_phone_is_being_used));
		Preferences.setBoolean(a.getString(R.string.pref_recordDuringPhoneCalls_key), true);
		record();
		stop();
	}

	@Test public void trialDialogAndMp3QuestionAtStart() {
		open(null);
		MaterialDialog trial = shown(a.getString(R.string.free_trial_title));
		MaterialDialog ask = shown("You can enable MP3");
		assertNotNull(trial);
		click(R.id.bFiletype); // MP3 waits for the user's statement
		assertEquals("[WAV, FLAC, OGG, M4A]", firstLines(latest().getItems()).toString());
		latest().dismiss();
		ask.cancel(); // not answered: asked again
		Device.run(200);
		ask = shown("You can enable MP3");
		assertNotNull(ask);
		button(ask, DialogAction.NEGATIVE);
		assertNull(shown("You can enable MP3"));
		assertFalse(AppConfig.get().canChooseMp3());
		button(trial, DialogAction.POSITIVE);
		Intent store = shadowOf(getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=" + S.PACKAGENAME_full + "&"));

		c.pause().stop().destroy();
		open(null); // again within 10 minutes: neither
		assertNull(shown(a.getString(R.string.free_trial_title)));
		assertNull(shown("You can enable MP3"));
		c.pause().stop().destroy();
		Preferences.setLong(Prefkey.freeTrialWarningLastShown, System.currentTimeMillis() - 11 * 60 * 1000);
		open(null);
		assertNotNull(shown(a.getString(R.string.free_trial_title)));
	}

	@Test public void startWhenOpenedAndQueuedActions() {
		Preferences.setBoolean(getApplication().getString(R.string.pref_startWhenAppOpened_key), true);
		open(false);
		assertEquals(3, s.getRecordingState());
		// the notification's buttons: to the open screen, then (STOP) to a screen that waits for the service
		c.newIntent(action("PAUSE"));
		Device.run(300);
		assertEquals(2, s.getRecordingState());
		c.newIntent(action("RESUME"));
		Device.run(300);
		assertEquals(3, s.getRecordingState());
		c.pause().stop().destroy();
		Preferences.setBoolean(getApplication().getString(R.string.pref_startWhenAppOpened_key), false); // else it starts anew after the STOP
		Robolectric.buildActivity(RekamActivity.class, action("STOP")).setup();
		Device.run(300);
		assertEquals(1, s.getRecordingState());
	}

	static Intent action(String name) {
		return new Intent(getApplication(), RekamActivity.class).putExtra("originalAction", "yuku.mp3recorder.action." + name);
	}

	@Test public void listAndSettingsButtons() {
		open(false);
		click(R.id.bPlayback);
		assertEquals("yuku.perekammp3.ac.PlaybackActivity", shadowOf(getApplication()).getNextStartedActivity().getComponent().getClassName());
		click(R.id.bSettings);
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("yuku.perekammp3.ac.SettingsV11Activity", settings.intent.getComponent().getClassName());
		// in settings the user changes the AAC bitrate, then comes back
		Preferences.setString(a.getString(R.string.pref_bitrate_aac_key), "64");
		shadowOf(a).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
		Device.run(300);
		assertEquals("m4a 64 kbps", text(R.id.bFiletype) + " " + text(R.id.bQuality));
	}

	/** Opens the main screen; answers the start's MP3 question (yes, no, or leaves it with null) and continues the trial. */
	void open(Boolean mp3) {
		c = Robolectric.buildActivity(RekamActivity.class).setup();
		a = c.get();
		Device.run(300);
		if (mp3 == null) return;
		button(shown("You can enable MP3"), mp3 ? DialogAction.POSITIVE : DialogAction.NEGATIVE);
		button(shown(a.getString(R.string.free_trial_title)), DialogAction.NEGATIVE);
		assertEquals(mp3, AppConfig.get().canChooseMp3());
	}

	void record() {
		click(R.id.bRecord);
		Device.waitFor(() -> s.getRecordingState() == 3);
		Device.run(300);
	}

	void stop() {
		click(R.id.bStop);
		assertEquals(1, s.getRecordingState());
	}

	void assertRefused(String message) {
		int n = ShadowDialog.getShownDialogs().size();
		click(R.id.bRecord);
		assertEquals(1, s.getRecordingState());
		assertEquals(n + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(message, latest().getContentView().getText().toString());
		button(latest(), DialogAction.POSITIVE);
	}

	/** Opens the gain dialog, moves its slider by arrow keys until the dialog shows the gain, then presses the button if one is given. */
	void gain(String shown, DialogAction press) {
		click(R.id.bGain);
		SeekBar bar = latest().getCustomView().findViewById(R.id.gainSeekbar);
		TextView label = latest().getCustomView().findViewById(R.id.gainText);
		int code = shown.startsWith("+") ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		for (int i = 0; i < 80 && !label.getText().toString().equals(shown); i++) bar.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		assertEquals(shown, label.getText().toString());
		if (press != null) button(latest(), press);
	}

	void timer(int seconds) {
		click(R.id.bStopTimer);
		((TimerSetupView) latest().getCustomView()).setTime(seconds);
		button(latest(), DialogAction.POSITIVE);
	}

	/** Taps the list item whose first line is this text. */
	static void pick(String text) {
		RecyclerView rv = latest().getRecyclerView();
		rv.measure(0, 0);
		rv.layout(0, 0, 1000, 10000);
		rv.findViewHolderForAdapterPosition(firstLines(latest().getItems()).indexOf(text)).itemView.performClick();
		Device.run(100);
	}

	static List<String> firstLines(List<CharSequence> items) {
		return items.stream().map(cs -> cs.toString().split("\n")[0]).collect(Collectors.toList());
	}

	static MaterialDialog latest() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** The last showing dialog with this title, or whose content starts with it. */
	static MaterialDialog shown(String text) {
		MaterialDialog r = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!(d instanceof MaterialDialog) || !d.isShowing()) continue;
			TextView t = ((MaterialDialog) d).getTitleView(), m = ((MaterialDialog) d).getContentView();
			if (t != null && text.equals(t.getText().toString()) || m != null && m.getText().toString().startsWith(text)) r = (MaterialDialog) d;
		}
		return r;
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		Device.run(200);
	}

	static void button(MaterialDialog d, DialogAction which) {
		d.getActionButton(which).performClick();
		Device.run(200);
	}
}
