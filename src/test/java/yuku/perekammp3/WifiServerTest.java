package yuku.perekammp3;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import yuku.perekammp3.ac.WifiServerActivity;
import yuku.perekammp3.sv.HttpdService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi server: WifiServerActivity starts HttpdService on port 7112, which serves the recording folder to a browser. */
@RunWith(RobolectricTestRunner.class)
public class WifiServerTest {
	Application app;
	/**
	 * Shared by connectWifi and by the test that runs with no Wi-Fi connection.
	 */
	WifiManager wm;

	@Before public void setUp() {
		Device.boot();
		app = RuntimeEnvironment.getApplication();
		wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	/** Android destroys the service once it is stopped and unbound; here every test ends with port 7112 free. */
	@After public void stopServer() {
		// remove() returns null when a test already destroyed the controller itself, as the first
		// test does, so it is never destroyed twice.
		ServiceController<?> sc = Device.services.remove(HttpdService.class.getName());
		if (sc != null) sc.destroy();
	}

	@Test public void browserListsAndDownloadsRecordings_stopEndsServer() throws Exception {
		connectWifi("HomeNet");
		File dir = U.getRecordingDir();
		// The .mp3 is 100,000 ms older than the .wav, so it must be listed after it; the .txt is
		// newest yet must not be listed at all, so the listing filters by file kind, not by time.
		File older = Device.recording(dir, "recording-20240105-101010.mp3", 3000, 1_700_000_000_000L, 1);
		Device.recording(dir, "meeting notes.wav", 500, 1_700_000_100_000L, 1);
		Device.recording(dir, "notes.txt", 10, 1_700_000_200_000L, 1);

		// This is the instance whose status and addresses are checked below.
		HttpdService s = Device.service(HttpdService.class);
		ActivityController<WifiServerActivity> c = Robolectric.buildActivity(WifiServerActivity.class, WifiServerActivity.createIntent()).setup();
		WifiServerActivity a = c.get();
		TextView t1 = a.findViewById(R.id.tInstructions1), t3 = a.findViewById(R.id.tInstructions3);
		// Polls in steps of 100 ms until the URL line is filled or the error status shows, giving
		// up after 10 s of wall time.
		for (long end = System.currentTimeMillis() + 10000; t3.length() == 0 && !a.getString(R.string.wifiserver_status_error).contentEquals(t1.getText()) && System.currentTimeMillis() < end; ) Device.run(100);
		assertEquals(HttpdService.HttpdStatus.RUNNING, s.getStatus());
		List<?> ips = s.getIpAddresses();
		// With no address the URL line stays empty; otherwise it holds the first address with port
		// 7112.
		assertEquals(ips.isEmpty() ? "" : a.getString(R.string.wifiserver_status_instructions3_phrase, "http://" + ips.get(0) + ":7112"), t3.getText().toString());
		if (!ips.isEmpty()) assertTrue(t1.getText().toString().contains("HomeNet"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with tag "httpd" and id 1, and its content intent reopens
		// WifiServerActivity.
		Notification n = shadowOf(nm).getNotification("httpd", 1);
		assertEquals(WifiServerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		HttpURLConnection h = get("/");
		assertEquals(200, h.getResponseCode());
		String page = new String(readAll(h.getInputStream()), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<h1>" + a.getString(R.string.app_name) + "</h1>"));
		assertTrue(page.contains(a.getString(R.string.wifi_server_page_title, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)));
		// No "{{" left in the page means every template placeholder was filled.
		assertFalse(page.contains("{{"));
		// The space in the name is sent as %20; since newer must be above 0, the .wav must appear,
		// and the .mp3 must come after it.
		int newer = page.indexOf("href='meeting%20notes.wav'"), old = page.indexOf("href='recording-20240105-101010.mp3'");
		assertTrue(page, newer > 0 && old > newer); // newest first
		assertFalse(page.contains("notes.txt"));

		h = get("/favicon.ico");
		assertEquals("image/png", h.getContentType());
		byte[] png = readAll(h.getInputStream());
		// Bytes 1 to 3 of the PNG signature spell "PNG".
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));

		h = get("/recording-20240105-101010.mp3");
		assertEquals(200, h.getResponseCode());
		assertEquals("audio/mpeg", h.getContentType());
		// The header uses the extended filename* form with UTF-8 and an empty language tag.
		assertEquals("attachment; filename*=UTF-8''recording-20240105-101010.mp3", h.getHeaderField("Content-Disposition"));
		assertArrayEquals(Files.readAllBytes(older.toPath()), readAll(h.getInputStream()));

		a.findViewById(R.id.bStop).performClick();
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(HttpdService.class.getName(), stopped.getComponent().getClassName());
		// The stop button stops the service and finishes the screen.
		assertTrue(a.isFinishing());
		c.pause().stop().destroy(); // unbinds; stopped and unbound, Android destroys the service:
		// Robolectric does not destroy the service by itself, so the test does what Android would;
		// taking it out of Device.services also leaves stopServer nothing to do.
		Device.services.remove(HttpdService.class.getName()).destroy();
		assertEquals(HttpdService.HttpdStatus.STOPPED, s.getStatus());
		assertNull(shadowOf(nm).getNotification("httpd", 1));
		assertRefused();
	}

	/** Paths whose canonical form leaves the folder (.., a sibling folder sharing the name's prefix) get no file; an empty folder shows its message. */
	@Test public void pathsOutsideFolderAreNotServed_emptyFolderShowsMessage() throws Exception {
		connectWifi("HomeNet");
		File dir = U.getRecordingDir();
		Device.recording(dir.getParentFile(), "secret.mp3", 100, 1_700_000_000_000L, 1);
		// The sibling folder's path starts with the recording folder's path as a string: for a
		// folder /x/rec, /x/recX/a.mp3 begins with "/x/rec". A prefix check that omitted the
		// separator would let it through.
		Device.recording(new File(dir.getParentFile(), dir.getName() + "X"), "a.mp3", 100, 1_700_000_000_000L, 1);
		Device.service(HttpdService.class);
		Robolectric.buildActivity(WifiServerActivity.class, WifiServerActivity.createIntent()).setup();
		Device.run(300); // the start command binds the port before it returns

		String page = new String(readAll(get("/").getInputStream()), StandardCharsets.UTF_8);
		// Both files lie outside the recording folder, so the folder itself has nothing to list.
		assertTrue(page, page.contains(RuntimeEnvironment.getApplication().getString(R.string.wifi_server_no_file)));

		// The third path is a plain missing file and must get the same not-found reply as the two
		// that leave the folder.
		for (String path : new String[] {"/../secret.mp3", "/../" + dir.getName() + "X/a.mp3", "/nothing.mp3"}) {
			String res = raw(path);
			// raw() returns the status line too, so " not found" is matched there.
			assertTrue(path + ": " + res, res.contains(" not found"));
			assertFalse(path + ": " + res, res.contains("Content-Disposition") || res.contains("audio/mpeg"));
		}
	}

	/** Without a Wi-Fi connection the screen offers the Wi-Fi settings and starts no server: Wi-Fi off, or on but joined to no network. */
	@Test public void withoutWifiOffersSettingsAndStartsNothing() throws Exception {
		// Two rounds: first with Wi-Fi switched off, then with it on but joined to no network.
		for (boolean enabled : new boolean[] {false, true}) {
			wm.setWifiEnabled(enabled);
			shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance()); // "<unknown ssid>"
			ActivityController<WifiServerActivity> c = Robolectric.buildActivity(WifiServerActivity.class, WifiServerActivity.createIntent()).setup();
			Device.run(300);
			// Not even the service is created, and the port stays closed.
			assertFalse(Device.services.containsKey(HttpdService.class.getName()));
			assertRefused();

			MaterialDialog d = Device.dialog();
			assertTrue(d.isShowing());
			assertEquals(app.getString(R.string.wifiserver_wifi_is_not_connected), d.getContentView().getText().toString());
			d.getActionButton(DialogAction.POSITIVE).performClick();
			Device.run(100);
			// The dialog's positive button opens the system Wi-Fi settings and finishes the
			// screen.
			assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
			assertTrue(c.get().isFinishing());
		}
	}

	void connectWifi(String ssid) {
		// Only the enabled state and the SSID are set; the first test accepts an empty address
		// list as well as a full one.
		wm.setWifiEnabled(true);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(wi);
	}

	static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection h = (HttpURLConnection) new URL("http://127.0.0.1:7112" + path).openConnection();
		// Ten-second timeouts make a server that never answers fail the test instead of hanging
		// it.
		h.setConnectTimeout(10000);
		h.setReadTimeout(10000);
		return h;
	}

	/** The request line exactly as written, with no client in between to tidy the path. */
	static String raw(String path) throws IOException {
		try (Socket s = new Socket("127.0.0.1", 7112)) {
			s.setSoTimeout(10000);
			// Connection: close makes the server end the stream after its reply, so readAll
			// returns; ISO-8859-1 maps each byte to one character, both ways.
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return new String(readAll(s.getInputStream()), StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Only ConnectException counts as refused; any other IOException goes to the caller, and a
	 * successful connect fails the test.
	 */
	static void assertRefused() throws IOException {
		try (Socket s = new Socket("127.0.0.1", 7112)) {
			fail("port 7112 is open");
		} catch (ConnectException expected) {
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until read() returns -1 at the end of the stream; the stream is then closed here,
		// not by the caller.
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}
}
