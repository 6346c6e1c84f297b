/*
 * Builds the app's settings screen as a list of headers, with one fragment per section: recording
 * format and storage, interface and language, Dropbox backup, troubleshooting, an about page and
 * an experimental section. onBuildHeaders loads the headers from XML. It appends the experimental
 * header only when the stored secret code hashes to a fixed digest, and it drops or retargets the
 * privacy-policy and FAQ headers according to AppConfig flags. isValidFragment admits only the
 * classes in validFragmentNames. Several fragments write preference references back into fields of
 * the host SettingsCommonActivity. The Dropbox fragment links an account through an OAuth2 round
 * trip that finishes in onResume, and it keeps its switch, summaries and upload status in step
 * with stored preferences and local broadcasts.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.example.android.supportv7.app.AppCompatPreferenceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.androidcrypto.DigestType;
import yuku.androidcrypto.Digester;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.U.LocaleSpecificStrings;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.ChangeLanguageHelper;
import yuku.perekammp3.util.FiletypeUiUtil;
import yuku.perekammp3.util.Mp3Enabling;
import yuku.perekammp3.util.SettingsCommonUtil;
import yuku.perekammp3.widget.GainPreference;

public class SettingsV11Activity extends SettingsCommonActivity {
	public static final String TAG = SettingsV11Activity.class.getSimpleName();

	/**
	 * Whitelist read by isValidFragment. A fragment class missing here cannot be opened from a
	 * header, which is why LabsFragment is listed even though its header is only added when the
	 * code matches.
	 */
	public static Class<?>[] validFragmentNames = new Class<?>[] {
		SettingsV11Activity.RecordingFragment.class,
		SettingsV11Activity.InterfaceFragment.class,
		SettingsV11Activity.DropboxFragment.class,
		SettingsV11Activity.TroubleshootingFragment.class,
		SettingsV11Activity.AboutFragment.class,
		SettingsV11Activity.LabsFragment.class,
	};

	/**
	 * Preference XML resources, one for each PreferenceFragment below. AboutFragment inflates a
	 * layout instead, so it has no entry.
	 */
	public static int[] validXmlResIds = {
		R.xml.pref_rekaman,
		R.xml.pref_iface,
		R.xml.pref_dropbox,
		R.xml.pref_troubleshooting,
		R.xml.pref_labs,
	};

	@Override
	public void onBuildHeaders(List<Header> target) {
		// The XML headers are loaded first, so the experimental header lands last and the loop
		// below sees every header.
		loadHeadersFromResource(R.xml.pref_headers, target);

		// if secret phrase is typed in exactly
		if ("7ab6745c66ab7fbd2ecd6806f05584dfd246a8ca".equals(Digester.toHex(Digester.digest(DigestType.SHA1, "(" + Preferences.getString("secret_code"))))) {
			// The header is built in code with a fixed, unlocalized title. Its id is left unset,
			// so neither branch of the filtering loop touches it.
			Header h = new Header();
			h.title = "Experimental";
			// This name must match an entry of validFragmentNames, or isValidFragment rejects the
			// header when it is tapped.
			h.fragment = SettingsV11Activity.LabsFragment.class.getName();
			target.add(h);
		}

		// remove some links based on conditional availability
		for (Iterator<Header> it = target.iterator(); it.hasNext();) {
			final Header h = it.next();
			if (h.id == R.id.pref_privacy_policy) {
				if (!AppConfig.get().privacy_policy_smartpass) {
					it.remove();
				} else {
					// Giving the header an intent makes a tap open the link instead of a fragment.
					h.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/policy"));
				}
			} else if (h.id == R.id.pref_faq) {
				if (!AppConfig.get().help_faq_show) {
					it.remove();
				} else {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.app.example"));
					if (AppConfig.get().bridge_page_enabled) {
						// With the bridge page enabled, the browse intent is not launched
						// directly. It is handed to AlertDialogActivity.createAskIntent together
						// with the leaving title and yes/no labels, so the user is asked before
						// leaving the app.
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
		// Compares full class names one by one. An unknown name, or null, falls through to false.
		for (Class<?> cls: validFragmentNames) {
			if (cls.getName().equals(fragmentName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Shows recording settings and hides the format-specific quality options that do not fit the
	 * chosen file type.
	 */
	public static class RecordingFragment extends PreferenceFragment {
		/**
		 * The three quality preferences are kept as fields because, once removed from the screen,
		 * findPreference can no longer return them for re-adding.
		 */
		private Preference pref_bitrate;
		private Preference pref_bitrate_aac;
		private Preference pref_vorbis_quality;
		private ListPreference pref_filetype;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_rekaman);

			// The host must be a SettingsCommonActivity. It supplies the storage-folder click
			// handler and receives the storage preference reference.
			final SettingsCommonActivity activity = (SettingsCommonActivity) getActivity();

			// bind pref_storageDir
			{
				final Preference pref_storageDir = findPreference(getString(R.string.pref_storageDir_key));
				if (pref_storageDir != null) {
					pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
					pref_storageDir.setOnPreferenceClickListener(SettingsCommonUtil.getStorageDir_click(activity, REQCODE_chooseFolder));
				}
				// Assigned even when null, so the activity's field always reflects what this
				// screen actually contains.
				activity.pref_storageDir = pref_storageDir;
			}

			// bind pref_stereo
			{
				final CheckBoxPreference pref_stereo = (CheckBoxPreference) findPreference(getString(R.string.pref_stereo_key));
				if (pref_stereo != null) {
					pref_stereo.setOnPreferenceChangeListener(SettingsCommonUtil.getStereo_change(pref_stereo, activity));
				}
			}

			// bind pref_minSpace
			SettingsCommonUtil.minSpaceSummarySetup((ListPreference) findPreference(getString(R.string.pref_minSpace_key)));

			// bind pref_filetype
			{
				// Unlike the other preferences, pref_filetype is used without a null check, so
				// pref_rekaman must define it.
				this.pref_filetype = (ListPreference) findPreference(getString(R.string.pref_filetype_key));

				CharSequence[] entries1 = pref_filetype.getEntries();
				CharSequence[] entryValues1 = pref_filetype.getEntryValues();

				// Arrays.asList gives a fixed-size view, so entries and values are copied into
				// resizable lists first. Both lists go to the filter together so each label stays
				// paired with its value.
				List<CharSequence> entries = new ArrayList<>(Arrays.asList(entries1));
				List<CharSequence> entryValues = new ArrayList<>(Arrays.asList(entryValues1));

				FiletypeUiUtil.filterSupportedFiletypes(entries, entryValues);

				pref_filetype.setEntries(entries.toArray(new CharSequence[entries.size()]));
				pref_filetype.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
				// The listener runs before the new value is persisted, so it works from newValue
				// rather than the preference. Returning true lets the change be stored.
				pref_filetype.setOnPreferenceChangeListener((preference, newValue) -> {
					displayFormatSettings((String) newValue);
					return true;
				});
			}

			// bind pref_bitrate and pref_vorbis_quality and pref_bitrate_aac
			{
				pref_bitrate = findPreference(getString(R.string.pref_bitrate_key));
				pref_bitrate_aac = findPreference(getString(R.string.pref_bitrate_aac_key));
				pref_vorbis_quality = findPreference(getString(R.string.pref_vorbis_quality_key));

				// Must follow the three lookups above, because displayFormatSettings adds or
				// removes those preferences. The stored value sets the initial visibility.
				displayFormatSettings(pref_filetype.getValue());
			}

			// bind element under pref_filetype - summary
			{
				SettingsCommonActivity.bindPreferenceSummaryToValue(pref_filetype);
			}

			// bind pref_splitOnPause
			{
				SettingsCommonActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_splitOnPause_key)));
			}

			// bind pref_gain
			{
				final GainPreference pref_gain = (GainPreference) findPreference(getString(R.string.pref_gain_key));
				SettingsCommonUtil.gainSummarySetup(pref_gain);
			}
		}

		/**
		 * Shows exactly the quality setting that matches the type. For example, a value mapping to
		 * FileType.m4a removes the MP3 bitrate and Vorbis quality and shows the AAC bitrate. A
		 * type matching none of the checks hides all three.
		 */
		private void displayFormatSettings(final String newValue) {
			RecordSettings.FileType fileType = RecordSettings.FileType.fromPrefValue(newValue);
			setPrefVisible(pref_bitrate, fileType == RecordSettings.FileType.mp3);
			setPrefVisible(pref_bitrate_aac, fileType == RecordSettings.FileType.aac || fileType == RecordSettings.FileType.m4a);
			setPrefVisible(pref_vorbis_quality, fileType == RecordSettings.FileType.ogg);
		}

		/**
		 * Adds the preference to the root screen or removes it from there. The findPreference
		 * check by key prevents adding it twice or removing one that is absent. pref must be
		 * non-null, because its key is read in both branches.
		 */
		private void setPrefVisible(final Preference pref, final boolean visible) {
			if (visible) {
				final Preference existing = findPreference(pref.getKey());
				if (existing == null) {
					getPreferenceScreen().addPreference(pref);
				}
				// The summary is rebound each time the preference becomes visible, so a re-added
				// preference shows its current value.
				SettingsCommonActivity.bindPreferenceSummaryToValue(pref);
			} else {
				final Preference existing = findPreference(pref.getKey());
				if (existing != null) {
					getPreferenceScreen().removePreference(pref);
				}
			}
		}
	}

	/**
	 * Interface settings: orientation lock, notification starter, app language and free-space
	 * unit.
	 */
	public static class InterfaceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_iface);

			final SettingsCommonActivity activity = (SettingsCommonActivity) getActivity();

			// bind pref_reboot_afterUpdate
			if (Build.VERSION.SDK_INT < 16) {
				final Preference pref_reboot_afterUpdate = findPreference(getString(R.string.pref_reboot_afterUpdate_key));
				if (pref_reboot_afterUpdate != null) {
					getPreferenceScreen().removePreference(pref_reboot_afterUpdate);
				}
			}

			// bind pref_alwaysPortrait
			{
				final CheckBoxPreference pref_alwaysPortrait = (CheckBoxPreference) findPreference(getString(R.string.pref_alwaysPortrait_key));
				if (pref_alwaysPortrait != null) {
					pref_alwaysPortrait.setOnPreferenceChangeListener(SettingsCommonUtil.getAlwaysPortrait_change(activity));
				}
			}

			// bind pref_notificationStarter
			{
				final CheckBoxPreference pref_notificationStarter = (CheckBoxPreference) findPreference(getString(R.string.pref_notificationStarter_key));
				if (pref_notificationStarter != null) {
					pref_notificationStarter.setOnPreferenceChangeListener(SettingsCommonUtil.getNotificationStarter_change(activity));
				}
			}

			// bind pref_locale
			{
				// pref_locale must exist in pref_iface; like pref_freeSpaceUnit below, it is used
				// without a null check.
				final ListPreference pref_locale = (ListPreference) findPreference(getString(R.string.pref_locale_key));
				SettingsCommonActivity.bindPreferenceSummaryToValue(pref_locale);
				// The work is posted to a Handler so it runs after this listener returns true and
				// the new locale is stored, letting the configuration update read the new value.
				pref_locale.setOnPreferenceChangeListener((preference, newValue) -> {
					new Handler().post(() -> {
						App.updateConfigurationWithPreferencesLocale();
						ChangeLanguageHelper.notifyLocaleChanged();
						U.LocaleSpecificStrings.reload();
						// Finishing and restarting with the same intent rebuilds the settings
						// screen in the new language. The fragment must still be attached when the
						// posted task runs.
						final Activity _activity = getActivity();
						_activity.finish();
						startActivity(_activity.getIntent());
					});
					return true;
				});
			}

			// bind pref_freeSpaceUnit
			{
				final ListPreference pref_freeSpaceUnit = (ListPreference) findPreference(getString(R.string.pref_freeSpaceUnit_key));
				SettingsCommonUtil.freeSpaceUnitSetup(pref_freeSpaceUnit);
			}
		}
	}

	/**
	 * Dropbox backup settings. A switch in a custom action bar view turns backup on or off, and
	 * the preferences below it show the account and how many uploads are pending.
	 */
	public static class DropboxFragment extends PreferenceFragment {
		SwitchCompat mainSwitch;
		Preference pref_account;
		Preference pref_auto_upload_new_recordings;
		Preference pref_status;
		ActionBar actionBar;

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getActivity().setTitle(R.string.backup_to_dropbox);
			addPreferencesFromResource(R.xml.pref_dropbox);

			// The host must be an AppCompatPreferenceActivity. The custom view stays visible only
			// while this fragment exists, because onDestroy turns it off again.
			actionBar = ((AppCompatPreferenceActivity) getActivity()).getSupportActionBar();
			actionBar.setCustomView(R.layout.actionbar_settings_dropbox);
			actionBar.setDisplayShowCustomEnabled(true);

			mainSwitch = V.get(actionBar.getCustomView(), R.id.switch_dropbox);

			pref_account = findPreference(getString(R.string.pref_dropbox_account_key));
			pref_auto_upload_new_recordings = findPreference(getString(R.string.pref_dropbox_auto_upload_new_recordings_key));
			pref_status = findPreference(getString(R.string.pref_dropbox_status_key));

			// main switch
			{
				// The switch starts from the stored enabled flag, not from whether an account is
				// linked.
				mainSwitch.setChecked(Preferences.getBoolean(R.string.pref_dropbox_enabled_key, R.bool.pref_dropbox_enabled_default));
				mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
						// if user changes to true, but not yet logged in, make it false.
						if (isChecked && Preferences.getString(Prefkey.dropbox_access_token_secret) == null) {
							// The listener is detached while the switch is forced back to off, so
							// the reset does not re-enter this method. It is reattached
							// afterwards. Backup is then enabled in onResume once login succeeds.
							buttonView.setOnCheckedChangeListener(null);
							buttonView.setChecked(false);
							buttonView.setOnCheckedChangeListener(this);
							login();
						} else {
							// Reached when turning off, or turning on with a stored token. Only
							// turning on starts the upload service.
							Preferences.setBoolean(getString(R.string.pref_dropbox_enabled_key), isChecked);
							if (isChecked) {
								UploadService.startUploadService();
							}
						}
						// Runs on every path, so the dependent preferences always follow the
						// switch's final state.
						displayByMainSwitch();
					}
				});
			}

			// pref_dropbox_account_key
			{
				// A tap starts login when no token is stored. Otherwise it asks whether to log
				// out.
				pref_account.setOnPreferenceClickListener(preference -> {
					if (Preferences.getString(Prefkey.dropbox_access_token_secret) == null) {
						// not logged in, log in
						login();
					} else {
						// logged in, ask to log out
						new MaterialDialog.Builder(getActivity())
						.content(R.string.log_out_from_dropbox_account_)
						.positiveText(R.string.ok)
						.negativeText(R.string.cancel)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(final MaterialDialog dialog) {
								// Clearing mDBApi stops onResume from treating the next resume as
								// a return from login. setChecked(false) fires the switch
								// listener, which stores the enabled flag as false.
								Preferences.remove(Prefkey.dropbox_account_email);
								Preferences.remove(Prefkey.dropbox_access_token_secret);
								mDBApi = null;
								mainSwitch.setChecked(false);
								displayByMainSwitch();
							}
						}).show();
					}
					return true;
				});
			}

			// pref_dropbox_status_key
			{
				// When nothing is started or queued for Dropbox, a tap does nothing. Otherwise the
				// user may discard every pending upload.
				pref_status.setOnPreferenceClickListener(preference -> {
					int count = InternalDb.get().countStartedOrQueuedUploadEntriesForProvider("dropbox");
					if (count != 0) {
						new MaterialDialog.Builder(getActivity())
						.content(R.string.log_out_confirmation_title)
						.positiveText(R.string.show_btn_discard_all_pending_uploads)
						.negativeText(R.string.cancel)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(final MaterialDialog dialog) {
								// The running upload is cancelled before the database entries are
								// deleted.
								UploadService.cancelUpload(null);
								InternalDb.get().deleteStartedOrQueuedUploadEntriesForProvider("dropbox");
							}
						}).show();
					}
					return true;
				});
			}

			// bind pref_dropbox_upload_folder_key
			{
				final Preference pref_dropbox_upload_folder = findPreference(getString(R.string.pref_dropbox_upload_folder_key));
				// The service restart is posted so it runs after the new folder value has been
				// stored.
				pref_dropbox_upload_folder.setOnPreferenceChangeListener((preference, newValue) -> {
					new Handler().post(() -> {
						UploadService.startUploadService();
					});
					return true;
				});

				SettingsCommonActivity.bindPreferenceSummaryToValue(pref_dropbox_upload_folder);
			}

			// Sets the initial enabled state and account summary before any broadcast can arrive.
			displayByMainSwitch();

			{ // register to auto refresh status
				// Registered here and unregistered in onDestroy, so the receiver lives exactly as
				// long as the fragment. Either action makes the status summary recount.
				IntentFilter filter = new IntentFilter();
				filter.addAction(InternalDb.ACTION_UPLOAD_ENTRY_CHANGED);
				filter.addAction(UploadService.ACTION_UPLOAD_THREAD_CHANGED);
				App.getLbm().registerReceiver(statusWillChangeListener, filter);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Hides the custom switch view so screens shown after this fragment do not keep it.
			actionBar.setDisplayShowCustomEnabled(false);
			App.getLbm().unregisterReceiver(statusWillChangeListener);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Recounts on every start so the summary is current even without a broadcast.
			displayStatus();
		}

		final BroadcastReceiver statusWillChangeListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				displayStatus();
			}
		};

		/**
		 * Null means no session. If it is non-null but not yet linked after login(),
		 * authentication is in progress, and onResume uses this to tell the cases apart.
		 */
		DropboxAPI mDBApi;

		/**
		 * Creates a session without a token and starts OAuth2 authentication in another screen.
		 * The outcome is picked up in onResume when this fragment comes back.
		 */
		final void login() {
			AppKeyPair appKeys = getAppKeyPair();
			AndroidAuthSession session = new AndroidAuthSession(appKeys);
			mDBApi = new DropboxAPI(session);
			AndroidAuthSession auth = (AndroidAuthSession) mDBApi.getSession();
			auth.startOAuth2Authentication(getActivity());
		}

		/**
		 * Both new sessions in login() and sessions restored from a stored token in onResume are
		 * built from this key pair.
		 */
		public static AppKeyPair getAppKeyPair() {
			final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
			final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
			return new AppKeyPair(APP_KEY, APP_SECRET);
		}

		@Override
		public void onResume() {
			super.onResume();

			// onResume handles four cases in order: a session already linked, a stored token to
			// restore, a return from login(), or Dropbox never set up.
			if (mDBApi != null && ((AndroidAuthSession) mDBApi.getSession()).isLinked()) {
				// still become authenticated
				AppLog.d(SettingsV11Activity.TAG, "@@onDropboxResume already logged in");
				return;
			}

			// A stored token takes priority: the session is rebuilt from it without asking the
			// user again.
			String secret = Preferences.getString(Prefkey.dropbox_access_token_secret);
			if (secret != null) {
				// not logged in, but has access token. log in
				AppLog.d(SettingsV11Activity.TAG, "@@onDropboxResume has access token, logging in");
				AppKeyPair appKeys = getAppKeyPair();
				AndroidAuthSession session = new AndroidAuthSession(appKeys, secret);
				mDBApi = new DropboxAPI(session);
			} else if (mDBApi != null) {
				// just came back from logging in
				AppLog.d(SettingsV11Activity.TAG, "@@onDropboxResume just came back from logging in");
				// When authentication did not succeed, nothing happens here and mDBApi stays as it
				// is.
				final AndroidAuthSession session = (AndroidAuthSession) mDBApi.getSession();
				if (session.authenticationSuccessful()) {
					// finishAuthentication must run before accountInfo and getOAuth2AccessToken
					// can use the session.
					session.finishAuthentication();

					final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
							.content(R.string.please_wait)
							.progress(true, 0)
							.show();

					// The account lookup runs off the UI thread. result holds either the Account or
					// the DropboxException, and the UI is updated through runOnUiThread of the
					// activity taken here, as getActivity() is null once the fragment is detached.
					final Activity activity = getActivity();
					new Thread(() -> {
						final AtomicReference<Object> result = new AtomicReference<>();

						try {
							result.set(mDBApi.accountInfo());
						} catch (DropboxException e) {
							result.set(e);
						}

						dialog.dismiss();
						// UI work is skipped when the activity is already finishing.
						if (!activity.isFinishing()) {
							activity.runOnUiThread(() -> {
								Object r = result.get();
								if (r instanceof DropboxAPI.Account) {
									// The token is stored before setChecked(true), so the switch
									// listener sees a non-null token, stores the enabled flag and
									// starts the upload service instead of calling login again.
									Preferences.setString(Prefkey.dropbox_account_email, ((DropboxAPI.Account) r).email);
									Preferences.setString(Prefkey.dropbox_access_token_secret, session.getOAuth2AccessToken());
									mainSwitch.setChecked(true);
									displayByMainSwitch();
								} else {
									// On any DropboxException nothing is stored, so the account
									// stays unlinked and the switch stays off.
									new MaterialDialog.Builder(activity)
									.content("Failed getting user info. Please try again later.")
									.positiveText(R.string.ok)
									.show();
								}
							});
						}
					}).start();
				}
			} else {
				AppLog.d(SettingsV11Activity.TAG, "@@onDropboxResume Dropbox not set up");
			}
		}

		/**
		 * The auto-upload and status preferences are enabled only while the switch is on. The
		 * account summary shows the stored email, or a prompt when there is none.
		 */
		void displayByMainSwitch() {
			final boolean enabled = mainSwitch.isChecked();
			pref_auto_upload_new_recordings.setEnabled(enabled);
			pref_status.setEnabled(enabled);

			String email = Preferences.getString(Prefkey.dropbox_account_email);
			pref_account.setSummary(email == null ? getString(R.string.account_summary_tap_to_configure) : email);
		}

		/**
		 * Builds the status summary from the count of started or queued Dropbox uploads. For
		 * example, 3 entries while UploadService is not running gives the paused text with 3, and
		 * 0 entries gives the none text whatever the service state.
		 */
		void displayStatus() {
			int count = InternalDb.get().countStartedOrQueuedUploadEntriesForProvider("dropbox");

			if (count == 0) {
				pref_status.setSummary(R.string.remaining_to_back_up_none);
			} else {
				if (UploadService.isRunning()) {
					pref_status.setSummary(getString(R.string.remaining_to_back_up_n_items, count));
				} else {
					pref_status.setSummary(getString(R.string.remaining_to_back_up_n_items_paused, count));
				}
			}
		}
	}

	/**
	 * Troubleshooting settings: sample-rate override, media scanning, sending device info,
	 * recording during calls, and the secret code entry.
	 */
	public static class TroubleshootingFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_troubleshooting);

			final SettingsCommonActivity activity = (SettingsCommonActivity) getActivity();

			// bind pref_overrideSampleRate
			{
				// The reference is handed to the activity, even when null, so the activity can
				// reach this preference.
				Preference pref_overrideSampleRate = findPreference(getString(R.string.pref_overrideSampleRate_key));
				if (pref_overrideSampleRate != null) {
					pref_overrideSampleRate.setOnPreferenceClickListener(SettingsCommonUtil.getOverrideSampleRate_click((SettingsCommonActivity) getActivity()));
				}
				((SettingsCommonActivity) getActivity()).pref_overrideSampleRate = pref_overrideSampleRate;

				activity.pref_overrideSampleRate = pref_overrideSampleRate;
			}

			// bind pref_scanMediaEnabled
			{
				CheckBoxPreference pref_scanMediaEnabled = (CheckBoxPreference) findPreference(getString(R.string.pref_scanMediaEnabled_key));
				if (pref_scanMediaEnabled != null) {
					pref_scanMediaEnabled.setOnPreferenceChangeListener(SettingsCommonUtil.getScanMediaEnabled_change(activity));
				}
			}

			// bind pref_sendDeviceInfo
			{
				Preference pref_sendDeviceInfo = findPreference(getString(R.string.pref_sendDeviceInfo_key));
				if (pref_sendDeviceInfo != null) {
					pref_sendDeviceInfo.setOnPreferenceClickListener(SettingsCommonUtil.getSendDeviceInfo_click(getActivity()));
				}
			}

			// bind pref_recordDuringPhoneCalls
			{
				CheckBoxPreference pref_recordDuringPhoneCalls = (CheckBoxPreference) findPreference(getString(R.string.pref_recordDuringPhoneCalls_key));
				if (pref_recordDuringPhoneCalls != null) {
					// This listener is built from the plain Activity, unlike the others, which use
					// the cast SettingsCommonActivity.
					pref_recordDuringPhoneCalls.setOnPreferenceChangeListener(SettingsCommonUtil.getRecordDuringPhoneCalls_change(getActivity()));
				}
			}

			// bind pref_secret_code
			{
				SettingsCommonActivity.bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_secret_code_key)));
			}

			// hide the secret code entry unless experimental access is allowed
			if (!AppConfig.get().experimental_access) {
				Preference pref_secret_code = findPreference("secret_code");
				if (pref_secret_code != null) {
					getPreferenceScreen().removePreference(pref_secret_code);
				}
			}
		}
	}

	/**
	 * About page. It shows version details, open-source library credits with optional links, and
	 * the current state of MP3 support.
	 */
	public static class AboutFragment extends Fragment {
		static final String TAG = AboutFragment.class.getSimpleName();

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			AppLog.d(TAG, "@@onCreateView");

			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			return inflater.inflate(R.layout.fragment_about, container, false);
		}

		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			AppLog.d(TAG, "@@onActivityCreated");

			// Views are looked up here, after onCreateView has returned the inflated layout, so
			// getView is not null.
			View root = getView();
			Activity activity = getActivity();

			final TextView tv_versi = V.get(root, R.id.tv_versi);
			final TextView tv_open_source_licenses = V.get(root, R.id.tv_open_source_licenses);
			final TextView tv_about_2 = V.get(root, R.id.tv_about_2);

			final boolean about_remove_links = AppConfig.get().about_remove_links;

			// With links removed, the second about text is hidden entirely and no URL spans are
			// added to the library list below.
			if (about_remove_links) {
				tv_about_2.setVisibility(View.GONE);
			} else {
				if (AppConfig.get().bridge_page_enabled) {
					// The text is copied into a mutable builder so its URL spans can be rewritten
					// before being set back.
					final SpannableStringBuilder b = new SpannableStringBuilder(tv_about_2.getText());
					U.replaceUrlSpansWithBridgePage(b);
					tv_about_2.setText(b);
				}
			}

			{
				String channelStr = activity.getString(R.string.channel);
				// Gives a line such as "1.2 (45.b-c)" followed by the package name on the next
				// line, for versionName 1.2, versionCode 45, buildenv b and channel c.
				tv_versi.setText(App.getVersionName() + " (" + App.getVersionCode() + "." + activity.getString(R.string.buildenv) + "-" + channelStr + ")" + "\n" + App.context.getPackageName());
			}

			{ // about dependencies
				// Each item is either plain text or "prefix[target]label". For example, "Foo
				// [t]Bar" appends "Foo " as plain text, then "Bar" linked to t.
				String[] about_dependencies = activity.getResources().getStringArray(R.array.about_dependencies);
				SpannableStringBuilder b = new SpannableStringBuilder();
				b.append(activity.getString(R.string.about_open_source_libraires_intro)).append('\n');
				// Bold covers the intro line only, because the span is set before any dependency
				// item is appended.
				b.setSpan(new StyleSpan(Typeface.BOLD), 0, b.length(), 0);
				for (String item: about_dependencies) {
					int index1 = item.indexOf('[');
					if (index1 != -1) {
						int index2 = item.indexOf(']', index1);
						// the text between the brackets becomes the link target
						b.append(item.substring(0, index1));
						// The linked text is the part after ']'.
						int linkStart = b.length();

						b.append(item.substring(index2 + 1));

						// With links removed, the label text is still shown, just without a span.
						if (!about_remove_links) {
							b.setSpan(new URLSpan(item.substring(index1 + 1, index2)), linkStart, b.length(), 0);
						}
					} else {
						b.append(item);
					}
					b.append('\n');
				}
				// Done after the whole list is built, so every URL span added above is rewritten
				// at once.
				if (AppConfig.get().bridge_page_enabled) {
					U.replaceUrlSpansWithBridgePage(b);
				}
				tv_open_source_licenses.setText(b);
				// LinkMovementMethod is what makes the URL spans in a TextView respond to taps.
				tv_open_source_licenses.setMovementMethod(LinkMovementMethod.getInstance());
			}

			displayMp3Enable(activity, root);
		}

		/**
		 * Chooses one of three states. If the config value is "false", all MP3 views are hidden.
		 * If canChooseMp3 is true, the two enabling texts are shown. Otherwise the download row is
		 * shown, and tapping it asks to enable MP3 and then calls this method again to refresh the
		 * views.
		 */
		static void displayMp3Enable(final Activity activity, final View root) {
			final View mp3_enabling_absent = V.get(root, R.id.mp3_enabling_absent);
			final View mp3_enabling_available = V.get(root, R.id.mp3_enabling_available);
			final View ll_mp3_download = V.get(root, R.id.ll_mp3_download);

			if (U.equals(AppConfig.get().filetype_enabled_mp3, "false")) {
				mp3_enabling_absent.setVisibility(View.GONE);
				mp3_enabling_available.setVisibility(View.GONE);
				ll_mp3_download.setVisibility(View.GONE);
			} else if (AppConfig.get().canChooseMp3()) {
				mp3_enabling_absent.setVisibility(View.VISIBLE);
				mp3_enabling_available.setVisibility(View.VISIBLE);
				ll_mp3_download.setVisibility(View.GONE);
			} else {
				mp3_enabling_absent.setVisibility(View.GONE);
				mp3_enabling_available.setVisibility(View.GONE);
				ll_mp3_download.setVisibility(View.VISIBLE);
				ll_mp3_download.setOnClickListener(v -> {
					Mp3Enabling.askMp3enabling(activity, () -> {
						displayMp3Enable(activity, root);
					});
				});
			}
		}
	}

	/**
	 * Experimental menu, reachable only through the header added in onBuildHeaders. It can force a
	 * crash or override the stored sample-rate result.
	 */
	public static class LabsFragment extends PreferenceFragment {
		private Preference pref_rahasia_gantiKelulusan;
		private Preference pref_rahasia_forceCrash;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_labs);

			// bind pref_rahasia_gantiKelulusan
			{
				pref_rahasia_gantiKelulusan = findPreference(getString(R.string.pref_rahasia_gantiKelulusan_key));
				if (pref_rahasia_gantiKelulusan != null) {
					pref_rahasia_gantiKelulusan.setOnPreferenceClickListener(rahasia_gantiKelulusan_click);
				}
			}

			// bind pref_rahasia_forceCrash
			{
				pref_rahasia_forceCrash = findPreference(getString(R.string.pref_rahasia_forceCrash_key));
				if (pref_rahasia_forceCrash != null) {
					pref_rahasia_forceCrash.setOnPreferenceClickListener(rahasia_forceCrash_click);
				}
			}
		}

		/**
		 * A tap throws on the main thread, which crashes the app on purpose.
		 */
		Preference.OnPreferenceClickListener rahasia_forceCrash_click = preference -> {
			throw new RuntimeException("Force crash from secret menu.");
		};

		/**
		 * Maps the list index to the stored value: 0 stores 0, 1 stores 22050, 2 stores 44100 and
		 * 3 stores 48000. Returning false leaves the click unconsumed.
		 */
		Preference.OnPreferenceClickListener rahasia_gantiKelulusan_click = preference -> {
			new MaterialDialog.Builder(getActivity())
			.items(new String[] {
				"Not passed",
				"Passed with 22kHz",
				"Passed with 44kHz",
				"Passed with 48kHz",
			})
			.itemsCallback(new MaterialDialog.ListCallback() {
				@Override
				public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
					// Index 0 is handled in the second branch, which stores 0. Indexes 1 to 3 each
					// store their sample rate in Hz.
					if (which >= 1) {
						if (which == 1) Preferences.setInt(Prefkey.lulus_samplerate, 22050);
						if (which == 2) Preferences.setInt(Prefkey.lulus_samplerate, 44100);
						if (which == 3) Preferences.setInt(Prefkey.lulus_samplerate, 48000);
					} else if (which == 0) {
						Preferences.setInt(Prefkey.lulus_samplerate, 0);
					}
				}
			})
			.canceledOnTouchOutside(true)
			.negativeText(R.string.cancel)
			.show();

			return false;
		};
	}
}
