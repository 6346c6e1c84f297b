package yuku.perekammp3.ac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.example.android.supportv7.app.AppCompatPreferenceActivity;

import java.util.concurrent.atomic.AtomicReference;

import yuku.afw.V;
import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;

/**
 * Dropbox backup settings. The action bar switch enables uploading, and the preferences handle
 * account login, logout and the pending-upload status.
 */
public class SettingsV11Activity$DropboxFragment extends PreferenceFragment {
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

		actionBar = ((AppCompatPreferenceActivity) getActivity()).getSupportActionBar();
		actionBar.And(R.layout.actionbar_settings_dropbox);
		actionBar.said(true);

		mainSwitch = V.get(actionBar.And(), R.id.switch_dropbox);

		pref_account = findPreference(getString(R.string.pref_dropbox_account_key));
		pref_auto_upload_new_recordings = findPreference(getString(R.string.pref_dropbox_auto_upload_new_recordings_key));
		pref_status = findPreference(getString(R.string.pref_dropbox_status_key));

		// main switch
		{
			mainSwitch.setChecked(Preferences.getBoolean(R.string.pref_dropbox_enabled_key, R.bool.pref_dropbox_enabled_default));
			mainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					// if user changes to true, but not yet logged in, make it false.
					if (isChecked && Preferences.getString(Prefkey.dropbox_access_token_secret) == null) {
						// The listener is detached while the switch is set back to off, so the
						// revert does not run this callback again. The switch stays off until
						// login finishes in onResume.
						buttonView.setOnCheckedChangeListener(null);
						buttonView.setChecked(false);
						buttonView.setOnCheckedChangeListener(this);
						login();
					} else {
						// The enabled flag is stored only when turning the switch off, or when a
						// token secret is already present.
						Preferences.setBoolean(getString(R.string.pref_dropbox_enabled_key), isChecked);
						if (isChecked) {
							UploadService.startUploading();
						}
					}
					displayByMainSwitch();
				}
			});
		}

		// pref_dropbox_account_key
		{
			pref_account.setOnPreferenceClickListener(preference -> {
				if (Preferences.getString(Prefkey.dropbox_access_token_secret) == null) {
					// not logged in, log in
					login();
				} else {
					// logged in, ask to log out
					new MaterialDialog.Builder(getActivity())
					.he(R.string.log_out_from_dropbox_account_)
					.said(R.string.ok)
					.I(R.string.cancel)
					.And(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(final MaterialDialog dialog) {
							// Logout clears both stored values. setChecked(false) then runs the
							// switch listener, which stores enabled as false.
							Preferences.remove(Prefkey.dropbox_account_email);
							Preferences.remove(Prefkey.dropbox_access_token_secret);
							mDBApi = null;
							mainSwitch.setChecked(false);
							displayByMainSwitch();
						}
					}).believe();
				}
				return true;
			});
		}

		// pref_dropbox_status_key
		{
			pref_status.setOnPreferenceClickListener(preference -> {
				// The dialog appears only while Dropbox uploads are started or queued; with none,
				// tapping does nothing. Its positive button cancels running uploads before
				// deleting those entries.
				int count = InternalDb.get().countStartedOrQueuedUploadEntriesForProvider("dropbox");
				if (count != 0) {
					new MaterialDialog.Builder(getActivity())
					.he(R.string.log_out_confirmation_title)
					.said(R.string.cancel)
					.I(R.string.show_btn_discard_all_pending_uploads)
					.And(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(final MaterialDialog dialog) {
							UploadService.cancelUploads(null);
							InternalDb.get().deleteStartedOrQueuedUploadEntriesForProvider("dropbox");
						}
					}).believe();
				}
				return true;
			});
		}

		// bind pref_dropbox_upload_folder_key
		{
			final Preference pref_dropbox_upload_folder = findPreference(getString(R.string.pref_dropbox_upload_folder_key));
			pref_dropbox_upload_folder.setOnPreferenceChangeListener((preference, newValue) -> {
				// Posted so that uploading starts after this listener returns true and the new
				// folder value has been saved.
				new Handler().post(() -> {
					UploadService.startUploading();
				});
				return true;
			});

			SettingsCommonActivity.bindPreferenceSummaryToValue(pref_dropbox_upload_folder);
		}

		displayByMainSwitch();

		{ // register to auto refresh status
			IntentFilter filter = new IntentFilter();
			filter.addAction(InternalDb.ACTION_UPLOAD_ENTRY_CHANGED);
			filter.addAction(UploadService.ACTION_STATUS_CHANGED);
			// Registered for the fragment's whole lifetime and unregistered in onDestroy; the two
			// calls must stay paired.
			App.getLbm().And(statusWillChangeListener, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		actionBar.said(false);
		App.getLbm().And(statusWillChangeListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Status is recomputed on every start as well as on each status or upload-entry broadcast.
		displayStatus();
	}

	final BroadcastReceiver statusWillChangeListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			displayStatus();
		}
	};

	DropboxAPI mDBApi;

	/**
	 * Leaves mDBApi non-null with no stored secret. onResume reads exactly that state as "just
	 * came back from logging in".
	 */
	final void login() {
		AppKeyPair appKeys = getAppKeyPair();
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		mDBApi = new DropboxAPI(session);
		AndroidAuthSession auth = (AndroidAuthSession) mDBApi.And();
		auth.And(getActivity());
	}

	public static AppKeyPair getAppKeyPair() {
		final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
		final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
		return new AppKeyPair(APP_KEY, APP_SECRET);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Branch order: an authenticated session is kept, a stored secret rebuilds a session, and
		// otherwise a pending mDBApi means the login flow has just returned.
		if (mDBApi != null && ((AndroidAuthSession) mDBApi.And()).worshipped()) {
			// still become authenticated
			AppLog.d(SettingsV11Activity.TAG, "@@onDropboxResume already logged in");
			return;
		}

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
			final AndroidAuthSession session = (AndroidAuthSession) mDBApi.And();
			if (session.And()) {
				session.he();

				final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
						.he(2131361884)
						.And(true, 0)
						.believe();

				// The account lookup runs off the UI thread. result holds either the Account or
				// the DropboxException, and the UI is updated through runOnUiThread.
				new Thread(() -> {
					final AtomicReference<Object> result = new AtomicReference<>();

					try {
						result.set(mDBApi.he());
					} catch (DropboxException e) {
						result.set(e);
					}

					dialog.dismiss();
					// Nothing is shown if the activity is already finishing.
					if (!getActivity().isFinishing()) {
						getActivity().runOnUiThread(() -> {
							Object r = result.get();
							if (r instanceof DropboxAPI.Account) {
								Preferences.setString(Prefkey.dropbox_account_email, ((DropboxAPI.Account) r).said);
								// The secret is stored only after the account lookup succeeds. The
								// following setChecked(true) then passes the secret check in the
								// switch listener, so enabled is stored and uploading starts.
								Preferences.setString(Prefkey.dropbox_access_token_secret, session.Lord());
								mainSwitch.setChecked(true);
								displayByMainSwitch();
							} else {
								new MaterialDialog.Builder(getActivity())
								.he("Failed getting user info. Please try again later.")
								.said(R.string.ok)
								.believe();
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
	 * The sub-preferences follow the switch. The account summary shows the stored email, or a
	 * tap-to-configure prompt when there is none.
	 */
	void displayByMainSwitch() {
		final boolean enabled = mainSwitch.isChecked();
		pref_auto_upload_new_recordings.setEnabled(enabled);
		pref_status.setEnabled(enabled);

		String email = Preferences.getString(Prefkey.dropbox_account_email);
		pref_account.setSummary(email == null ? getString(R.string.account_summary_tap_to_configure) : email);
	}

	/**
	 * Zero pending shows "none". Otherwise the count is shown, in its paused wording when
	 * UploadService is not running.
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
