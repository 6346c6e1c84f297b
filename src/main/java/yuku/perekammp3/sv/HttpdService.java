/*
 * Runs a small HTTP server inside an Android service that serves the recordings directory. The
 * root path returns an HTML page listing recordings newest first, and other paths stream the named
 * file as a download. onStartCommand creates and starts the server once and posts an ongoing
 * notification; onDestroy stops the server and cancels that notification. Each status change is
 * stored and announced with STATUS_CHANGED_ACTION, so clients that reach the service through
 * fromBinder can reread getStatus. getIpAddresses lists IPv4 addresses ordered so that wlan
 * interfaces and the interface matching the Wi-Fi MAC come first.
 */
package yuku.perekammp3.sv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import yuku.androidcrypto.Digester;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.WifiServerActivity;
import yuku.perekammp3.model.RecordSettings.FileType;
import yuku.perekammp3.util.AppLog;

/**
 * This service listens on a port (TCP 7112) to provide the files saved in
 * the output directory.
 */
public class HttpdService extends Service {
	public static final String TAG = HttpdService.class.getSimpleName();

	/**
	 * Sent by setStatus on every change with no extras, so receivers must call getStatus to learn
	 * the new value.
	 */
	public static final String STATUS_CHANGED_ACTION = HttpdService.class.getName() + ".action.STATUS_CHANGED";

	/**
	 * NOT_STARTED is set in onCreate, RUNNING after a successful start, ERROR when start throws
	 * IOException, and STOPPED in onDestroy.
	 */
	public enum HttpdStatus {
		NOT_STARTED,
		RUNNING,
		STOPPED,
		ERROR,
	}

	/**
	 * Null until the first onStartCommand and never cleared afterwards, so later start commands do
	 * not create a second server.
	 */
	Httpd server;
	HttpdStatus status = HttpdStatus.NOT_STARTED;

	/**
	 * The field is written before the broadcast, so a receiver that calls getStatus sees the new
	 * value.
	 */
	public void setStatus(HttpdStatus status) {
		this.status = status;
		App.getLbm().sendBroadcast(new Intent(STATUS_CHANGED_ACTION));
	}

	/**
	 * Returns null for any binder that onBind did not create.
	 */
	public static HttpdService fromBinder(IBinder binder) {
		return binder instanceof HttpdBinder? ((HttpdBinder) binder).getService(): null;
	}

	static class HttpdBinder extends Binder {
		final HttpdService service;

		HttpdBinder(HttpdService service) {
			this.service = service;
		}

		public HttpdService getService() {
			return service;
		}
	}

	public HttpdStatus getStatus() {
		return status;
	}

	@Override public IBinder onBind(final Intent intent) {
		return new HttpdBinder(this);
	}

