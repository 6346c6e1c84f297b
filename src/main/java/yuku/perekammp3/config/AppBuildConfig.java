/*
 * Loads per-build feature switches from an XML resource chosen by the running package name. get
 * resolves the resource and caches the result by package name in static fields. It delegates
 * parsing to loadConfig, which pulls tags until the end of the document.
 */
package yuku.perekammp3.config;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import yuku.perekammp3.util.AppLog;

public class AppBuildConfig {
	public static final String TAG = AppBuildConfig.class.getSimpleName();
	
	public boolean limit_time;
	public Date limit_expire;
	public boolean feedback_calibration;
	public boolean menu_buy;
	
	/**
	 * These two fields together form a one-entry cache keyed by package name. They are written
	 * only after a successful load.
	 */
	private static String lastPackageName;
	private static AppBuildConfig lastConfig;
	
	public static AppBuildConfig get(Context context) {
		String packageName = context.getPackageName();
		// A hit returns the cached object without reading the resource again.
		if (packageName.equals(lastPackageName)) {
			return lastConfig;
		}
		
		String configPackageName = packageName;
		// Suffixed packages collapse to their base name. For example, "yuku.mp3recorder.full.x"
		// becomes "yuku.mp3recorder.full", which is looked up as xml resource
		// "build_config_yuku_mp3recorder_full".
		if (configPackageName.startsWith("yuku.mp3recorder.full.")) { //$NON-NLS-1$
			configPackageName = "yuku.mp3recorder.full"; //$NON-NLS-1$
		} else if (configPackageName.startsWith("yuku.mp3recorder.lite.")) { //$NON-NLS-1$
			configPackageName = "yuku.mp3recorder.lite"; //$NON-NLS-1$
		}
		
		int configId = context.getResources().getIdentifier("build_config_" + configPackageName.replace('.', '_'), "xml", packageName); //$NON-NLS-1$ //$NON-NLS-2$
		// getIdentifier returns 0 when no such resource exists. This throw sits outside the try
		// below, so it reaches the caller.
		if (configId == 0) {
			throw new RuntimeException("configPackageName not found: " + configPackageName); //$NON-NLS-1$
		}
		
		AppBuildConfig abc = null;
		try {
			abc = loadConfig(context, context.getResources().getXml(configId));
			lastConfig = abc;
			lastPackageName = packageName;
		} catch (Exception e) {
			AppLog.e(TAG, "error in loading build config", e); //$NON-NLS-1$
		}
		
		return abc;
	}

	private static AppBuildConfig loadConfig(Context context, XmlResourceParser xml) throws IOException, ParseException, XmlPullParserException {
		AppBuildConfig res = new AppBuildConfig();
		
		// Tags are matched by name wherever they appear. If a tag repeats, the later one
		// overwrites the earlier values, and unknown tags are skipped.
		while (true) {
			int ev = xml.next();
			
			// limit
			if (ev == XmlPullParser.START_TAG && "limit".equals(xml.getName())) { //$NON-NLS-1$
				res.limit_time = xml.getAttributeBooleanValue(null, "time", false); //$NON-NLS-1$
				
				String expire = xml.getAttributeValue(null, "expire"); //$NON-NLS-1$
				// Only 8-character values are parsed as yyyyMMdd; otherwise limit_expire stays
				// null. A malformed 8-character value throws ParseException, which get catches.
				if (expire != null && expire.length() == 8) {
					res.limit_expire = new SimpleDateFormat("yyyyMMdd").parse(expire); //$NON-NLS-1$
				}
				
				continue;
			}
			
			// feedback
			if (ev == XmlPullParser.START_TAG && "feedback".equals(xml.getName())) { //$NON-NLS-1$
				res.feedback_calibration = xml.getAttributeBooleanValue(null, "calibration", false); //$NON-NLS-1$
				
				continue;
			}
			
			// menu
			if (ev == XmlPullParser.START_TAG && "menu".equals(xml.getName())) { //$NON-NLS-1$
				res.menu_buy = xml.getAttributeBooleanValue(null, "buy", false); //$NON-NLS-1$
				
				continue;
			}
			
			// eof
			if (ev == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * The private constructor means instances come only from loadConfig.
	 */
	private AppBuildConfig() {
	}
}
