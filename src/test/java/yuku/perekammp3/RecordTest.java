package yuku.perekammp3;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.sv.RecordService;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.Device.*;

/** Recording on the main screen in every file type, its notification and broadcasts, the stops the program makes itself, rename/delete after a stop. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	RekamActivity a;
	RecordService s;

	@Before public void setUp() {
		Device.boot();
		s = Device.service(RecordService.class);
		a = Robolectric.buildActivity(RekamActivity.class).setup().get();
		Device.run(300);
	}

	@Test public void recordPauseResumeStopInEveryFileType() throws Exception {
		// the user states in the main screen's question that MP3 may be enabled
		press(dialog(), DialogAction.POSITIVE);
		assertTrue(AppConfig.get().canChooseMp3());
		FileType[] types = {FileType.mp3, FileType.wav, FileType.ogg, FileType.flac, FileType.aac, FileType.m4a};
		for (int i = 0; i < 6; i++) {
			boolean alt = i % 2 == 1; // the notification's alternate-icon form every other time
			Preferences.setBoolean(a.getString(R.string.pref_alternateIcon_key), alt);
			Preferences.setString(a.getString(R.string.pref_filetype_key), types[i].prefValue);
			long t0 = System.nanoTime();
			click(a, R.id.bRecord);
			assertState(3, alt);
			Device.waitFor(() -> content(notification()).matches(".* \\(00:0[1-9]\\)")); // the per-second update
			long sizeBeforePause = s.fillDisplay(null).currentRecordingSize;
			String filename = s.getRecordStatus().filename;
			// the screen: duration, size, free space, file name, level of the tone (8000 high)
			assertTrue(text(a, R.id.lDuration).matches("00:0[1-9]") && text(a, R.id.lSize).startsWith("Size: ") && !text(a, R.id.lDiskSpace).isEmpty());
			assertEquals(new File(filename).getName(), text(a, R.id.lFilename));
			for (int k = 0; k < 3; k++, Device.run(100)) assertTrue("level " + a.recordDisplay_.peak, a.recordDisplay_.peak > 7000 && a.recordDisplay_.peak <= 8000);
			click(a, R.id.bPause);
			long active = System.nanoTime() - t0;
			assertState(2, alt);
			Device.run(400); // a read under way when Pause was pressed ends
			long dur = s.fillDisplay(null).durationInSeconds;
			Device.run(800);
			assertEquals("paused: no time added", dur, s.fillDisplay(null).durationInSeconds);
			long t1 = System.nanoTime();
			click(a, R.id.bPause);
			assertState(3, alt);
			Device.run(1000);
			click(a, R.id.bStop);
			active += System.nanoTime() - t1;
			assertEquals(1, s.getRecordingState());
			int stops = i + 1;
			Device.waitFor(() -> broadcasts("STOPPED") == stops);
			assertTrue(shadowOf(s).isForegroundStopped());

			File f = new File(filename);
			assertEquals(new File(U.getRecordingDir(), f.getName()), f);
			assertTrue(f.getName().matches("recording-\\d{8}-\\d{6}\\." + types[i].extension));
			byte[] b = Files.readAllBytes(f.toPath());
			assertTrue(types[i] + " grows: " + sizeBeforePause + " then " + b.length, b.length > sizeBeforePause);
			ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			String head = new String(b, 0, 40, "ISO-8859-1");
			switch (types[i]) {
				case wav: // mono 16-bit at 44.1 kHz, sizes mended at the end
					assertTrue(head.startsWith("RIFF") && head.startsWith("WAVEfmt ", 8) && head.startsWith("data", 36));
					assertTrue(bb.getInt(4) == b.length - 8 && bb.getInt(40) == b.length - 44 && bb.getInt(28) == 88200);
					// the pause (1.2 s) is not in the file; the microphone's buffer may add up to 0.5 s after it
					double seconds = (b.length - 44) / 88200.0, recorded = active / 1e9;
					assertTrue("wav holds " + seconds + " s of " + recorded, seconds > recorded - 1 && seconds < recorded + 0.8);
					assertTone(bb, 44);
					break;
				case mp3: assertTrue((b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0); break;
				case ogg: assertTrue(head.startsWith("OggS") && head.startsWith("\u0001vorbis", 28)); break;
				case flac: assertTrue(head.startsWith("fLaC")); break;
				case aac: // ADTS frames to the end, each one codec output under a header naming the profile the codec was given
					for (int p = 0; p < b.length; ) {
						int len = (b[p + 3] & 3) << 11 | (b[p + 4] & 0xff) << 3 | (b[p + 5] & 0xff) >> 5;
						assertTrue(p + ": " + len, (b[p] & 0xff) == 0xff && (b[p + 1] & 0xf6) == 0xf0 && len > 7 && len <= 7 + 2048);
						assertEquals(Device.aacProfile, ((b[p + 2] & 0xff) >> 6) + 1);
						p += len;
						assertTrue(p <= b.length);
					}
					assertTone(bb, 7);
					break;
				case m4a: assertTone(bb, 0); break;
			}
		}
		for (String action : new String[] {"STARTED", "PAUSED", "RESUMED"}) assertEquals(action, 6, broadcasts(action));
	}

	static long broadcasts(String action) {
		return shadowOf(getApplication()).getBroadcastIntents().stream().filter(it -> ("yuku.mp3recorder.action.RECORDING_" + action).equals(it.getAction())).count();
	}

	@Test public void recordingStopsByItselfWithItsMessage() {
		Preferences.setString(a.getString(R.string.pref_filetype_key), FileType.wav.prefValue);
		// (the stop timer ends a recording in MainScreenTest; it has no message)
		// the trial's 10 minutes, from a microphone faster than real time
		PacedMicrophone.install(-1);
		assertStopsItself(a.getString(R.string.recording_free_trial_limit_reached), a.getString(R.string.stop_trial_tercapai));
		assertEquals(600, s.fillDisplay(null).durationInSeconds);

		// a phone call: recording goes on if the user allows it, otherwise it stops
		PacedMicrophone.install(0);
		TelephonyManager tm = a.getSystemService(TelephonyManager.class);
		Preferences.setBoolean(a.getString(R.string.pref_recordDuringPhoneCalls_key), true);
		click(a, R.id.bRecord);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Device.run(600);
		assertEquals(3, s.getRecordingState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Preferences.setBoolean(a.getString(R.string.pref_recordDuringPhoneCalls_key), false);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertStopsItself(a.getString(R.string.recording_stopped_due_to_phone_calling), a.getString(R.string.stop_telepon));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// free space falls below the minimum (50 MB) while recording
		PacedMicrophone.install(10);
		click(a, R.id.bRecord);
		ShadowStatFs.registerStats(U.getRecordingDir(), 1 << 20, 10, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the free space the program read stays valid 5 s
		assertStopsItself(a.getString(R.string.stop_freespace_xmb, 50), a.getString(R.string.stop_freespace));
	}

	@Test public void renameOrDeleteAfterStop() {
		File old = recordOneSecond();
		dialog().getInputEditText().setText("talk");
		press(dialog(), DialogAction.POSITIVE);
		File renamed = new File(old.getParentFile(), "talk" + old.getName().substring(old.getName().lastIndexOf('.')));
		assertTrue(renamed.exists() && !old.exists());
		assertEquals(renamed.getAbsolutePath(), s.fillDisplay(null).recordingFilename);
		assertEquals(renamed.getName(), text(a, R.id.lFilename));

		File second = recordOneSecond();
		dialog().getInputEditText().setText("talk"); // another recording's name: refused, both stay
		press(dialog(), DialogAction.POSITIVE);
		assertTrue(second.exists() && renamed.exists());
		assertEquals(a.getString(R.string.renamedialog_rename_failed, renamed.getName()), ShadowToast.getTextOfLatestToast());
		assertEquals(second.getName(), text(a, R.id.lFilename));

		File third = recordOneSecond();
		press(dialog(), DialogAction.NEUTRAL);
		assertFalse(third.exists());
		assertEquals(-1, s.fillDisplay(null).currentRecordingSize); // the service forgot it
		assertEquals("", text(a, R.id.lFilename));
	}

	@Test public void labsStereoChecksSeeAndChangeEveryBlock() throws Exception {
		Preferences.setBoolean("rahasia_checkStereoPairs", true);
		Preferences.setBoolean("rahasia_messRightChannel", true);
		Preferences.setBoolean(a.getString(R.string.pref_monoAsStereo_key), true);
		Preferences.setString(a.getString(R.string.pref_filetype_key), FileType.wav.prefValue);
		File f = recordOneSecond();
		// the microphone gives equal channels: each block is counted, then its right channel changed
		assertTrue(ShadowToast.getTextOfLatestToast().matches("stereo equal pairs: 0/\\d+ \\(0%\\)"));
		byte[] b = Files.readAllBytes(f.toPath());
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 44; i < b.length; i += 4) assertEquals(bb.getShort(i) ^ 0x3737, bb.getShort(i + 2));
	}

	/** Records a second and stops; the screen shows the file, and the rename dialog. */
	File recordOneSecond() {
		click(a, R.id.bRecord);
		Device.run(1000);
		File f = new File(s.getRecordStatus().filename);
		click(a, R.id.bStop);
		Device.waitFor(() -> text(a, R.id.lFilename).equals(f.getName()));
		return f;
	}

	/** Records (or goes on) until the program stops by itself: the main screen shows the message, the rename popup opens with the reason. */
	void assertStopsItself(String message, String reason) {
		if (s.getRecordingState() == 1) click(a, R.id.bRecord);
		assertEquals(3, s.getRecordingState());
		String filename = s.getRecordStatus().filename;
		Intent[] popup = {null};
		Device.waitFor(() -> (popup[0] = shadowOf(getApplication()).getNextStartedActivity()) != null);
		assertEquals(1, s.getRecordingState());
		Device.run(300);
		assertTrue(new File(filename).length() > 44);
		assertEquals("yuku.perekammp3.ac.RenamePopupActivity", popup[0].getComponent().getClassName());
		assertEquals(filename, popup[0].getStringExtra("filename"));
		assertEquals(reason, popup[0].getStringExtra("stoppedReason"));
		MaterialDialog d = shown(message);
		assertTrue(message, d != null && message.equals(d.getContentView().getText().toString()));
	}

	/** The service's state (3 recording, 2 paused) and its notification, in the alternate-icon form (no buttons) or not. */
	void assertState(int state, boolean alt) {
		assertEquals(state, s.getRecordingState());
		Notification n = notification();
		String p = state == 2 ? "pause" : "rekam", q = state == 2 ? "paused" : "started";
		assertEquals(a.getResources().getIdentifier((alt ? "ic_stat_ketupat_" : "ic_stat_bulat_") + p, "drawable", a.getPackageName()), n.icon);
		assertEquals(a.getString(a.getResources().getIdentifier("recording_" + q + "_status_content" + (alt ? "_alt" : ""), "string", a.getPackageName())), content(n).replaceAll(" \\(.*\\)$", ""));
		assertEquals(alt ? null : a.getString(state == 2 ? R.string.notif_action_resume : R.string.notif_action_pause), alt ? n.actions : n.actions[0].title.toString());
		if (!alt) assertEquals(a.getString(R.string.notif_action_stop), n.actions[1].title.toString());
	}

	Notification notification() {
		assertFalse(shadowOf(s).isForegroundStopped());
		return shadowOf(s).getLastForegroundNotification();
	}

	static String content(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The known signal, a 440 Hz tone, as 16-bit little-endian PCM from its start at the offset. */
	static void assertTone(ByteBuffer bb, int offset) {
		for (int i = 0; i < 200; i++) assertEquals(PacedMicrophone.tone(i, 44100), bb.getShort(offset + 2 * i));
	}
}
