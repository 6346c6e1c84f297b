package yuku.perekammp3.ac;

import android.content.Intent;
import android.net.Uri;

import java.util.Iterator;
import java.util.List;

import yuku.afw.storage.Preferences;
import yuku.androidcrypto.DigestType;
import yuku.androidcrypto.Digester;
import yuku.perekammp3.R;
import yuku.perekammp3.config.AppConfig;

/**
 * Settings screen built from preference headers: pref_headers is loaded, then the Labs header may
 * be added and the FAQ and privacy links are removed or given intents.
 */
public class SettingsV11Activity extends SettingsCommonActivity {
	public static final String TAG = SettingsV11Activity.class.getSimpleName();

	/**
	 * isValidFragment accepts only these classes, so a fragment left out here cannot be opened
	 * from any header, including the Labs header added at runtime.
	 */
	public static Class<?>[] validFragmentNames = new Class<?>[] {
		SettingsV11Activity$RecordingFragment.class,
		SettingsV11Activity$InterfaceFragment.class,
		SettingsV11Activity$DropboxFragment.class,
		SettingsV11Activity$TroubleshootingFragment.class,
		SettingsV11Activity$AboutFragment.class,
		SettingsV11Activity$LabsFragment.class,
	};

	public static int[] validXmlResIds = {
		R.xml.pref_rekaman,
		R.xml.pref_iface,
		R.xml.pref_dropbox,
		R.xml.pref_troubleshooting,
		R.xml.pref_labs,
	};

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);

		// if secret phrase is typed in exactly
		if ("7af7ecb03af2cd7641c47bc48e8f650ef4007b79".equals(Digester.toHex(Digester.digest(DigestType.SHA1, "(" + Preferences.getString("secret_code"))))) {
			// The Labs header is added only when the stored secret_code, prefixed with "(", has
			// exactly this SHA-1 hex digest.
			Header h = new Header();
			h.title = "Experimental";
			h.fragment = SettingsV11Activity$LabsFragment.class.getName();
			target.add(h);
		}

		// remove some links based on conditional availability
		for (Iterator<Header> it = target.iterator(); it.hasNext();) {
			// Headers are removed through the iterator so the list can shrink during the loop
			// without a ConcurrentModificationException.
			final Header h = it.next();
			if (h.id == R.id.pref_privacy_policy) {
				if (!AppConfig.get().privacy_policy_smartpass) {
					it.remove();
				} else {
					h.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/policy"));
				}
			} else if (h.id == R.id.pref_faq) {
				if (!AppConfig.get().help_faq_show) {
					it.remove();
				} else {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.app.example"));
					if (AppConfig.get().bridge_page_enabled) {
						// With the bridge page on, the FAQ header first asks for confirmation and
						// passes the plain view intent on to be opened.
						h.intent = new Intent(AlertDialogActivity.createAskIntent(null, getString(R.string.bridge_leaving_title), getString(R.string.yes), getString(R.string.no), intent));
					} else {
						h.intent = intent;
					}
				}
			}
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		for (Class<?> cls: validFragmentNames) {
			if (cls.getName().equals(fragmentName)) {
				return true;
			}
		}

		return false;
	}
}
