/*
 * Opens the database named "InternalDb", turns on write-ahead logging through the API the running
 * Android version offers, and creates the FileIdentifier and UploadEntry tables with the indexes
 * InternalDb's queries filter on.
 */
package yuku.perekammp3.storage;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

public class InternalDbHelper extends yuku.afw.storage.InternalDbHelper {
	public InternalDbHelper() {
		super("InternalDb");

		// setWriteAheadLoggingEnabled exists from Jelly Bean on; older versions enable it per
		// opened database in onOpen instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setWriteAheadLoggingEnabled(true);
		}
	}

	@Override public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			db.enableWriteAheadLogging();
		}
	}
	
	/**
	 * Holder-class initialisation creates the single helper on first call.
	 */
	static InternalDbHelper get() {
		return InternalDbHelper.Singleton.instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// nocase collation makes equality on both filename columns case-insensitive, including
		// lookups through their indexes.
		db.execSQL("create table FileIdentifier" +
			" (_id integer primary key autoincrement," +
			"filename_rel text collate nocase not null," +
			"filename_abs text collate nocase not null," + // file's absolute path
			"size integer not null," +
			"sha1_partial text" +
		")");
		db.execSQL("create index if not exists index_FileIdentifier_filename_rel on FileIdentifier(filename_rel)");
		db.execSQL("create index if not exists index_FileIdentifier_filename_abs on FileIdentifier(filename_abs)");
		
		db.execSQL("create table UploadEntry" +
			" (_id integer primary key autoincrement," +
			"file_id integer not null," + // FileIdentifier id
			"provider text not null," +
			"status integer not null," +
			"info text" +
		")");
		// Matches the provider-and-status filter used by the started-or-queued queries.
		db.execSQL("create index if not exists index_UploadEntry_provider_status on UploadEntry(provider, status)");
		db.execSQL("create index if not exists index_UploadEntry_file_id on UploadEntry(file_id)"); // to search for an upload entry of a particular file id
	}

	static class Singleton {
		static final InternalDbHelper instance = new InternalDbHelper();
	}
}