	@Override public void onCreate() {
		super.onCreate();

		setStatus(HttpdStatus.NOT_STARTED);
	}

	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);

		// The field is set before start, so even a failed start is not retried on later start
		// commands.
		if (this.server == null) {
			final Httpd server = new Httpd(this, 7112, U.getRecordingDir());
			this.server = server;
			try {
				{ // add notification
					// Request code 1 with FLAG_UPDATE_CURRENT reuses the same pending intent
					// across starts.
					final PendingIntent pi = PendingIntent.getActivity(this, 1, WifiServerActivity.createIntent(), PendingIntent.FLAG_UPDATE_CURRENT);

					// Posted under tag "httpd" and id 1, the same pair onDestroy cancels.
					Notification n = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_stat_w)
					.setContentTitle(getString(R.string.notification_server_title))
					.setContentText(getString(R.string.notification_server_text))
					.setContentIntent(pi)
					.setOngoing(true)
					.build();

					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify("httpd", 1, n);
				}

				// The notification is already posted when this runs, so an IOException here leaves
				// it shown while the status becomes ERROR.
				server.start();

				setStatus(HttpdStatus.RUNNING);
			} catch (IOException e) {
				AppLog.e(TAG, "@@onStartCommand", e);
				setStatus(HttpdStatus.ERROR);
			}
		}

		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Returns list of strings like ["192.168.42.1", ...]
	 */
	public List getIpAddresses() {
		// first, try to get wifi address
		List<String> res = new ArrayList<String>();

		// Null when there is no connection info or the MAC does not split into six parts;
		// computePriority then ranks by name alone.
		final byte[] wifiMacAddress = getWifiMacBytes();
		{
			AppLog.d(TAG, "Wifi manager mac address: " + Digester.toHex(wifiMacAddress));
		}

		try {
			// toList returns null for a null enumeration, which the check below handles.
			final List<NetworkInterface> interfaces = toList(NetworkInterface.getNetworkInterfaces());
			if (interfaces != null) {
				// Each interface is paired with a precomputed priority, so the sort compares plain
				// ints.
				InterfaceComparer[] interfaceComparers = new InterfaceComparer[interfaces.size()];
				for (int i = 0; i < interfaces.size(); i++) {
					NetworkInterface intf = interfaces.get(i);
					interfaceComparers[i] = new InterfaceComparer(wifiMacAddress);
					interfaceComparers[i].networkInterface = intf;
					interfaceComparers[i].priority = interfaceComparers[i].computePriority(intf);

					AppLog.d(TAG, "- Interface: " + Digester.toHex(intf.getHardwareAddress()) + " " + intf.getName() + " value=" + interfaceComparers[i].priority);

					for (final InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
						AppLog.d(TAG, "  - Addr: " + inetAddress.toString());
					}
				}

				// Ascending order, so the lowest priority comes first; subtraction cannot overflow
				// because priorities lie between -3 and 1. Equal priorities keep their enumeration
				// order because object sorting is stable.
				Arrays.sort(interfaceComparers, new Comparator() {
					@Override public int compare(final Object object1, final Object object2) {
						return ((InterfaceComparer) object1).priority
								- ((InterfaceComparer) object2).priority;
					}
				});

				for (InterfaceComparer ic: interfaceComparers) {
					for (final InetAddress inetAddress : Collections.list(ic.networkInterface.getInetAddresses())) {
						// Loopback addresses are skipped and only IPv4 addresses are kept.
						if (inetAddress.isLoopbackAddress()) continue;
						String hostAddress = inetAddress.getHostAddress();
						if (inetAddress instanceof Inet4Address) {
							res.add(hostAddress);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops the scan, but the addresses collected so far are still returned.
			AppLog.d(TAG, "@@getIpAddresses", e);
		}
		return res;
	}

	/**
	 * Calls WifiInfo.getMacAddress through reflection; an exception or a non-string result gives
	 * null.
	 */
	private static String getMacAddress(final WifiInfo wifiInfo) {
		try {
			Method m = WifiInfo.class.getMethod("getMacAddress");
			Object res = m.invoke(wifiInfo);
			if (res instanceof String) return (String) res;
		} catch (Exception e) {
			AppLog.e(TAG, "reflection", e);
		}
		return null;
	}

	private byte[] getWifiMacBytes() {
		final WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String mac;
		if (wifiInfo != null) {
			mac = getMacAddress(wifiInfo);
		} else {
			mac = null;
		}
		if (mac == null) {
			return null;
		}

		// Expects six colon-separated hex parts, e.g. "0a:1b:2c:3d:4e:5f" becomes bytes 0x0a
		// through 0x5f.
		String[] macs = mac.split(":");
		if (macs.length != 6) {
			return null;
		}
		final byte[] macBytes = new byte[6];
		for (int i = 0; i < macBytes.length; i++) {
			// The byte cast keeps the low 8 bits, so "ff" (255) becomes -1, matching the signed
			// bytes from getHardwareAddress.
			macBytes[i] = (byte) Integer.parseInt(macs[i], 16);
		}
		return macBytes;
	}

	private class InterfaceComparer {
		final HttpdService service;
		NetworkInterface networkInterface;
		int priority;
		final byte[] macAddress;

		InterfaceComparer(byte[] macAddress) {
			this.service = HttpdService.this;
			this.macAddress = macAddress;
		}

		/**
		 * Smaller values will be at more beginning: wlan interfaces and the
		 * interface with the wifi MAC address get lower values, interfaces with
		 * another hardware address get a higher value.
		 */
		int computePriority(NetworkInterface intf) {
			// Worked values: a wlan interface with the matching MAC gives -2-1 = -3, wlan with
			// another MAC -1, another name with another MAC +1, and another name without a
			// hardware address 0.
			int value = 0;
			if (intf.getName() != null && intf.getName().startsWith("wlan")) {
				value -= 2;
			}
			if (this.macAddress != null) {
				byte[] macAddress = null;
				try {
					macAddress = intf.getHardwareAddress();
				} catch (SocketException e) {
					AppLog.e(TAG, "e", e);
				}
				if (macAddress != null) {
					if (Arrays.equals(macAddress, this.macAddress)) {
						value -= 1;
					} else {
						value += 1;
					}
				}
			}
			return value;
		}
	}

	/**
	 * Gives null rather than an empty list when the enumeration is null.
	 */
	static List toList(Enumeration enumeration) {
		return enumeration == null ? null : Collections.list(enumeration);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		AppLog.d(TAG, "@@onDestroy");

		// Stopping and cancelling happen only if a server was created, but STOPPED is set
		// regardless.
		if (this.server != null) {
			this.server.stop();
			
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel("httpd", 1);
		}
		
		setStatus(HttpdStatus.STOPPED);
	}

	public static Intent createIntent() {
		return new Intent(App.context, HttpdService.class);
	}

	/**
	 * Text after the last dot, e.g. "a.b.mp3" gives "mp3"; no dot gives "".
	 */
	private String getExtension(File f) {
		String ext = "";
		int i = f.getName().lastIndexOf('.');

		if (i != -1) {
			ext = f.getName().substring(i + 1);
		}
		return ext;
	}

	static class Httpd extends NanoHTTPD {
		final HttpdService service;
		private final File rootDir;

		public Httpd(final HttpdService service, final int port, final File rootDir) {
			super(port);
			this.service = service;
			this.rootDir = rootDir;
		}

		/**
		 * Three routes: "" or "/" gives the listing page, "/favicon.ico" gives the launcher icon,
		 * and any other path is looked up under rootDir.
		 */
		@Override public Response serve(IHTTPSession session) {
			String path = session.getUri();
			AppLog.d(TAG, "@@serve path=" + path);

			Response res = null;

			if (U.equals(path, "") || U.equals(path, "/")) {
				StringBuilder b = new StringBuilder(8192);

				// Only names for which FileType.guess is non-null are listed; a null result from
				// listFiles, e.g. an unreadable directory, shows the no-file message.
				final File[] listFiles = rootDir.listFiles(new FilenameFilter() {
					@Override public boolean accept(final File dir, final String filename) {
						return FileType.guess(filename) != null;
					}
				});
				if (listFiles != null && listFiles.length > 0) {
					Entry[] entries = new Entry[listFiles.length];
					for (int i = 0; i < listFiles.length; i++) {
						entries[i] = new Entry(this);
						entries[i].file = listFiles[i];
						entries[i].lastModified = listFiles[i].lastModified();
					}

					// sort descending
					Arrays.sort(entries, new Comparator() {
						@Override public int compare(final Object o1, final Object o2) {
							final Entry e1 = (Entry) o1;
							final Entry e2 = (Entry) o2;

							// Newer first: 2000 against 1000 returns -1, putting 2000 ahead.
							// Comparisons are used because a long difference would not fit the int
							// result.
							return e1.lastModified < e2.lastModified? 1:
								e1.lastModified == e2.lastModified? 0:
								-1;
						}
					});

					// display them
					final Date date = new Date();
					// One Date object is reused and reset for each entry before formatting.
					for (final Entry f: entries) {
						date.setTime(f.lastModified);
						final Pair<String[], Boolean> pair = U.formatRecordingFilename(f.file.getName(), date, false);
						// The link is the URL-encoded file name, which the last branch resolves
						// against rootDir when clicked.
						b.append(String.format("<div class='recording_item'><a href='%s'>%s %s</a> <span class='filesize'>%s %s</span></div><div class='line_thin'></div>%n",
							Uri.encode(f.file.getName()),
							pair.first[0],
							pair.first[1],
							U.formatOutputSize(f.file.length()),
							service.getExtension(f.file)
						));
					}
				} else {
					b.append(service.getString(R.string.wifi_server_no_file));
				}

				String html;
				try {
					// Placeholders in double braces are replaced in the raw template, and
					// String.replace substitutes every occurrence.
					html = U.inputStreamUtf8ToString(service.getResources().openRawResource(R.raw.template));
				} catch (IOException e) {
					html = "Should not happen: " + e.getMessage();
				}
				html = html.replace("{{page_title}}", service.getString(R.string.wifi_server_page_title,
					Build.MANUFACTURER + " " + Build.MODEL
					))
					.replace("{{app_name}}", service.getString(R.string.app_name))
					.replace("{{brought_to_you}}", service.getString(R.string.wifi_brought_to_you,
						"<a href='https://play.google.com/store/apps/details?id=" + service.getPackageName() + "'>" + service.getString(R.string.app_name) + "</a>"))
					.replace("{{recording_list_title}}", service.getString(R.string.wifi_recording_list_title))
					.replace("{{recordings}}", b)
				;

				res = new Response(Status.OK, "text/html", html);
			}  else if (path.equals("/favicon.ico")) {
				InputStream is = service.getResources().openRawResource(R.mipmap.ic_launcher);
				res = new Response(Status.OK, "image/png", is);
			} else {
				// The request path is joined under rootDir and may contain ".." segments;
				// isInRootDir checks the resolved result.
				File file = new File(rootDir, path);

				// The type is guessed from the name alone and decides the Content-Type given by
				// FileType.mimetype.
				FileType type = FileType.guess(file.getName());
				FileInputStream fis;
				try {
					// only files inside the root directory are served
					if (!isInRootDir(file)) {
						throw new FileNotFoundException(file.toString());
					}
					fis = new FileInputStream(file);
					res = new Response(Status.OK, FileType.mimetype(type), fis);

					// The UTF-8 percent-encoded filename* form makes browsers save the download
					// under its own name, non-ASCII characters included.
					res.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + Uri.encode(file.getName()));
				} catch (FileNotFoundException e) {
					AppLog.e(TAG, "Cannot serve file because of file not found: " + file, e);
					// A missing file and a path outside the root both give the same 404 response.
					res = new Response(Status.NOT_FOUND, "text/plain", file + " not found");
				}
			}

			return res;
		}

		private boolean isInRootDir(File file) {
			try {
				// Canonical paths resolve ".." and symlinks; the added separator keeps a sibling
				// such as "/rec2" from matching root "/rec" and also rejects the root itself. A
				// resolution failure counts as outside.
				return file.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Holds each file with its modification time read once, so sorting does not query the file
		 * system again.
		 */
		static class Entry {
			final Httpd httpd;
			File file;
			long lastModified;

			Entry(Httpd httpd) {
				this.httpd = httpd;
			}
		}
	}
}
