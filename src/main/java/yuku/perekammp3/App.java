/*
 * Application class that, when the process starts, seeds preference defaults, migrates an old
 * setting, picks a per-device default microphone and file type, stores a calibrated sample rate,
 * applies the preferred locale and sets up analytics. The one-time steps are guarded by preference
 * values, so later launches skip them. It also serves process-wide helpers: a shared Gson, the
 * lazily built feedback sender, the local broadcast manager and the analytics tracker. The
 * calibration sample rate and audio-source string written here are later read back by
 * S.buildRecordSettingsFromPreferences.
 */
package yuku.perekammp3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;

import yuku.afw.storage.Preferences;
import yuku.kirimfidbek.PengirimFidbek;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;

public class App extends yuku.afw.App {
	public static final String TAG = App.class.getSimpleName();
	
	/**
	 * The Gson instance is created when this holder class is first used, and the JVM's class
	 * initialisation makes that creation happen once.
	 */
	public static class GsonWrapper {
		static Gson gson = new Gson();
	}
	
	public static Gson getGson() {
		return GsonWrapper.gson;
	}
	
	private static PengirimFidbek feedbackSender;
	
	/**
	 * Each call runs the synchronized initialiser, so the sender is created on first use even if
	 * onCreate has not run that step yet.
	 */
	public static PengirimFidbek getFeedbackSender() {
		initFeedbackSender();
		return feedbackSender;
	}

	/**
	 * Synchronized, so that concurrent first calls cannot each create and activate a separate
	 * sender.
	 */
	private synchronized static void initFeedbackSender() {
		if (feedbackSender == null) {
			feedbackSender = new PengirimFidbek(context, PreferenceManager.getDefaultSharedPreferences(context));
			
			feedbackSender.activate();
			
			// The response bytes are turned into text with the platform default charset before
			// logging.
			feedbackSender.setOnSuccessListener(buf -> AppLog.e(TAG, "KirimFidbek respon: " + new String(buf, 0, buf.length))); //$NON-NLS-1$
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// check if we haven't set default values
		{
			// The flag is read from its own private preferences file, apart from the default
			// preferences.
			SharedPreferences prefs = getSharedPreferences("_has_set_default_values", MODE_PRIVATE); //$NON-NLS-1$
			boolean hasSetDefaultValues = prefs.getBoolean("_has_set_default_values", false); //$NON-NLS-1$
			if (!hasSetDefaultValues) {
				// if not, we set them
				for (int x = 0, len = SettingsV11Activity.validXmlResIds.length; x < len; x++) {
					// With readAgain true, each listed XML's defaults are applied regardless of
					// earlier calls; keys that already have values keep them.
					PreferenceManager.setDefaultValues(this, SettingsV11Activity.validXmlResIds[x], true);
				}
				
				// and sends a broadcast to notification_starter
				sendBroadcast(new Intent("yuku.mp3recorder.notification_starter.action.ENABLED_CHANGE")); //$NON-NLS-1$
			}
		}
		
		// Runs before the other steps so the free-space-unit key already has its migrated value
		// afterwards.
		migratePref_showDiskSpaceSize_to_freeSpaceUnit();
		
		initFeedbackSender(); // initialize feedback
		checkAndSaveCalibrationSuccessResult();
		
		initMicSelection();
		initFiletypeSelection();

		updateConfigurationWithPreferencesLocale();
		
		initGoogleAnalytics();
	}
	
	void migratePref_showDiskSpaceSize_to_freeSpaceUnit() {
		// Runs only while the old key exists; it is removed at the end, so the migration happens
		// once. For example, old true becomes "bytes" and old false becomes "duration".
		if (Preferences.contains("showDiskSpaceSize")) { //$NON-NLS-1$

			// get the old value
			boolean val = Preferences.getBoolean("showDiskSpaceSize", false); //$NON-NLS-1$
			
			// The edits are batched, and endEdit sits in finally so the batch is closed even if a
			// write throws.
			Preferences.beginEdit();
			try {
				// write to new key
				if (val) {
					Preferences.setString(getString(R.string.pref_freeSpaceUnit_key), "bytes"); //$NON-NLS-1$
				} else {
					Preferences.setString(getString(R.string.pref_freeSpaceUnit_key), "duration"); //$NON-NLS-1$
				}
				
				// clear old one
				Preferences.remove("showDiskSpaceSize"); //$NON-NLS-1$
			} finally {
				Preferences.endEdit();
			}
			
		}
	}
	
	/**
	 * Runs once per install. It writes the audio-source preference only for the devices listed
	 * below, and every other device keeps whatever value it had.
	 */
	private void initMicSelection() {
		// if "Per device default mic is not set" {
		if (!Preferences.getBoolean(Prefkey.perDeviceDefaultMicSet, false)) {
			// figure out default mic source based on phone model and change the value in prefkey
			String buildDevice = Build.DEVICE;
			int audioSource = -1; // no per-device default
			// Checks for null before the switch, because switching on a null String throws
			// NullPointerException.
			if (buildDevice != null) switch (buildDevice) {
				case "hammerhead": //$NON-NLS-1$
					// fall through
				case "mako": //$NON-NLS-1$
					audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
					break;
				
				case "manta": //$NON-NLS-1$
					audioSource = MediaRecorder.AudioSource.CAMCORDER;
					break;
				
				case "ghost": //$NON-NLS-1$
					audioSource = MediaRecorder.AudioSource.DEFAULT;
					break;
				
				case "vbox86p": //$NON-NLS-1$
					audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
					break;
			}
			
			// Stores the source as the string of its numeric constant, because
			// S.buildRecordSettingsFromPreferences parses it back with Integer.parseInt; the value
			// -1 matches no case and writes nothing.
			switch (audioSource) {
				case MediaRecorder.AudioSource.DEFAULT:
					Preferences.setString(getString(R.string.pref_audioSource_key), "0"); //$NON-NLS-1$
					break;
					
				case MediaRecorder.AudioSource.VOICE_RECOGNITION:
					Preferences.setString(getString(R.string.pref_audioSource_key), "6"); //$NON-NLS-1$
					break;
					
				case MediaRecorder.AudioSource.CAMCORDER:
					Preferences.setString(getString(R.string.pref_audioSource_key), "5"); //$NON-NLS-1$
					break;
			}
			
			// Set even when no device matched, so the lookup never runs again.
			Preferences.setBoolean(Prefkey.perDeviceDefaultMicSet, true);
		}
	}
	
	/**
	 * Runs once. It enables mp3 when Prefkey.versiTerakhir holds a nonzero value, then defaults to
	 * mp3 if the config allows it, otherwise to wav below JELLY_BEAN_MR2 and to m4a from that
	 * level on.
	 */
	private void initFiletypeSelection() {
		if (!Preferences.getBoolean(Prefkey.defaultFiletypeSet, false)) {
			// step 1: enable mp3 when a last version has been recorded
			if (Preferences.getInt(Prefkey.versiTerakhir, 0) != 0) {
				AppConfig.get().enableMp3();
			}
			
			// step 2: choose the default
			if (AppConfig.get().canChooseMp3()) {
				Preferences.setString(getString(R.string.pref_fileType_key), RecordSettings.FileType.mp3.prefValue);
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					Preferences.setString(getString(R.string.pref_fileType_key), RecordSettings.FileType.wav.prefValue);
				} else {
					Preferences.setString(getString(R.string.pref_fileType_key), RecordSettings.FileType.m4a.prefValue);
				}
			}
			
			Preferences.setBoolean(Prefkey.defaultFiletypeSet, true);
		}
	}
	
