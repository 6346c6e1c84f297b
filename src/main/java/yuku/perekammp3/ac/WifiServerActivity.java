/*
 * Decides whether the device is on a Wi-Fi network or running a hotspot; if so, it starts and
 * binds the HTTP server service and shows the URLs where the server can be reached, and if not, it
 * offers to open Wi-Fi settings and then closes. refreshDisplay redraws the text from the bound
 * service's status. It runs on create, when the service connects, on each status broadcast from
 * the service and on each connectivity change. onDestroy undoes the binding and the receivers only
 * when onCreate set them up. The stop button stops the service and closes the screen.
 */
package yuku.perekammp3.ac;

import android.content.BroadcastReceiver;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.reflect.Method;
import java.util.List;

import yuku.afw.V;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.ac.base.BaseActivity;
import yuku.perekammp3.sv.HttpdService;
import yuku.perekammp3.sv.HttpdService.HttpdStatus;
import yuku.perekammp3.util.AppLog;

public class WifiServerActivity extends BaseActivity {
	static final String TAG = WifiServerActivity.class.getSimpleName();

	/**
	 * Null until onServiceConnected runs and again after a disconnect; refreshDisplay blanks all
	 * text while it is null.
	 */
	HttpdService service;
	Button bStop;
	TextView tInstructions1, tInstructions2, tInstructions3, tOtherAddresses;

	/**
	 * Set only when onCreate bound the service and registered both receivers, so onDestroy never
	 * unbinds or unregisters what was never registered.
	 */
	boolean bindingNeedsCleanup;
	/**
	 * SSID of the joined network or of the hotspot; it is shown in the first instruction line.
	 */
	String currentSsid;

	public static Intent createIntent() {
		return new Intent(App.context, WifiServerActivity.class);
	}

	@Override protected void onCreate(final Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_wifiserver);

		bStop = V.get(this, R.id.bStop);
		tInstructions1 = V.get(this, R.id.tInstructions1);
		tInstructions2 = V.get(this, R.id.tInstructions2);
		tInstructions3 = V.get(this, R.id.tInstructions3);
		tOtherAddresses = V.get(this, R.id.tOtherAddresses);

		bStop.setOnClickListener(bStop_click);

