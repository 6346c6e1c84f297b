/*
 * Drives RecordService from outside its main screen under Robolectric and checks what follows:
 * broadcast actions sent to the app's own package, PendingIntents from the foreground and starter
 * notifications, the rename popup, the launcher shortcut, the widget, the secret screen and the
 * Locale/Tasker plug-in edit, fire and query intents. setUp boots the device, keeps the service in
 * s and forces WAV output. tearDown stops any recording, so one test's session cannot run into the
 * next. Recording states are compared as plain ints: the step tables pair 3 with RECORD, 2 with
 * PAUSE and 1 with STOP. The helpers send, toggles, widgetImage, query and assertResult are shared
 * by the tests.
 */
package yuku.perekammp3;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.ac.AlertDialogActivity;
import yuku.perekammp3.ac.RahasiaActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.ac.ShortcutToggleClickActivity;
import yuku.perekammp3.ac.ShortcutToggleCreateActivity;
import yuku.perekammp3.br.RahasiaReceiver;
import yuku.perekammp3.br.StartStopWidget;
import yuku.perekammp3.locale.TaskerPlugin;
import yuku.perekammp3.locale.ac.EditFireActivity;
import yuku.perekammp3.locale.ac.EditQueryActivity;
import yuku.perekammp3.locale.bundle.PluginBundleManager;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Recording driven from outside the main screen: the receiver's actions, the notification's buttons, the rename popup, the shortcut, the widget, the notification starter, the secret screen, the Locale/Tasker plug-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
	/**
	 * Extra keys of the plug-in host protocol: the saved setting bundle, and the short text the
	 * host shows for it; both the edit results and the fire and query intents carry them.
	 */
	static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE", BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	Application app;
	/**
	 * Service shared with the code under test: tests read its state through it, and tearDown stops
	 * it.
	 */
	RecordService s;

	@Before public void setUp() {
		Device.boot();
		app = getApplication();
		s = Device.service(RecordService.class);
		// WAV is forced so that the file checks (the .wav suffix, the byte length, the stored last
		// name) do not depend on the default format.
		Preferences.setString(app.getString(R.string.pref_filetype_key), FileType.wav.prefValue);
	}

	@After public void tearDown() {
		// A test may end while recording or paused; stopping here, then Device.run(100), lets the
		// stop finish before the next test boots.
		s.stopRecording();
		Device.run(100);
	}

	@Test public void receiverActionsDriveTheRecording() {
		List<String> heard = new ArrayList<>(); // another app listening for the recording broadcasts
		IntentFilter f = new IntentFilter();
		for (String a : new String[] {"STARTED", "PAUSED", "RESUMED", "STOPPED"}) f.addAction("yuku.mp3recorder.action.RECORDING_" + a);
		app.registerReceiver(new BroadcastReceiver() {
			// substring(34) removes the 34-character prefix "yuku.mp3recorder.action.RECORDING_",
			// so ...RECORDING_PAUSED is stored as PAUSED. A broadcast limited to a package is
			// stored as "in-app only", so the list check at the end also proves that none of them
			// was.
			@Override public void onReceive(Context context, Intent intent) { heard.add(intent.getPackage() == null ? intent.getAction().substring(34) : "in-app only"); }
		}, f);
		Preferences.setBoolean(app.getString(R.string.pref_rename_popup_key), false);
		// Each step is an action and the state expected after it. PAUSE, STOP and TOGGLE_PAUSE
		// sent while stopped must change nothing and broadcast nothing. That is why eleven steps
		// give eight heard entries: STARTED, PAUSED, RESUMED, PAUSED, RESUMED, STOPPED from the
		// first six, then STARTED and STOPPED from the last two.
		String[][] steps = {{"RECORD", "3"}, {"PAUSE", "2"}, {"RESUME", "3"}, {"TOGGLE_PAUSE", "2"}, {"TOGGLE_PAUSE", "3"}, {"TOGGLE_RECORD", "1"},
			{"PAUSE", "1"}, {"STOP", "1"}, {"TOGGLE_PAUSE", "1"}, {"TOGGLE_RECORD", "3"}, {"STOP", "1"}};
		String file = null;
		for (String[] step : steps) {
			// The popup stays on from the first STOP onward. That STOP arrives while already
			// stopped, and the earlier stop came from TOGGLE_RECORD with the popup off, so only
			// the final STOP can open it.
			if (step[0].equals("STOP")) Preferences.setBoolean(app.getString(R.string.pref_rename_popup_key), true);
			send(step[0]);
			Device.waitFor(() -> s.getRecordingState() == Integer.parseInt(step[1]));
			// Only the first session's name is kept. The service named it from the preferences,
			// with no activity involved.
			if (file == null) file = s.getRecordStatus().filename; // in the background, with the settings from preferences
			Device.run(300);
		}
		assertTrue(file.endsWith(".wav") && new File(file).length() > 8820);
		// the rename popup after the last stop only, and nothing else opened
		assertEquals(RenamePopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity removes each intent it returns, so null here proves that the
		// popup was the only activity started.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(Arrays.asList("STARTED", "PAUSED", "RESUMED", "PAUSED", "RESUMED", "STOPPED", "STARTED", "STOPPED"), heard);
	}

	@Test public void notificationButtonsReachTheReceiverAndTheScreenActs() {
		send("RECORD");
		Device.waitFor(() -> s.getRecordingState() == 3);
		ActivityController<RekamActivity> c = null;
		// The foreground notification is read again each round. Its first action is Pause while
		// recording and Resume while paused, so index 0 is used twice and index 1 (Stop) last.
		int[] states = {2, 3, 1}; // Pause, then Resume, then Stop
		for (int i = 0; i < 3; i++) {
			Notification n = shadowOf(s).getLastForegroundNotification();
			send(n.actions[i == 2 ? 1 : 0].actionIntent);
			// A notification button does not act by itself: its broadcast makes the receiver start
			// RekamActivity, and the screen performs the action once it gets that intent.
			Intent it = shadowOf(app).getNextStartedActivity();
			assertEquals(RekamActivity.class.getName(), it.getComponent().getClassName());
			// The first intent creates the screen; later intents go to the same instance through
			// newIntent, and the state must still follow.
			if (c == null) c = Robolectric.buildActivity(RekamActivity.class, it).setup(); else c.newIntent(it);
			int state = states[i];
			Device.waitFor(() -> s.getRecordingState() == state);
		}
	}

	@Test public void renamePopupRenamesOrDeletesThenUploads() {
		// A non-empty Dropbox secret plus auto-upload means every recording that is kept should
		// start UploadService.
		Preferences.setString(Prefkey.dropbox_access_token_secret, "linked");
		Preferences.setBoolean(app.getString(R.string.pref_dropboxAutoUpload_key), true);
		// First pass: POSITIVE renames to talk. Second pass: NEUTRAL deletes the new recording.
		for (boolean delete : new boolean[] {false, true}) {
			send("RECORD");
			Device.waitFor(() -> s.getRecordingState() == 3);
			File f = new File(s.getRecordStatus().filename);
			// One second of recording gives the popup a real file to rename or delete.
			Device.run(1000);
			send("STOP");
			Device.waitFor(() -> s.getRecordingState() == 1);
			RenamePopupActivity p = Robolectric.buildActivity(RenamePopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			MaterialDialog d = Device.dialog();
			d.getInputEditText().setText("talk");
			d.getActionButton(delete ? DialogAction.NEUTRAL : DialogAction.POSITIVE).performClick();
			// Idling the main looper runs the dialog's click handling and the finish before the
			// checks.
			shadowOf(getMainLooper()).idle();
			assertTrue(p.isFinishing());
			File talk = new File(f.getParentFile(), "talk.wav");
			// In the delete pass f is the second recording, now gone, and talk.wav still exists
			// only because the first pass made it.
			assertTrue(!f.exists() && talk.exists()); // renamed first, deleted the second time
			// RecordService follows: the last recording has the new name, or is forgotten
			assertEquals(delete ? "" : talk.getPath(), s.fillDisplay(null).recordingFilename);
			// A deleted recording starts no upload. Clearing the started services keeps the first
			// pass's UploadService intent from being seen in the second pass.
			Intent upload = shadowOf(app).getNextStartedService();
			assertEquals(delete ? null : UploadService.class.getName(), upload == null ? null : upload.getComponent().getClassName());
			shadowOf(app).clearStartedServices();
		}
	}

	@Test public void shortcutIsCreatedAndItsClickToggles() {
		// ACTION_CREATE_SHORTCUT is the launcher's request; the result must carry a name, a bitmap
		// icon and the intent the shortcut launches.
		Activity create = Robolectric.buildActivity(ShortcutToggleCreateActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Intent r = shadowOf(create).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertEquals(app.getString(R.string.shortcut_label_toggle), r.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(r.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
		Intent shortcut = r.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// The same shortcut intent, clicked twice: the first click starts recording (3), the
		// second stops it (1).
		for (int state : new int[] {3, 1}) {
			ActivityController<ShortcutToggleClickActivity> c = Robolectric.buildActivity(ShortcutToggleClickActivity.class, shortcut).create();
			// Counts the RECORD and STOP broadcasts sent so far, so the check below sees exactly
			// one new toggle per click.
			long sent = toggles();
			Device.waitFor(() -> c.get().isFinishing());
			// Android destroys a finished activity, and its unbind drops a connection that has not arrived yet
			assertEquals("toggled before finishing", sent + 1, toggles());
			// Destroyed only after the toggle has been counted, as a finished activity would be.
			c.destroy();
			Device.waitFor(() -> s.getRecordingState() == state);
		}
	}

	@Test public void widgetShowsTheStateAndItsButtonToggles() {
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
		// A new widget shows the record image while nothing records.
		int id = wm.createWidget(StartStopWidget.class, R.layout.widget_start_stop);
		assertEquals(R.drawable.record, widgetImage(wm, id));
		// The button starts recording, and the image must turn to the stop button.
		wm.getViewFor(id).findViewById(R.id.bWidgetToggle).performClick();
		Device.waitFor(() -> s.getRecordingState() == 3 && widgetImage(wm, id) == R.drawable.button_stop);
		// A pause sent from elsewhere must also reach the widget and show the pause image.
		send("PAUSE");
		Device.waitFor(() -> widgetImage(wm, id) == R.drawable.button_pause);
		// From paused, the button stops rather than resumes, and the record image returns.
		wm.getViewFor(id).findViewById(R.id.bWidgetToggle).performClick();
		Device.waitFor(() -> s.getRecordingState() == 1 && widgetImage(wm, id) == R.drawable.record);
	}

	@Test public void notificationStarterShowsWhileEnabledAndIdle() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The starter counts as shown while a notification with tag notification_starter and id 1
		// is posted.
		BooleanSupplier shown = () -> shadowOf(nm).getNotification("notification_starter", 1) != null;
		Preferences.setBoolean(app.getString(R.string.pref_notificationStarterEnabled_key), true);
		// Setting the preference is followed by the ENABLED_CHANGE broadcast; only after both is
		// the notification expected.
		app.sendBroadcast(new Intent("yuku.mp3recorder.notification_starter.action.ENABLED_CHANGE"));
		Device.waitFor(shown);
		send(shadowOf(nm).getNotification("notification_starter", 1).contentIntent); // the tap
		// Tapping it starts recording, and the starter must hide while recording and come back
		// after STOP.
		Device.waitFor(() -> s.getRecordingState() == 3 && !shown.getAsBoolean());
		send("STOP");
		Device.waitFor(shown);
		Preferences.setBoolean(app.getString(R.string.pref_notificationStarterEnabled_key), false);
		// With the preference off, MY_PACKAGE_REPLACED (sent to an app after it is updated) is
		// enough to remove the notification.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Device.waitFor(() -> !shown.getAsBoolean());
	}

	@Test public void secretScreenAndTheLeavingQuestion() {
		// Explicit broadcast to RahasiaReceiver; the activity it starts is then built from that
		// intent.
		app.sendBroadcast(new Intent(app, RahasiaReceiver.class));
		Device.run(100);
		RahasiaActivity r = Robolectric.buildActivity(RahasiaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// sample rate override, then the calibration result: each a dialog that stores the choice
		r.getPreferenceScreen().onItemClick(null, null, 0, 0);
		// Item 0 opens the sample-rate override list, and choice 2 stores 48000.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(48000, Preferences.getInt(r.getString(R.string.pref_overrideSampleRate_key)));
		// Item 1 opens the calibration-result list, and choice 1 stores 22050 under
		// lulus_samplerate.
		r.getPreferenceScreen().onItemClick(null, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(22050, Preferences.getInt(Prefkey.lulus_samplerate, 0));

		// a link asks before leaving (AlertDialogActivity); only the positive answer opens it
		for (DialogAction answer : new DialogAction[] {DialogAction.NEGATIVE, DialogAction.POSITIVE}) {
			// Clicking a UrlClickSpan starts AlertDialogActivity rather than opening the link.
			new UrlClickSpan("http://help.app.example/").onClick(new TextView(r));
			AlertDialogActivity ask = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			MaterialDialog d = Device.dialog();
			assertEquals(app.getString(R.string.bridge_leaving_message), d.getContentView().getText().toString());
			d.getActionButton(answer).performClick();
			shadowOf(getMainLooper()).idle();
			assertTrue(ask.isFinishing());
			// After NEGATIVE nothing is started. After POSITIVE the started intent's data is the
			// link.
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(answer == DialogAction.POSITIVE ? "http://help.app.example/" : null, opened == null ? null : opened.getDataString());
		}
	}

	/**
	 * Resource id that the toggle ImageView's drawable was created from, read through its shadow,
	 * so it can be compared with R.drawable ids.
	 */
	int widgetImage(ShadowAppWidgetManager wm, int id) {
		return shadowOf(((ImageView) wm.getViewFor(id).findViewById(R.id.bWidgetToggle)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * All RECORD and STOP broadcasts the app has sent in this test; the shortcut test compares
	 * counts taken before and after.
	 */
	long toggles() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().matches("yuku.mp3recorder.action.(RECORD|STOP)")).count();
	}

	/**
	 * Setting the package to the app's own makes this an in-app broadcast to its receiver; action
	 * RECORD becomes yuku.mp3recorder.action.RECORD.
	 */
	void send(String action) {
		app.sendBroadcast(new Intent("yuku.mp3recorder.action." + action).setPackage(app.getPackageName()));
	}

	/**
	 * A cancelled PendingIntent fails the test instead of being ignored. Device.run(100) then lets
	 * the broadcast it sends be handled.
	 */
	static void send(PendingIntent pi) {
		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		Device.run(100);
	}

	@Test public void editScreensReturnTheBundleAndBlurb() {
		// the host opens the setting saved before: it is preselected and OK returns it
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(BUNDLE, PluginBundleManager.createActionBundle("stop"));
		// An EDIT_SETTING intent carrying a saved "stop" bundle opens the fire screen on that
		// setting; OK with no change must return it.
		Activity a = Robolectric.buildActivity(EditFireActivity.class, edit).setup().get();
		shadowOf(a).clickMenuItem(R.id.menuOk);
		assertResult(a, PluginBundleManager.EXTRA_ACTION, "stop", R.string.plugin_setting_action_value_stop_blurb);
		// a new condition, "not recording" chosen
		a = Robolectric.buildActivity(EditQueryActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();
		((Spinner) a.findViewById(R.id.spStatus)).setSelection(2);
		// Position 2 is the "not recording" status, stored as "no".
		shadowOf(a).clickMenuItem(R.id.menuOk);
		assertResult(a, PluginBundleManager.EXTRA_QUERY_STATUS, "no", R.string.plugin_setting_record_query_status_value_no_blurb);
		// Cancel returns nothing
		a = Robolectric.buildActivity(EditQueryActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();
		// Cancel must finish with RESULT_CANCELED and no bundle.
		shadowOf(a).clickMenuItem(R.id.menuCancel);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test public void firedActionsRecordAndTheQueryAnswersByTheState() {
		// Codes as the assertions pair them: 16 when the queried status holds, 17 when it does
		// not. Before anything is fired, "no" already holds.
		assertEquals(16, query("no")[0]);
		// Each fired action and the status it must satisfy: record gives yes, pause gives pause,
		// resume gives yes, stop gives no.
		String[][] steps = {{"record", "yes"}, {"pause", "pause"}, {"resume", "yes"}, {"stop", "no"}};
		for (String[] step : steps) {
			app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName()).putExtra(BUNDLE, PluginBundleManager.createActionBundle(step[0])));
			// Firing is asynchronous, so the loop goes on only once the matching query answers 16.
			Device.waitFor(() -> query(step[1])[0].equals(16));
			// The other statuses must answer 17 at the same moment, so exactly one of the three
			// holds.
			for (String other : new String[] {"yes", "pause", "no"}) {
				Object[] r = query(other);
				assertEquals(step[0] + " " + other, other.equals(step[1]) ? 16 : 17, r[0]);
				// the satisfied query gives Tasker the last recording's name
				if (other.equals(step[1])) assertEquals(Preferences.getString(Prefkey.lastRecordingFilename), ((Bundle) r[1]).getBundle(TaskerPlugin.EXTRA_VARIABLES_BUNDLE).getString("%last_recording_filename"));
			}
		}
		// The stored last name comes from the record fired above, so it is a WAV. The count that
		// follows expects four REQUEST_QUERY broadcasts naming EditQueryActivity, one per fired
		// action.
		assertTrue(Preferences.getString(Prefkey.lastRecordingFilename).endsWith(".wav"));
		// queries were made: each state change asked the host to requery
		assertEquals(4, shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(i.getAction())
			&& EditQueryActivity.class.getName().equals(i.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"))).count());
		// a bundle with a key the plug-in never writes is not acted on
		Bundle odd = PluginBundleManager.createActionBundle("record");
		// With an extra key the bundle is not acted on: the record in it must leave the state at
		// 1.
		odd.putString("x", "y");
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName()).putExtra(BUNDLE, odd));
		Device.run(500);
		assertEquals(1, s.getRecordingState());
	}

	/**
	 * Checks that a plug-in edit screen finished OK, with value under key inside BUNDLE and the
	 * blurb resource's text as BLURB.
	 */
	void assertResult(Activity a, String key, String value, int blurb) {
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(value, r.getBundleExtra(BUNDLE).getString(key));
		assertEquals(a.getString(blurb), r.getStringExtra(BLURB));
	}

	/** The host's ordered QUERY_CONDITION broadcast: its result code and extras. */
	Object[] query(String status) {
		// Slot 0 receives the result code and slot 1 the result extras. res[0] stays null until
		// the final receiver runs, and that is what the wait checks.
		Object[] res = new Object[2];
		// Declaring that the host can take returned variables lets the plug-in put
		// %last_recording_filename into the result extras.
		Intent q = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION").setPackage(app.getPackageName())
			.putExtra(BUNDLE, PluginBundleManager.createQueryStatusBundle(status))
			.putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, TaskerPlugin.EXTRA_HOST_CAPABILITY_CONDITION_RETURN_VARIABLES);
		app.sendOrderedBroadcast(q, null, new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				// The extras are stored before the code, so when the wait sees res[0] set, res[1]
				// is already filled. false means no empty bundle is made when there are none.
				res[1] = getResultExtras(false);
				res[0] = getResultCode();
			}
		}, null, 18 /* unknown */, null, null);
		// 18 is the starting result code, so 16 or 17 can only come from the plug-in's receiver.
		Device.waitFor(() -> res[0] != null);
		return res;
	}
}