	/**
	 * Gets the Locale set in preferences, or device's default if none is set in preferences.
	 */
	public static Locale getLocaleFromPreferences() {
		// "DEFAULT" or a missing value falls back to the device language only, so the country is
		// dropped.
		String localeCode = Preferences.getString(context.getString(R.string.pref_locale_key), "DEFAULT"); //$NON-NLS-1$
		if (localeCode == null || "DEFAULT".equals(localeCode)) { //$NON-NLS-1$
			localeCode = Locale.getDefault().getLanguage();
		}
		
		Locale locale;
		
		// A code with a hyphen splits into language and upper-cased country, e.g. "pt-br" becomes
		// language pt with country BR. Parts after a second hyphen are ignored.
		if (localeCode.contains("-")) { //$NON-NLS-1$
			String[] pair = localeCode.split("-"); //$NON-NLS-1$
			locale = new Locale(pair[0], pair[1].toUpperCase(Locale.US));
		} else {
			locale = new Locale(localeCode);
		}
		
		return locale;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		AppLog.d(TAG, "@@onConfigurationChanged: config changed to: " + newConfig); //$NON-NLS-1$
		
		// Applies the preferred locale again after every configuration change, because the new
		// configuration can carry the device locale instead.
		updateConfigurationWithPreferencesLocale();
	}
	
