/*
 * Carries out a saved plugin action when the fire-setting broadcast arrives. After checking the
 * broadcast action, it scrubs the intent and bundle. For a valid action bundle it maps the stored
 * action string to a recording-operation pending intent and sends it at once.
 */
package yuku.perekammp3.locale.br;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.br.RecordingOperationReceiver.Source;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;
import yuku.perekammp3.util.AppLog;

public final class FireReceiver extends BroadcastReceiver {
	private static final String TAG = FireReceiver.class.getSimpleName();

    /**
     * @param context
     *            The context the receiver is running in.
     *
     * @param intent
     *            The intent being received; typically from the AC.
     */
	@Override public void onReceive(final Context context, final Intent intent) {
		// Broadcasts with any other action are ignored before any extras are touched.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}
		// Scrub before reading extras. A bundle that fails isActionBundle is dropped and no action
		// is taken.
		BundleScrubber.clearIfUnreadable(intent);

		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.clearIfUnreadable(bundle);

		if (!PluginBundleManager.isActionBundle(bundle)) {
			return;
		}

		// okay, the data is good.
		PendingIntent pendingIntent = null;

		String action = bundle.getString("yuku.perekammp3.locale.extra.ACTION");
		// The four strings match those written by the fire edit screen's adapter; any other value
		// leaves pendingIntent null, so nothing is sent.
		switch (action) {
			case "record":
				pendingIntent = RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.RECORD", Source.widget, false);
				break;
			case "pause":
				pendingIntent = RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.PAUSE", Source.widget, false);
				break;
			case "resume":
				pendingIntent = RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.RESUME", Source.widget, false);
				break;
			case "stop":
				pendingIntent = RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.STOP", Source.widget, false);
				break;
		}

		// A cancelled pending intent is only logged; the receiver returns normally either way.
		if (pendingIntent != null) try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			AppLog.e(TAG, "on fire receiver", e);
		}
	}
}
