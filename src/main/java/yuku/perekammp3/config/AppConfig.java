/*
 * Reads build-time feature flags from the build_config XML resource into one cached instance whose
 * public fields callers read directly. get() parses the resource once through loadConfig and
 * reuses the result afterwards, and any parse failure surfaces as a RuntimeException. Each
 * recognised start tag sets one field from one attribute, and flags missing from the XML keep the
 * field defaults declared here. The mp3 flag is a string rather than a boolean, so canChooseMp3
 * can combine it with a runtime preference that enableMp3 sets.
 */
package yuku.perekammp3.config;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.storage.Prefkey;

/**
 * Represents build_config.xml.
 */
public class AppConfig {
	public static final String TAG = AppConfig.class.getSimpleName();

	/**
	 * Kept as a string: "true" and "false" are fixed answers, and any other value lets the stored
	 * preference decide.
	 */
	private static final String FILETYPE_ENABLED_MP3_DEFAULT = "false";
	private static final boolean EXPERIMENTAL_ACCESS_DEFAULT = true;
	private static final boolean PRIVACY_POLICY_SMARTPASS_DEFAULT = false;
	private static final boolean ABOUT_REMOVE_LINKS_DEFAULT = false;
	private static final boolean STEREO_WARNING_NOLINKS_DEFAULT = false;
	private static final boolean HELP_FAQ_SHOW_DEFAULT = true;
	private static final boolean BRIDGE_PAGE_ENABLED_DEFAULT = false;

	public String filetype_enabled_mp3 = FILETYPE_ENABLED_MP3_DEFAULT;
	public boolean experimental_access = EXPERIMENTAL_ACCESS_DEFAULT;
	public boolean privacy_policy_smartpass = PRIVACY_POLICY_SMARTPASS_DEFAULT;
	/**
	 * limit_time and menu_buy have no named default; they stay false when their tag or attribute
	 * is absent.
	 */
	public boolean limit_time;
	public boolean menu_buy;
	public boolean about_remove_links = ABOUT_REMOVE_LINKS_DEFAULT;
	public boolean stereo_warning_nolinks = STEREO_WARNING_NOLINKS_DEFAULT;
	public boolean help_faq_show = HELP_FAQ_SHOW_DEFAULT;
	public boolean bridge_page_enabled = BRIDGE_PAGE_ENABLED_DEFAULT;

	/**
	 * Set only after a full successful parse, so a failed load leaves it null and the next get()
	 * tries again.
	 */
	private static AppConfig lastConfig = null;

	private AppConfig() {
	}

	/**
	 * Returns the loaded app config, loading it if necessary.
	 * This will be executed very fast if previously called, because of caching.
	 */
	public static AppConfig get() {
		if (lastConfig != null) {
			return lastConfig;
		}

		try {
			// The resource lookup needs App.context to be set before the first call.
			XmlResourceParser xml = App.context.getResources().getXml(R.xml.build_config);
			lastConfig = loadConfig(xml);
			return lastConfig;
		} catch (Exception e) {
			throw new RuntimeException("error in loading build config", e);
		}
	}

	/**
	 * @return an instance copy of the buildconfig
	 */
	private static AppConfig loadConfig(XmlResourceParser parser) throws IOException, XmlPullParserException {
		AppConfig res = new AppConfig();
		// Walks every parser event until END_DOCUMENT; tags outside the switch are skipped, and if
		// a tag repeats, its last occurrence wins.
		while (true) {
			int et = parser.next();
			if (et == XmlPullParser.START_TAG) {
				switch (parser.getName()) {
					case "limit": {
						res.limit_time = parser.getAttributeBooleanValue(null, "time", false);
						break;
					}
					case "menu": {
						res.menu_buy = parser.getAttributeBooleanValue(null, "buy", false);
						break;
					}
					case "filetype_enabled": {
						// Unlike the boolean flags, a missing mp3 attribute yields null here, so
						// it is mapped back to "false".
						res.filetype_enabled_mp3 = parser.getAttributeValue(null, "mp3");
						if (res.filetype_enabled_mp3 == null) {
							res.filetype_enabled_mp3 = FILETYPE_ENABLED_MP3_DEFAULT;
						}
						break;
					}
					case "experimental": {
						res.experimental_access = parser.getAttributeBooleanValue(null, "access", EXPERIMENTAL_ACCESS_DEFAULT);
						break;
					}
					case "privacy_policy": {
						res.privacy_policy_smartpass = parser.getAttributeBooleanValue(null, "smartpass", PRIVACY_POLICY_SMARTPASS_DEFAULT);
						break;
					}
					case "about": {
						res.about_remove_links = parser.getAttributeBooleanValue(null, "remove_links", ABOUT_REMOVE_LINKS_DEFAULT);
						break;
					}
					case "stereo_warning": {
						res.stereo_warning_nolinks = parser.getAttributeBooleanValue(null, "nolinks", STEREO_WARNING_NOLINKS_DEFAULT);
						break;
					}
					case "help_faq": {
						res.help_faq_show = parser.getAttributeBooleanValue(null, "show", HELP_FAQ_SHOW_DEFAULT);
						break;
					}
					case "bridge_page": {
						res.bridge_page_enabled = parser.getAttributeBooleanValue(null, "enabled", BRIDGE_PAGE_ENABLED_DEFAULT);
						break;
					}
				}
			} else if (et == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}

		return res;
	}

	/**
	 * Turns on the mp3 enabled flag in the preferences.
	 */
	public void enableMp3() {
		Preferences.setBoolean(Prefkey.mp3enabled, true);
	}

	/**
	 * Get whether mp3 can be chosen.
	 * Notice that this is not just filetype_enabled_mp3 from build config:
	 * values other than "true" or "false" defer to the stored preference.
	 */
	public boolean canChooseMp3() {
		boolean res = false;
		// Example: "true" gives true without reading preferences, and "false" gives false even
		// after enableMp3 ran. Any other string returns the mp3enabled preference, which is false
		// until enableMp3 stores true.
		if (U.equals(this.filetype_enabled_mp3, "true")) {
			res = true;
		} else if (U.equals(this.filetype_enabled_mp3, "false")) {
			res = false; 
		} else {
			// any other value: we need to check the runtime value.
			res = Preferences.getBoolean(Prefkey.mp3enabled, false);
		}
		return res;
	}
}
