// Stand-in for the yuku.kirimfidbek feedback sender to the maker's server (not served by any registry): keeps reports, sends nothing.
package yuku.kirimfidbek;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects feedback reports. The reports are kept in memory and in the given SharedPreferences
 * (key "kirimfidbek/entries", a JSON array of strings); there is no server to send them to, so
 * sending keeps them and the success listener is never called.
 */
public class PengirimFidbek {
	public interface OnSuccessListener {
		void onSuccess(byte[] response);
	}

	static final String KEY_entries = "kirimfidbek/entries";

	private final SharedPreferences prefs;
	private final List<String> entries = new ArrayList<>();
	private OnSuccessListener onSuccessListener;
	private boolean activated;

	public PengirimFidbek(Context context, SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/** Loads the reports kept from earlier runs. */
	public synchronized void activate() {
		if (activated) return;
		activated = true;
		String stored = prefs.getString(KEY_entries, null);
		if (stored == null) return;
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				entries.add(array.getString(i));
			}
		} catch (JSONException e) {
			// an unreadable store holds no reports
		}
	}

	public void setOnSuccessListener(OnSuccessListener listener) {
		this.onSuccessListener = listener;
	}

	/** Looks for reports waiting to be sent; with no server they stay where they are. */
	public void checkForFeedback() {
		activate();
	}

	public synchronized void addEntry(String report) {
		activate();
		entries.add(report);
		save();
	}

	/** Keeps the reports; nothing is sent. */
	public void trySend() {
		send();
	}

	/** Keeps the reports; nothing is sent. */
	public synchronized void send() {
		activate();
		save();
	}

	private void save() {
		prefs.edit().putString(KEY_entries, new JSONArray(entries).toString()).apply();
	}
}
