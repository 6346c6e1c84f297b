// Stand-in for the yuku.afw framework's static SharedPreferences facade (not served by any registry).
package yuku.afw.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import yuku.afw.App;

/**
 * Static access to the default SharedPreferences of {@link App#context}. Keys are given as
 * strings, as enum constants (their name()) or as string resource ids. Writes made between
 * {@link #beginEdit()} and the matching {@link #endEdit()} go into one editor that is applied at
 * the outermost endEdit; other writes are committed at once.
 */
public class Preferences {
	private static SharedPreferences.Editor batchEditor;
	private static int batchDepth;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	private static String key(int keyRes) {
		return App.context.getString(keyRes);
	}

	// ---- reads

	public static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static boolean getBoolean(Enum<?> key, boolean def) {
		return getBoolean(key.name(), def);
	}

	public static boolean getBoolean(int keyRes, boolean def) {
		return getBoolean(key(keyRes), def);
	}

	/** @param defRes an R.bool resource id holding the default */
	public static boolean getBoolean(int keyRes, int defRes) {
		return getBoolean(key(keyRes), App.context.getResources().getBoolean(defRes));
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	public static int getInt(Enum<?> key, int def) {
		return getInt(key.name(), def);
	}

	public static long getLong(Enum<?> key, long def) {
		return prefs().getLong(key.name(), def);
	}

	public static float getFloat(String key, float def) {
		return prefs().getFloat(key, def);
	}

	/** @return null when the key has no value */
	public static String getString(String key) {
		return getString(key, null);
	}

	public static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	/** @return null when the key has no value */
	public static String getString(Enum<?> key) {
		return getString(key.name(), null);
	}

	public static String getString(Enum<?> key, String def) {
		return getString(key.name(), def);
	}

	/** @param defRes an R.string resource id holding the default */
	public static String getString(int keyRes, int defRes) {
		return getString(key(keyRes), App.context.getString(defRes));
	}

	public static Map<String, ?> getAll() {
		return prefs().getAll();
	}

	public static boolean contains(String key) {
		return prefs().contains(key);
	}

	/**
	 * The default SharedPreferences instance is shared by the whole process and always holds the
	 * current values, so there is nothing to re-read.
	 */
	public static void refresh() {
	}

	// ---- writes

	public static synchronized void beginEdit() {
		if (batchDepth == 0) {
			batchEditor = prefs().edit();
		}
		batchDepth++;
	}

	public static synchronized void endEdit() {
		if (batchDepth == 0) {
			throw new IllegalStateException("endEdit() without beginEdit()");
		}
		batchDepth--;
		if (batchDepth == 0) {
			batchEditor.apply();
			batchEditor = null;
		}
	}

	private interface Change {
		void put(SharedPreferences.Editor editor);
	}

	private static synchronized void write(Change change) {
		if (batchEditor != null) {
			change.put(batchEditor);
		} else {
			SharedPreferences.Editor editor = prefs().edit();
			change.put(editor);
			editor.commit();
		}
	}

	public static void setBoolean(final String key, final boolean value) {
		write(e -> e.putBoolean(key, value));
	}

	public static void setBoolean(Enum<?> key, boolean value) {
		setBoolean(key.name(), value);
	}

	public static void setInt(final String key, final int value) {
		write(e -> e.putInt(key, value));
	}

	public static void setInt(Enum<?> key, int value) {
		setInt(key.name(), value);
	}

	public static void setLong(Enum<?> key, final long value) {
		final String k = key.name();
		write(e -> e.putLong(k, value));
	}

	public static void setFloat(final String key, final float value) {
		write(e -> e.putFloat(key, value));
	}

	public static void setString(final String key, final String value) {
		write(e -> e.putString(key, value));
	}

	public static void setString(Enum<?> key, String value) {
		setString(key.name(), value);
	}

	public static void setString(int keyRes, String value) {
		setString(key(keyRes), value);
	}

	public static void remove(final String key) {
		write(e -> e.remove(key));
	}

	public static void remove(Enum<?> key) {
		remove(key.name());
	}

	// ---- observers

	public static void registerObserver(SharedPreferences.OnSharedPreferenceChangeListener observer) {
		prefs().registerOnSharedPreferenceChangeListener(observer);
	}

	public static void unregisterObserver(SharedPreferences.OnSharedPreferenceChangeListener observer) {
		prefs().unregisterOnSharedPreferenceChangeListener(observer);
	}
}
