/*
 * Starts the app as a launcher would and checks the main screen in its idle state. Device.boot
 * supplies the microphone, encoder and service, and setup takes RekamActivity through create,
 * start and resume. The test prints each control's resource name, visibility and text, and the
 * title and content of every showing dialog. It then asserts that record and stop are shown, pause
 * is gone, and every quick setting and label is visible, with a non-empty file type.
 */
package yuku.perekammp3;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: App, then RekamActivity as the launcher starts it, with a microphone. Prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test public void mainScreenOpens() {
		Device.boot();
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		ActivityController<RekamActivity> c = Robolectric.buildActivity(RekamActivity.class).setup();
		RekamActivity a = c.get();
		Device.run(500); // the service connects, the labels fill
		StringBuilder sb = new StringBuilder("Main screen:\n");
		int[] ids = {R.id.bRecord, R.id.bPause, R.id.bStop, R.id.bFiletype, R.id.bQuality, R.id.bGain, R.id.bStopTimer, R.id.lDuration, R.id.lSize, R.id.lDiskSpace, R.id.lFilename, R.id.bPlayback, R.id.bSettings};
		for (int id : ids) {
			View v = a.findViewById(id);
			// Pads the entry name (for example bRecord) to 11 columns and the state to 8; a view
			// that is not a TextView gets an empty third column.
			sb.append(String.format("  %-11s %-8s %s%n", a.getResources().getResourceEntryName(id), v.getVisibility() == View.VISIBLE ? "shown" : "hidden", v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : ""));
		}
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			MaterialDialog m = (MaterialDialog) d;
			// Every shown dialog is cast to MaterialDialog, but only the ones still showing are
			// printed.
			if (m.isShowing()) sb.append("  dialog: \"").append(m.getTitleView().getText()).append("\" ").append(m.getContentView().getText()).append("\n");
		}
		System.out.println(sb);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bRecord).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.bStop).getVisibility());
		// While idle, pause is GONE, not just INVISIBLE, so it takes no room.
		assertEquals(View.GONE, a.findViewById(R.id.bPause).getVisibility());
		for (int id : new int[] {R.id.bFiletype, R.id.bQuality, R.id.bGain, R.id.bStopTimer, R.id.lDuration, R.id.lSize, R.id.lDiskSpace, R.id.lFilename}) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
		assertTrue(((TextView) a.findViewById(R.id.bFiletype)).getText().length() > 0);
	}
}
