/*
 * Reacts to connectivity broadcasts by starting pending uploads when the network is acceptable and
 * cancelling the upload otherwise. isConnectionOk sorts the network into one of three states. It
 * always accepts an unmetered connection, but accepts a metered one only when the upload-network
 * preference equals the any-network value. The receiver switches itself off through setEnabled
 * once a usable connection finds nothing to upload.
 */
package yuku.perekammp3.br;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

	public static final int CC_STATE_OFF = 1;
	public static final int CC_STATE_MOBILE_ETC = 2;
	public static final int CC_STATE_WIFI_ETC = 3;

	@Override public void onReceive(Context context, Intent intent) {
		final ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		final NetworkInfo ni = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(cm, intent);
		if (ni != null) {
			AppLog.d(TAG, "@@onReceive isConnectedOrConnecting=" + ni.isConnectedOrConnecting() + " isConnected=" + ni.isConnected());
		} else {
			AppLog.d(TAG, "@@onReceive ni is null");
		}

		if (isConnectionOk(cm, ni)) {
			if (UploadService.hasPendingUploads()) {
				UploadService.startUploadService();
			} else {
				// Nothing is left to upload, so this stops receiving connectivity broadcasts. The
				// boot/alarm receiver turns it back on when uploads are pending.
				setEnabled(false);
			}
		} else {
			UploadService.cancelUpload(null);
		}
	}

	public static boolean isConnectionOk(ConnectivityManager cm, NetworkInfo activeNetworkInfo) {
		// get active network info if not provided
		if (activeNetworkInfo == null) {
			activeNetworkInfo = cm.getActiveNetworkInfo();
		}

		int ccState;

		// A missing network, or one that is still connecting but not yet connected, counts as off.
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
			ccState = CC_STATE_OFF;
		} else {
			if (ConnectivityManagerCompat.isActiveNetworkMetered(cm)) {
				ccState = CC_STATE_MOBILE_ETC;
			} else {
				ccState = CC_STATE_WIFI_ETC;
			}
		}

		// Example: a metered connection with the preference set to anything other than the
		// any-network value returns false, and the off state always returns false.
		if (ccState != CC_STATE_WIFI_ETC) {
			if (ccState == CC_STATE_MOBILE_ETC) {
				if (App.context.getString(R.string.pref_uploadNetwork_value_anyNetwork).equals(Preferences.getString(R.string.pref_uploadNetwork_key, R.string.pref_uploadNetwork_default))) {
					// allow use of mobile network ONLY if the setting is on "any network"
					return true;
				}
			}
			// connection not ok
			return false;
		}

		return true;
	}

	public static void setEnabled(boolean enabled) {
		AppLog.d(TAG, "@@setEnabled " + enabled);
		final Context context = App.context;
		ComponentName component = new ComponentName(context, ConnectivityChangeReceiver.class);
		// DONT_KILL_APP keeps the app process running while the component's enabled state changes.
		context.getPackageManager().setComponentEnabledSetting(component, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
