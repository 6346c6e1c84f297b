package yuku.perekammp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Surface;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import yuku.perekammp3.sv.RecordService;

import static org.robolectric.Shadows.shadowOf;

/** What Android does around the program in Robolectric: the microphone, services created when bound or started, started intents delivered. */
public class Device {
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	static final Map<String, IBinder> binders = new HashMap<>();
	static int startId;
	/** The AAC profile the program last configured the encoder for. */
	static volatile int aacProfile;

	/** The microphone, the AAC encoder and the recording service, as a device has them when the launcher starts the app. */
	public static void boot() {
		services.clear();
		binders.clear();
		PacedMicrophone.install();
		// the device's AAC encoder: a plain copy of the PCM it is given, in frames of at most 2048 bytes
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override public void process(ByteBuffer in, ByteBuffer out) {
				out.put(in);
			}

			@Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				aacProfile = format.getInteger(MediaFormat.KEY_AAC_PROFILE);
			}
		}));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18); // 1 GiB free of 4 GiB
		service(RecordService.class);
	}

	/** The service, created on first use and handed to bindService callers. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> c) {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<? extends Service> sc = services.get(c.getName());
		if (sc == null) {
			sc = Robolectric.buildService(c).create();
			services.put(c.getName(), sc);
			try {
				IBinder binder = sc.get().onBind(new Intent(app, c));
				if (binder != null) {
					binders.put(c.getName(), binder);
					shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, c), binder);
				}
			} catch (RuntimeException e) {
				// a service that cannot be bound
			}
		}
		return (T) sc.get();
	}

	/** Runs the main looper for the given time, delivering started services' intents as they come. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				try {
					service(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				services.get(i.getComponent().getClassName()).withIntent(i).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the device until the condition holds, failing after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			run(100);
		}
	}

	/** A tap on the screen's view, then the device runs a moment. */
	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		run(200);
	}

	/** A tap on the settings page's preference with this key. */
	public static void click(PreferenceFragment f, int keyRes) {
		f.findPreference(f.getString(keyRes)).performClick(f.getPreferenceScreen());
		run(100);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** The last showing dialog with this title, or whose content starts with it; null if none. */
	public static MaterialDialog shown(String text) {
		MaterialDialog r = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!(d instanceof MaterialDialog) || !d.isShowing()) continue;
			TextView t = ((MaterialDialog) d).getTitleView(), m = ((MaterialDialog) d).getContentView();
			if (t != null && text.equals(t.getText().toString()) || m != null && m.getText().toString().startsWith(text)) r = (MaterialDialog) d;
		}
		return r;
	}

	public static void press(MaterialDialog d, DialogAction which) {
		d.getActionButton(which).performClick();
		run(200);
	}

	/** Taps the first item of the latest list dialog whose text starts with this. */
	public static void pick(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof MaterialDialog) {
			MaterialDialog md = (MaterialDialog) d;
			RecyclerView rv = md.getRecyclerView();
			rv.measure(0, 0);
			rv.layout(0, 0, 1000, 10000);
			int i = 0;
			while (!md.getItems().get(i).toString().startsWith(text)) i++;
			rv.findViewHolderForAdapterPosition(i).itemView.performClick();
		} else {
			ListView lv = ((AlertDialog) d).getListView();
			int i = 0;
			while (!lv.getAdapter().getItem(i).toString().startsWith(text)) i++;
			shadowOf(lv).performItemClick(i);
		}
		run(100);
	}

	/** A file of recognisable bytes (only its name tells its type), with its date, and its duration as the device's player reads it. */
	public static File recording(File dir, String name, int bytes, long modified, int seconds) throws IOException {
		dir.mkdirs();
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++) b[i] = (byte) (i * 7 + name.hashCode());
		File f = new File(dir, name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(b);
		}
		if (!f.setLastModified(modified)) throw new IOException("cannot date " + f);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
		return f;
	}

	/** BroadcastReceiver.peekService as Android answers it: the binder of a running service, else null (named in robolectric.properties). */
	@Implements(BroadcastReceiver.class)
	public static class PeekService extends ShadowBroadcastReceiver {
		@Implementation protected IBinder peekService(Context context, Intent service) {
			return service.getComponent() == null ? null : binders.get(service.getComponent().getClassName());
		}
	}
}