		{ // check if wi-fi connected nicer...
			final WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			// 1 means client Wi-Fi is enabled, 2 means the hotspot is enabled and 0 means neither;
			// the hotspot check runs only when client Wi-Fi is off.
			final int wifiOn = wm.isWifiEnabled()
					? 1
					: WifiManagerReflections.isWifiApEnabled(wm)
					? 2
					: 0;
			AppLog.d(TAG, "wifiOn: " + wifiOn);

			boolean wifiConnected = wifiOn != 0;
			// Runs once; each failed check breaks out with wifiConnected false and skips the rest.
			do {
				if (wifiOn == 0) break;

				final WifiInfo wi = wm.getConnectionInfo();
				AppLog.d(TAG, "connectionInfo: " + wi);
				if (wi == null) {
					wifiConnected = false;
					break;
				}

				if (wifiOn == 1) {
					final String ssid = wi.getSSID();
					AppLog.d(TAG, "ssid: " + ssid);
					// An empty SSID, "<unknown ssid>" or "0x" counts as not joined to any network.
					if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid) || "0x".equalsIgnoreCase(ssid)) {
						wifiConnected = false;
						break;
					}
					currentSsid = ssid;
				} else {
					final WifiConfiguration wc = WifiManagerReflections.getWifiApConfiguration(wm);
					AppLog.d(TAG, "wc: " + wc);
					if (wc == null) {
						wifiConnected = false;
						break;
					}
					currentSsid = wc.SSID;
				}
			} while (false); // here is when you can use do-break :D

			AppLog.d(TAG, "wifiConnected: " + wifiConnected);

			if (wifiConnected) {
				// The service is both started and bound, so unbinding in onDestroy alone does not
				// stop it; only the stop button calls stopService.
				startService(HttpdService.createIntent());
				bindService(HttpdService.createIntent(), sc, BIND_AUTO_CREATE);
				// This receiver goes through App.getLbm() and the network receiver goes through
				// the activity, so onDestroy must unregister each one in the same place.
				App.getLbm().registerReceiver(wifiServerStatusChangeReceiver, new IntentFilter(HttpdService.STATUS_CHANGED_ACTION));
				registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				bindingNeedsCleanup = true;
			} else {
				// Any dismissal of the dialog finishes the activity, including the dismissal after
				// Wi-Fi settings is opened.
				new MaterialDialog.Builder(this)
				.content(R.string.wifiserver_wifi_is_not_connected)
				.positiveText(R.string.wifiserver_goto_wifi_settings)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override public void onPositive(final MaterialDialog dialog) {
						final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						try {
							startActivity(intent);
						} catch (final ActivityNotFoundException e) {
							// ignore
						}
					}
				})
				.dismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(final DialogInterface dialog) {
						finish();
					}
				})
				.show();
			}
		}

		// On the first call service is still null, so the text stays blank until
		// onServiceConnected calls this again.
		refreshDisplay();
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		if (bindingNeedsCleanup) {
			unbindService(sc);
			App.getLbm().unregisterReceiver(wifiServerStatusChangeReceiver);
			unregisterReceiver(networkChangeReceiver);
		}
	}

	ServiceConnection sc = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name, final IBinder binder) {
			service = HttpdService.fromBinder(binder);
			refreshDisplay();
		}

		@Override public void onServiceDisconnected(final ComponentName name) {
			service = null;
		}
	};

	BroadcastReceiver wifiServerStatusChangeReceiver = new BroadcastReceiver() {
		@Override public void onReceive(final Context context, final Intent intent) {
			refreshDisplay();
		}
	};

	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override public void onReceive(final Context context, final Intent intent) {
			refreshDisplay();
		}
	};

	/**
	 * Every branch sets all four text views, so no text from an earlier status remains on screen.
	 */
	void refreshDisplay() {
		if (service == null) {
			tInstructions1.setText("");
			tInstructions2.setText("");
			tInstructions3.setText("");
			tOtherAddresses.setText("");
			return;
		}

		final HttpdStatus status = service.getStatus();
		switch (status) {
			case NOT_STARTED: {
				tInstructions1.setText(R.string.wifiserver_status_probably_not_started);
				tInstructions2.setText("");
				tInstructions3.setText("");
				tOtherAddresses.setText("");
				break;
			}
			case RUNNING: {
				final List<String> addresses = service.getIpAddresses();
				// A running server with no address to show is reported the same way as ERROR.
				if (addresses.size() == 0) {
					tInstructions1.setText(R.string.wifiserver_status_error);
					tInstructions2.setText("");
					tInstructions3.setText("");
					tOtherAddresses.setText("");
					return;
				}

				// The first address gives the main URL; each later one is listed as another
				// address.
				final String bestAddress = addresses.get(0);

				tInstructions1.setText(getString(R.string.wifiserver_status_instructions1_phrase, currentSsid));
				tInstructions2.setText(R.string.wifiserver_status_instructions2);
				tInstructions3.setText(getString(R.string.wifiserver_status_instructions3_phrase, "http://" + bestAddress + ":7112"));

				if (addresses.size() == 1) {
					tOtherAddresses.setText("");
				} else {
					final String otherAddresses = "http://" + TextUtils.join(":7112\nhttp://", addresses.subList(1, addresses.size())) + ":7112";
					tOtherAddresses.setText(getString(R.string.wifiserver_status_other_addresses, otherAddresses));
				}
				break;
			}
			case STOPPED: {
				tInstructions1.setText(R.string.wifiserver_status_stopped);
				tInstructions2.setText("");
				tInstructions3.setText("");
				tOtherAddresses.setText("");
				break;
			}
			case ERROR: {
				tInstructions1.setText(R.string.wifiserver_status_error);
				tInstructions2.setText("");
				tInstructions3.setText("");
				tOtherAddresses.setText("");
				break;
			}
		}
	}

	final View.OnClickListener bStop_click = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			// The service has to be stopped explicitly because it was started; onDestroy then
			// unbinds it.
			stopService(HttpdService.createIntent());
			finish();
		}
	};

	/**
	 * Accesses hidden WifiManager methods for the wi-fi hotspot via reflection.
	 */
	static class WifiManagerReflections {
		static Method isWifiApEnabled;
		static Method getWifiApConfiguration;

		static {
			// If the first lookup throws, the second is never tried, so both fields stay null and
			// both helpers return their fallback values.
			try {
				isWifiApEnabled = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
				isWifiApEnabled.setAccessible(true);

				getWifiApConfiguration = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
				getWifiApConfiguration.setAccessible(true);
			} catch (final NoSuchMethodException e) {
				AppLog.e(WifiServerActivity.TAG, "a reflected method is not found", e);
			}
		}

		/**
		 * Returns false when the method was not found or the call throws, so onCreate then treats
		 * the hotspot as off.
		 */
		public static boolean isWifiApEnabled(final WifiManager manager) {
			if (isWifiApEnabled == null) {
				return false;
			}

			try {
				final Object ret = isWifiApEnabled.invoke(manager);
				// A null result fails the unboxing cast; the catch below handles that, and the
				// method returns false.
				return (Boolean) ret;
			} catch (final Exception e) {
				AppLog.e(WifiServerActivity.TAG, "isWifiApEnabled invocation error", e);
			}

			return false;
		}

		/**
		 * Returns null when the method was not found or the call fails, and onCreate then treats
		 * the device as not connected.
		 */
		public static WifiConfiguration getWifiApConfiguration(final WifiManager manager) {
			if (getWifiApConfiguration == null) {
				return null;
			}

			try {
				final Object ret = getWifiApConfiguration.invoke(manager);
				return (WifiConfiguration) ret;
			} catch (final Exception e) {
				AppLog.e(WifiServerActivity.TAG, "getWifiApConfiguration invocation error", e);
			}

			return null;
		}
	}
}