	/**
	 * Decides, once, the sample rate stored under lulus_samplerate. A nonzero stored value means
	 * it has already been decided; a stored 0 makes this check run again on the next call.
	 */
	public static void checkAndSaveCalibrationSuccessResult() {
		if (Preferences.getInt(Prefkey.lulus_samplerate, 0) != 0) {
			// we're done! no need to check anything...
			AppLog.d(TAG, "Lulus kalibrasi karena sudah diset sebelumnya"); //$NON-NLS-1$
			return;
		}
		
		String deviceIni = S.getBuildDevice();
		if (deviceIni == null) {
			// Replaced with the literal "null" so the equals call below has a non-null receiver.
			deviceIni = "null"; //$NON-NLS-1$
		}
		AppLog.d(TAG, "deviceIni: " + deviceIni);
		AppLog.d(TAG, U.getBuildAndVersion());
		
		// check if it is in device_bypass_calibration.xml
		boolean bypass = false;
		int mode_samplerate = 0;
		// Mode tags set the rate for the build tags that follow them. For example, a mode-44k tag
		// followed by a build tag for this device yields 44100. A matching build tag placed before
		// any mode tag yields 0. The try-with-resources closes the parser.
		try (XmlResourceParser xr = context.getResources().getXml(R.xml.device_bypass_calibration)) {
			while (true) {
				int eventType = xr.next();
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xr.getName();
					if ("build".equals(tagName)) { //$NON-NLS-1$
						String attrDevice = xr.getAttributeValue(null, "device"); //$NON-NLS-1$
						if (deviceIni.equals(attrDevice)) {
							bypass = true;
							AppLog.d(TAG, "bypass-kalibrasi: kalibrasi dilewat berdasarkan Build.DEVICE=" + attrDevice + " mode_samplerate=" + mode_samplerate); //$NON-NLS-1$ //$NON-NLS-2$
							break;
						}
					} else if ("mode-48k".equals(tagName)) { //$NON-NLS-1$
						mode_samplerate = 48000;
					} else if ("mode-44k".equals(tagName)) { //$NON-NLS-1$
						mode_samplerate = 44100;
					} else if ("mode-22k".equals(tagName)) { //$NON-NLS-1$
						mode_samplerate = 22050;
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
		} catch (Exception e) {
			AppLog.w(TAG, "xml error", e);
			// Any parse failure is rethrown unchecked, so it propagates out of onCreate.
			throw new RuntimeException(e);
		}
		
		if (bypass) {
			AppLog.d(TAG, "Lulus kalibrasi berdasarkan bypass: " + mode_samplerate); //$NON-NLS-1$
			
			Preferences.setInt(Prefkey.lulus_samplerate, mode_samplerate);
		} else {
			AppLog.d(TAG, "CPU_ABI = " + Build.CPU_ABI); //$NON-NLS-1$
			
			// just based on CPU_ABI
			if (U.equals(Build.CPU_ABI, "armeabi")) { //$NON-NLS-1$
				// check whether 22050 Hz is supported
				if (AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) == AudioRecord.ERROR_BAD_VALUE) {
					AppLog.d(TAG, "armeabi does not support 22050, using 44100 instead");
					Preferences.setInt(Prefkey.lulus_samplerate, 44100);
				} else {
					AppLog.d(TAG, "It's supported, so we use 22050 for this armeabi");
					Preferences.setInt(Prefkey.lulus_samplerate, 22050);
				}
			} else {
				AppLog.d(TAG, "Lulus kalibrasi berdasarkan CPU_ABI: 44100"); //$NON-NLS-1$
				Preferences.setInt(Prefkey.lulus_samplerate, 44100);
			}
		}
	}
	
	/**
	 * Updates the current {@link Configuration} with the {@link Locale} in {@link Preferences}
	 */
	public static void updateConfigurationWithPreferencesLocale() {
		// The Configuration returned here is changed in place and then pushed back through
		// updateConfiguration.
		Configuration currentConfig = context.getResources().getConfiguration();
		Locale locale = getLocaleFromPreferences();
		// Updates only when the language or the country differs, so matching locales cause no
		// update.
		if (!U.equals(currentConfig.locale.getLanguage(), locale.getLanguage()) || !U.equals(currentConfig.locale.getCountry(), locale.getCountry())) {
			AppLog.d(TAG, "@@updateConfigurationWithPreferencesLocale: locale will be updated to: " + locale); //$NON-NLS-1$
			currentConfig.locale = locale;
			context.getResources().updateConfiguration(currentConfig, null);
		}
	}
	
	public static LocalBroadcastManager getLbm() {
		return LocalBroadcastManager.getInstance(context);
	}
	
	private static Tracker APP_TRACKER;

	/**
	 * The tracker lands in a static field, so getTracker returns null until onCreate reaches this
	 * step.
	 */
	void initGoogleAnalytics() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		Tracker t = analytics.newTracker(getString(R.string.google_analytics_tracking_id));
		
		t.enableExceptionReporting(true);

		t.enableAutoActivityTracking(true);
		
		APP_TRACKER = t;
		
		analytics.enableAutoActivityReports(this);
	}
	
	synchronized public Tracker getTracker() {
		return APP_TRACKER;
	}
}
