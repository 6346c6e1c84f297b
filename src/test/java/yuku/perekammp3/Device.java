package yuku.perekammp3;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowStatFs;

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

	/** The microphone and the recording service, as a device has them when the launcher starts the app. */
	public static void boot() {
		services.clear();
		binders.clear();
		PacedMicrophone.install();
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

	/** BroadcastReceiver.peekService as Android answers it: the binder of a running service, else null (named in robolectric.properties). */
	@Implements(BroadcastReceiver.class)
	public static class PeekService extends ShadowBroadcastReceiver {
		@Implementation protected IBinder peekService(Context context, Intent service) {
			return service.getComponent() == null ? null : binders.get(service.getComponent().getClassName());
		}
	}
}
