// Stand-in for the yuku.afw framework's SQLite helper base (not served by any registry).
package yuku.afw.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import yuku.afw.App;

/**
 * Opens the named database in the application's context at schema version 1. A subclass creates
 * its tables in {@link #onCreate(SQLiteDatabase)}.
 */
public class InternalDbHelper extends SQLiteOpenHelper {
	public InternalDbHelper(String dbName) {
		super(App.context, dbName, null, 1);
	}

	@Override public void onCreate(SQLiteDatabase db) {
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
