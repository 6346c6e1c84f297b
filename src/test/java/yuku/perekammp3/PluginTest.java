package yuku.perekammp3;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.locale.TaskerPlugin;
import yuku.perekammp3.locale.ac.EditFireActivity;
import yuku.perekammp3.locale.ac.EditQueryActivity;
import yuku.perekammp3.locale.bundle.PluginBundleManager;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static yuku.perekammp3.RemoteControlTest.waitFor;

/** The Locale/Tasker plug-in: its edit screens, the fired setting and the queried condition, as a host delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE", BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	Application app;
	RecordService s;

	@Before public void setUp() {
		Device.boot();
		app = getApplication();
		s = Device.service(RecordService.class);
		Preferences.setString(app.getString(R.string.pref_filetype_key), FileType.wav.prefValue);
	}

	@After public void tearDown() {
		s.stopRecording();
		Device.run(100);
	}

	@Test public void editScreensReturnTheBundleAndBlurb() {
		// the host opens the setting saved before: it is preselected and OK returns it
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(BUNDLE, PluginBundleManager.createActionBundle("stop"));
		Activity a = Robolectric.buildActivity(EditFireActivity.class, edit).setup().get();
		shadowOf(a).clickMenuItem(R.id.menuOk);
		assertResult(a, PluginBundleManager.EXTRA_ACTION, "stop", R.string.plugin_setting_action_value_stop_blurb);
		// a new condition, "not recording" chosen
		a = Robolectric.buildActivity(EditQueryActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();
		((Spinner) a.findViewById(R.id.spStatus)).setSelection(2);
		shadowOf(a).clickMenuItem(R.id.menuOk);
		assertResult(a, PluginBundleManager.EXTRA_QUERY_STATUS, "no", R.string.plugin_setting_record_query_status_value_no_blurb);
		// Cancel returns nothing
		a = Robolectric.buildActivity(EditQueryActivity.class, new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();
		shadowOf(a).clickMenuItem(R.id.menuCancel);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test public void firedActionsRecordAndTheQueryAnswersByTheState() {
		assertEquals(16, query("no")[0]);
		String[][] steps = {{"record", "yes"}, {"pause", "pause"}, {"resume", "yes"}, {"stop", "no"}};
		for (String[] step : steps) {
			app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName()).putExtra(BUNDLE, PluginBundleManager.createActionBundle(step[0])));
			waitFor(() -> query(step[1])[0].equals(16));
			for (String other : new String[] {"yes", "pause", "no"}) {
				Object[] r = query(other);
				assertEquals(step[0] + " " + other, other.equals(step[1]) ? 16 : 17, r[0]);
				// the satisfied query gives Tasker the last recording's name
				if (other.equals(step[1])) assertEquals(Preferences.getString(Prefkey.lastRecordingFilename), ((Bundle) r[1]).getBundle(TaskerPlugin.EXTRA_VARIABLES_BUNDLE).getString("%last_recording_filename"));
			}
		}
		assertTrue(Preferences.getString(Prefkey.lastRecordingFilename).endsWith(".wav"));
		// queries were made: each state change asked the host to requery
		assertEquals(4, shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(i.getAction())
			&& EditQueryActivity.class.getName().equals(i.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"))).count());
		// a bundle with a key the plug-in never writes is not acted on
		Bundle odd = PluginBundleManager.createActionBundle("record");
		odd.putString("x", "y");
		app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName()).putExtra(BUNDLE, odd));
		Device.run(500);
		assertEquals(1, s.getRecordingState());
	}

	void assertResult(Activity a, String key, String value, int blurb) {
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(value, r.getBundleExtra(BUNDLE).getString(key));
		assertEquals(a.getString(blurb), r.getStringExtra(BLURB));
	}

	/** The host's ordered QUERY_CONDITION broadcast: its result code and extras. */
	Object[] query(String status) {
		Object[] res = new Object[2];
		Intent q = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION").setPackage(app.getPackageName())
			.putExtra(BUNDLE, PluginBundleManager.createQueryStatusBundle(status))
			.putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, TaskerPlugin.EXTRA_HOST_CAPABILITY_CONDITION_RETURN_VARIABLES);
		app.sendOrderedBroadcast(q, null, new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				res[1] = getResultExtras(false);
				res[0] = getResultCode();
			}
		}, null, 18 /* unknown */, null, null);
		waitFor(() -> res[0] != null);
		return res;
	}
}
