/*
 * Static helpers that use the running package name and device build values: they decide which
 * edition this is, open store pages for the full edition, and assemble a RecordSettings from
 * stored preferences for a new recording. The store to open is chosen from the market string
 * resource. The record settings combine the calibration result and the audio-source string that
 * App wrote with user-set overrides.
 */
package yuku.perekammp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;

public class S {
	public static final String TAG = S.class.getSimpleName();
	
	public static final String PACKAGENAME_full = "com.brivador.full"; //$NON-NLS-1$
	public static final String PACKAGENAME_lite = "com.brivador.lite"; //$NON-NLS-1$
	
	/**
	 * Package-private so App's calibration can read the device name through this one method.
	 */
	static String getBuildDevice() {
		return Build.DEVICE;
	}
	
	public static Intent getRecordServiceIntent() {
		return new Intent(App.context, RecordService.class);
	}
	
	public static boolean isLiteInstalled() {
		try {
			// A missing package throws NameNotFoundException, which is turned into false.
			PackageInfo pi = App.context.getPackageManager().getPackageInfo(PACKAGENAME_lite, 0);
			if (pi != null) return true;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return false;
	}
	
	public static boolean isConsideredFull() {
		String myPackageName = App.context.getPackageName();
		
		// The dot in the prefix check matters: "com.brivador.full.debug" counts as full, but
		// "com.brivador.fullx" does not. The two other prefixes match without a dot.
		return myPackageName.equals(PACKAGENAME_full)
		    || myPackageName.startsWith(PACKAGENAME_full + ".")
		    || myPackageName.startsWith("yuku.audiorecorder.app")
		    || myPackageName.startsWith("com.mobiroo.n.yuku.audiorecorder.app");
	}

	public static void openMarketFull(Activity activity) {
		// The store is picked by substring of the market resource: tstore, then samsungapps, and
		// any other value goes to Google Play.
		final String market = activity.getString(R.string.market);
		if (market.contains("tstore")) { //$NON-NLS-1$
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tsto.re/0000295640")); //$NON-NLS-1$
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} else if (market.contains("samsungapps")) { //$NON-NLS-1$
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/yuku.mp3recorder.full")); //$NON-NLS-1$
			int addFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP; // launch from non-activity
			// FLAG_INCLUDE_STOPPED_PACKAGES came with API 12; the check also lets API 11 through.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// v11 and up
				addFlags |= Intent.FLAG_INCLUDE_STOPPED_PACKAGES;
			}
			// addFlags keeps any flags already on the intent, while the tstore branch replaces
			// them with setFlags.
			intent.addFlags(addFlags);
			
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// A missing Samsung store app leads to a dialog instead of a crash.
				new MaterialDialog.Builder(activity).content("Samsung Apps is not available on this device (when trying to open samsungapps://ProductDetail/yuku.mp3recorder.full).").positiveText(R.string.mp3recorder_util_class_warning_title).show(); //$NON-NLS-1$
			}
		} else { // google
			openGooglePlay(activity, PACKAGENAME_full);
		}
	}
	
	public static void openGooglePlay(Activity activity, String packageName) {
		String builderUtmSource = activity.getString(R.string.market);
		
		try {
			// The referrer is percent-encoded so it stays one query parameter. For this package p
			// and market m, it decodes to utm_source=other_app&utm_medium=p-m.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dother_app%26utm_medium%3D" + App.context.getPackageName() + "-" + builderUtmSource))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (ActivityNotFoundException e1) {
			new MaterialDialog.Builder(activity).content(R.string.mp3recorder_failed_to_install).positiveText(R.string.mp3recorder_util_class_warning_title).show();
		}
	}
	
	/**
	 * True only for these three ABIs, so plain armeabi and every other ABI count as not powerful.
	 */
	public static boolean isDevicePowerful() {
		return U.equals(Build.CPU_ABI, "armeabi-v7a") //$NON-NLS-1$
			|| U.equals(Build.CPU_ABI, "x86") //$NON-NLS-1$
			|| U.equals(Build.CPU_ABI, "mips"); //$NON-NLS-1$
	}
	
	public static RecordSettings buildRecordSettingsFromPreferences() {
		AppConfig config = AppConfig.get();
		
		// Falls back to 44100 when calibration has never stored a rate.
		int samplerate_fromPreferences = Preferences.getInt(Prefkey.lulus_samplerate, 44100);
		
		int audioSource_fromPreferences;
		{
			String audioSource_preference = Preferences.getString(App.context.getString(R.string.pref_audioSource_key), "1"); //$NON-NLS-1$
			// The stored string is the numeric source that initMicSelection wrote, e.g. "6"
			// becomes 6. If nothing is stored, "1" is used, and a non-numeric value throws
			// NumberFormatException.
			audioSource_fromPreferences = Integer.parseInt(audioSource_preference);
		}
		
		int samplerate;
		{
			int samplerate_override = Preferences.getInt(App.context.getString(R.string.pref_samplerate_key), 0);
			
			// always samplerate-under-preferences
			samplerate = samplerate_fromPreferences;
			
			// but if a samplerate-override is set, use that instead!
			if (samplerate_override != 0) {
				samplerate = samplerate_override;
			}
		}
		
		RecordSettings.FileType filetype;
		{
			String filetypeValue = Preferences.getString(App.context.getString(R.string.pref_fileType_key));
			filetype = RecordSettings.FileType.fromPrefValue(filetypeValue);
		}
		
		int bitrate;
		{
			String bitrate_string;
			// m4a and aac read the MP4 bitrate preference, and every other type reads the general
			// bitrate preference.
			if (filetype == RecordSettings.FileType.m4a || filetype == RecordSettings.FileType.aac) {
				bitrate_string = Preferences.getString(App.context.getString(R.string.pref_bitrateMp4_key), App.context.getString(R.string.pref_bitrateMp4_default));
			} else {
				bitrate_string = Preferences.getString(App.context.getString(R.string.pref_bitrate_key), App.context.getString(R.string.pref_bitrate_default));
			}
			bitrate = Integer.parseInt(bitrate_string);
		}
		
		RecordSettings recordSettings = new RecordSettings();
		
		// The filename is generated from the file type.
		recordSettings.filename = U.getNewRecordingFilename(filetype);
		recordSettings.filetype = filetype;
		recordSettings.bitrate = bitrate;
		{
			String vorbis_quality_string = Preferences.getString(App.context.getString(R.string.pref_vorbisQuality_key), App.context.getString(R.string.pref_vorbisQuality_default));
			recordSettings.vorbis_quality = Integer.parseInt(vorbis_quality_string);
		}
		recordSettings.samplerate = samplerate;
		recordSettings.minSpaceMb = Integer.parseInt(Preferences.getString(App.context.getString(R.string.pref_lowSpaceMargin_key), App.context.getString(R.string.pref_lowSpaceMargin_default)));
		recordSettings.alternateIcon = Preferences.getBoolean(R.string.pref_alternateIcon_key, R.bool.pref_alternateIcon_default);
		recordSettings.hideNotification = Preferences.getBoolean(R.string.pref_hideNotification_key, R.bool.pref_hideNotification_default);
		// 600 seconds, which is ten minutes, when the config's limit_time is set, and 0 otherwise.
		recordSettings.maxTrialRecordSeconds = config.limit_time? 600: 0;
		{
			String wakelockType_string = Preferences.getString(App.context.getString(R.string.pref_wakelockType_key), App.context.getString(R.string.pref_wakelockType_default));
			int wakelockType = RecordSettings.wakelockType_toInt(wakelockType_string);
			recordSettings.wakelockType = wakelockType;
		}
		{
			String bufferSizeMult_string = Preferences.getString(App.context.getString(R.string.pref_bufferSizeMult_key), App.context.getString(R.string.pref_bufferSizeMult_default));
			int bufferSizeMult = Integer.parseInt(bufferSizeMult_string);
			recordSettings.bufferSizeMult = bufferSizeMult;
		}
		
		// Gain is stored in decibels and converted to a multiplier; if nothing is stored, 0 dB is
		// used.
		recordSettings.gainMult = U.dbToMult(Preferences.getFloat(App.context.getString(R.string.pref_gain_key), 0.f));
		
		recordSettings.audioSource = audioSource_fromPreferences;
		
		{
			boolean pref_monoAsStereo = Preferences.getBoolean(App.context.getString(R.string.pref_monoAsStereo_key), false);
			// With mono-as-stereo on, the channel config asks for stereo input instead of mono.
			if (pref_monoAsStereo) {
				recordSettings.channelConfig = AudioFormat.CHANNEL_IN_STEREO;
			} else {
				recordSettings.channelConfig = AudioFormat.CHANNEL_IN_MONO;
			}
		}
		
		return recordSettings;
	}
}
