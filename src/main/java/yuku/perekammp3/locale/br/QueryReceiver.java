/*
 * Answers condition queries about the recorder's state. After validating the query bundle, it
 * increments a stored query counter and calls goAsync to keep the broadcast open. A new thread
 * then binds to the record service and maps its recording state to "yes", "pause" or "no". It
 * compares that value with the requested status and sets code 16 when they match or 17 when they
 * don't. It adds a filename variable only when the host accepts it, then finishes the result and
 * unbinds.
 */
package yuku.perekammp3.locale.br;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.locale.TaskerPlugin;
import yuku.perekammp3.locale.TaskerPlugin.Condition;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class QueryReceiver extends BroadcastReceiver {
	static final String TAG = QueryReceiver.class.getSimpleName();

    /**
     * @param intent
     *            The intent being received; typically from the AC.
     */
	@Override public void onReceive(final Context context, final Intent intent) {
		if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
			return;
		}

		BundleScrubber.clearIfUnreadable(intent);

		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.clearIfUnreadable(bundle);

		if (!PluginBundleManager.isQueryStatusBundle(bundle)) {
			return;
		}

		// okay, the data is good.

		final String conditionStatus = bundle.getString("yuku.perekammp3.locale.extra.QUERY_STATUS");
		// The stored count starts from 0 when unset and rises by one for each query that passes
		// validation.
		Preferences.setInt(Prefkey.localeQueries, Preferences.getInt(Prefkey.localeQueries, 0) + 1);

		// prepare async stuff

		final PendingResult result = goAsync();

		// The pending result stays open until result.finish runs in the service callback, which
		// lets the answer be given after onReceive has returned.
		new Thread() {
			@Override public void run() {
				AppLog.d(TAG, "Go async thread: " + Thread.currentThread().getId() + " Main: " + Looper.getMainLooper().getThread().getId());

				// BIND_AUTO_CREATE makes the bind start the service if it is not already running.
				App.context.bindService(S.getRecordServiceIntent(), new ServiceConnection() {
					@Override public void onServiceConnected(ComponentName name, IBinder service) {
						AppLog.d(TAG, "Connected. Thread: " + Thread.currentThread().getId());

						RecordService recordService = RecordService.fromBinder(service);
						// map the service's current state to a query status value
						String status = null;
						// State 3 maps to "yes" and 2 to "pause"; 1 and any other value map to
						// "no". For example, state 2 with a condition of "pause" counts as
						// satisfied.
						switch (recordService.getRecordingState()) {
							case 1:
								status = "no";
								break;
							case 2:
								status = "pause";
								break;
							case 3:
								status = "yes";
								break;
							default:
								status = "no";
						}

						AppLog.d(TAG, "currentStatus: " + status + " conditionStatus: " + conditionStatus);

						if (U.equals(status, conditionStatus)) {
							// condition satisfied
							result.setResultCode(16);
							// The variable bundle is attached to the result extras only when the
							// host's extras show that it accepts returned variables.
							if (Condition.hostSupportsVariableReturn(intent.getExtras())) {
								// provide values for Tasker
								Bundle varsBundle = new Bundle();
								varsBundle.putString("%last_recording_filename", Preferences.getString(Prefkey.lastRecordingFilename));
								TaskerPlugin.addVariableBundle(result.getResultExtras(true), varsBundle);
							}

						} else {
							// condition unsatisfied
							result.setResultCode(17);
						}
						// Finishing delivers the code and extras to the sender; it happens before
						// unbinding, once for this connection.
						result.finish();

						// Unbinding with this same connection releases the bind made for this one
						// query.
						App.context.unbindService(this);
					}

					@Override public void onServiceDisconnected(ComponentName name) {
						AppLog.d(TAG, "DIS-Connected. Thread: " + Thread.currentThread().getId());
					}
				}, Context.BIND_AUTO_CREATE);
			}
		}.start();
	}
}
