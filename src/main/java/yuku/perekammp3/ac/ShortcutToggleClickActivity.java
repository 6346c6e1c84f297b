/*
 * Runs as an invisible step for the toggle shortcut. It binds to RecordService and reads the
 * recording state once connected. It then sends a pending broadcast that either starts or stops
 * recording, and finishes. The bind in onCreate and the unbind in onDestroy pair up, so the
 * connection lasts only as long as the activity.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import yuku.perekammp3.App;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.br.RecordingOperationReceiver.Source;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RecordServiceHelper;

public class ShortcutToggleClickActivity extends Activity {
	public static final String TAG = ShortcutToggleClickActivity.class.getSimpleName();
	
	/**
	 * Set when the connection opens and cleared when it drops.
	 */
	RecordService service;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppLog.d(TAG, "@@onCreate");

		Intent serviceIntent = new Intent(App.context, RecordService.class);
		// BIND_AUTO_CREATE creates the service if it is not running, so onServiceConnected always
		// has an instance to query.
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

		// Nothing is shown. The toggle is driven from onServiceConnected, which then finishes.
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		AppLog.d(TAG, "@@onDestroy");
		
		unbindService(serviceConnection);
	}
	
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public void onServiceDisconnected(ComponentName name) {
			AppLog.d(TAG, "@@onServiceDisconnected");
			service = null;
		}
		
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			AppLog.d(TAG, "@@onServiceConnected");
			service = RecordService.fromBinder(binder);
			
			//# get state
			int state = RecordServiceHelper.getRecordingState(service);
			
			//# act based on state
			PendingIntent pa;
			
			// State 1 leads to the RECORD action, and every other value leads to STOP.
			if (state == 1) {
				pa = RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.RECORD", Source.widget, false);
			} else {
				pa = RecordingOperationReceiver.getPendingIntent("yuku.mp3recorder.action.STOP", Source.widget, false);
			}
			
			try {
				pa.send();
			} catch (CanceledException e) {
				AppLog.e(TAG, "on shortcut click", e);
			}

			// Finishing leads to onDestroy, which unbinds the service.
			finish();
		}
	};
}
