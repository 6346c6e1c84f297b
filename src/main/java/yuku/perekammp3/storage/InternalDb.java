/*
 * Stores files and their upload jobs in two SQLite tables, FileIdentifier and UploadEntry, linked
 * by UploadEntry.file_id, and maps rows to and from the model objects. Read methods query with a
 * fixed column order and copy each cursor row by position. Multi-step writes run inside
 * non-exclusive transactions. Most writes that touch UploadEntry then send
 * ACTION_UPLOAD_ENTRY_CHANGED through App.getLbm(), so listeners can reload. One shared instance,
 * built on first use of get(), wraps the helper's shared instance.
 */
package yuku.perekammp3.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.UploadEntry;

public class InternalDb extends yuku.afw.storage.InternalDb {
	/**
	 * Built from the class name, so the action string is specific to this class; listeners must
	 * register for it with the same App.getLbm() broadcaster.
	 */
	public static final String ACTION_UPLOAD_ENTRY_CHANGED = InternalDb.class.getName() + ".action.UPLOAD_ENTRY_CHANGED";

	public static InternalDb get() {
		// The holder class is initialised by the JVM only on first access, which creates the
		// single instance lazily and thread-safely.
		return InternalDb.Singleton.instance;
	}
	
	public InternalDb(InternalDbHelper helper) {
		super(helper);
	}

	/**
	 * Returns a List of UploadEntry (order by _id desc = youngest to the oldest) of those which are started or queued for the given provider.
	 * @param provider the provider to find.
	 */
	public List<UploadEntry> listStartedOrQueuedUploadEntriesForProvider(String provider) {
		SQLiteDatabase db = helper.getReadableDatabase();

		// The column order here is what the getLong/getString indices below rely on; rows whose
		// status is neither started nor queued are excluded, and the index on (provider, status)
		// serves this filter.
		Cursor c = db.query("UploadEntry", U.Literals.Array("_id", "file_id", "provider", "status", "info"),
			"provider=? and (status=? or status=?)",
			U.Literals.ToStringArray(provider, UploadEntry.Status.started.code, UploadEntry.Status.queued.code),
			null, null, "_id desc");
		try {
			List<UploadEntry> res = new ArrayList<UploadEntry>();

			while (c.moveToNext()) { 
				UploadEntry item = new UploadEntry();
				item._id = c.getLong(0);
				item.file_id = c.getLong(1);
				item.provider = c.getString(2);
				item.status = UploadEntry.Status.fromCode(c.getInt(3));
				item.info = c.getString(4);
				res.add(item);
			}
			
			return res;
		} finally {
			// Closing in finally releases the cursor even if building an item throws.
			c.close();
		}
	}
	
	/**
	 * Counts the number of UploadEntry entries which are started or queued for the given provider.
	 * @param provider the provider to find.
	 */
	public int countStartedOrQueuedUploadEntriesForProvider(String provider) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// queryNumEntries returns a long, narrowed here to int.
		return (int) DatabaseUtils.queryNumEntries(db, "UploadEntry",
			"provider=? and (status=? or status=?)",
			U.Literals.ToStringArray(provider, UploadEntry.Status.started.code, UploadEntry.Status.queued.code));
	}
	
	/**
	 * Deletes any UploadEntry entries which are started or queued for the given provider.
	 * @param provider the provider to delete.
	 */
	public int deleteStartedOrQueuedUploadEntriesForProvider(String provider) {
		SQLiteDatabase db = helper.getWritableDatabase();
		
		int res = db.delete("UploadEntry", 
			"provider=? and (status=? or status=?)",
			U.Literals.ToStringArray(provider, UploadEntry.Status.started.code, UploadEntry.Status.queued.code));
		
		// The broadcast goes out even when no row was deleted.
		notifyUploadEntryChanged();
		return res;
	}
	
	/**
	 * Gets the latest upload entry for this particular file id.
	 * @param file_id the file id to lookup
	 * @return null if not found. The latest (by _id desc) entry otherwise.
	 */
	public UploadEntry getUploadEntryByFileId(long file_id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Newest first with a limit of 1 picks the highest _id; with entries 3 and 7 for file 5,
		// entry 7 is returned whatever its status.
		Cursor c = db.query("UploadEntry", U.Literals.Array("_id", "file_id", "provider", "status", "info"),
			"file_id=?", U.Literals.ToStringArray(file_id), null, null, "_id desc", "1");
		try {
			if (c.moveToNext()) {
				UploadEntry res = new UploadEntry();
				res._id = c.getLong(0);
				res.file_id = c.getLong(1);
				res.provider = c.getString(2);
				res.status = UploadEntry.Status.fromCode(c.getInt(3));
				res.info = c.getString(4);
				return res;
			} else {
				return null;
			}
			
		} finally {
			c.close();
		}
	}
	
	/**
	 * @return null if not found, or the file identifier otherwise
	 */
	public FileIdentifier getFileIdentifierById(long _id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("FileIdentifier", U.Literals.Array("_id", "filename_rel", "filename_abs", "size", "sha1_partial"),
			"_id=?", U.Literals.ToStringArray(_id), null, null, null);
		try {
			if (c.moveToNext()) {
				FileIdentifier res = new FileIdentifier();
				res._id = c.getLong(0);
				res.filename_rel = c.getString(1);
				res.filename_abs = c.getString(2);
				res.size = c.getLong(3);
				res.sha1_partial = c.getString(4);
				return res;
			} else {
				return null;
			}
			
		} finally {
			c.close();
		}
	}


	public List<FileIdentifier> listFileIdentifiersByFilename(String filename_rel, String filename_abs) {
		SQLiteDatabase db = helper.getReadableDatabase();
		List<FileIdentifier> list = new ArrayList<FileIdentifier>();
		
		// A row matches when either name matches, and the nocase collation on both columns makes
		// the comparison case-insensitive; the result is empty, not null, when nothing matches.
		Cursor c = db.query("FileIdentifier", U.Literals.Array("_id", "filename_rel", "filename_abs", "size", "sha1_partial"),
			"filename_rel=? or filename_abs=?", U.Literals.Array(filename_rel, filename_abs), null, null, null);
		try {
			while (c.moveToNext()) {
				FileIdentifier fi = new FileIdentifier();
				fi._id = c.getLong(0);
				fi.filename_rel = c.getString(1);
				fi.filename_abs = c.getString(2);
				fi.size = c.getLong(3);
				fi.sha1_partial = c.getString(4);
				
				list.add(fi);
			}
		} finally {
			c.close();
		}
		
		return list;
	}

	public void deleteFileIdentifierByIdWithItsUploadEntries(long fileIdentifierId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Both deletes commit together or not at all; endTransaction rolls back unless
		// setTransactionSuccessful was reached.
		db.beginTransactionNonExclusive();
		try {
			db.delete("FileIdentifier", "_id=?", U.Literals.ToStringArray(fileIdentifierId));
			db.delete("UploadEntry", "file_id=?", U.Literals.ToStringArray(fileIdentifierId));
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Runs in finally, so listeners are notified even when the transaction was rolled
			// back.
			notifyUploadEntryChanged();
		}
	}

	/**
	 * Called to delete the latest upload entry for this particular file id / provider combination
	 * if their status is queued or started.
	 */
	public void deleteLatestQueuedOrStartedUploadEntryForFileIdentifierById(String provider, long fileIdentifierId) {
		boolean deleted = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransactionNonExclusive();
		try {
			// Only the newest entry for this file and provider is examined; if it is, say, in
			// another status, nothing is deleted even when older queued entries exist.
			Cursor c = db.query("UploadEntry", U.Literals.Array("_id", "status"), "file_id=? and provider=?", U.Literals.ToStringArray(fileIdentifierId, provider), null, null, "_id desc", "1");
			try {
				if (c.moveToNext()) {
					long uploadEntryId = c.getLong(0);
					int status = c.getInt(1);
					
					if (status == UploadEntry.Status.queued.code || status == UploadEntry.Status.started.code) {
						int count = db.delete("UploadEntry", "_id=?", U.Literals.ToStringArray(uploadEntryId));
						if (count > 0) {
							deleted = true;
						}
					}
				}
				
				// Marked successful even when nothing was deleted; the flag alone decides whether
				// a broadcast follows.
				db.setTransactionSuccessful();
			} finally {
				c.close();
			}
		} finally {
			db.endTransaction();
			// Notifies only when a row was actually removed.
			if (deleted) {
				notifyUploadEntryChanged();
			}
		}
	}
	
	public void deleteUploadEntryById(long _id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("UploadEntry", "_id=?", U.Literals.ToStringArray(_id));
		notifyUploadEntryChanged();
	}
	
	private static ContentValues fileIdentifierToContentValues(FileIdentifier fileIdentifier) {
		ContentValues cv = new ContentValues();
		cv.put("filename_rel", fileIdentifier.filename_rel);
		cv.put("filename_abs", fileIdentifier.filename_abs);
		cv.put("size", fileIdentifier.size);
		cv.put("sha1_partial", fileIdentifier.sha1_partial);
		return cv;
	}

	/**
	 * Convenience method to add a FileIdentifier (if it has no _id yet) to the db, together with a queued UploadEntry for it.
	 */
	public UploadEntry addForUpload(FileIdentifier fileIdentifier, String provider) {
		ContentValues fileIdentifierCv = fileIdentifierToContentValues(fileIdentifier);
		
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransactionNonExclusive();
		try {
			// An _id of 0 means the file is not stored yet; the new row id is written back into
			// the caller's object, while an existing _id is reused without updating that row.
			if (fileIdentifier._id == 0) {
				fileIdentifier._id = db.insert("FileIdentifier", null, fileIdentifierCv);
			} 
			
			UploadEntry res = new UploadEntry();
			res.file_id = fileIdentifier._id;
			res.info = null;
			res.provider = provider;
			res.status = UploadEntry.Status.queued;
			// The status starts as queued, so the new entry is found by the started-or-queued
			// queries.
			res._id = db.insert("UploadEntry", null, uploadEntryToContentValues(res));
	
			db.setTransactionSuccessful();
			// Broadcast is sent before endTransaction commits the inserts.
			notifyUploadEntryChanged();
			return res;
			
		} finally {
			db.endTransaction();
		}
	}

	private static ContentValues uploadEntryToContentValues(UploadEntry uploadEntry) {
		ContentValues cv = new ContentValues();
		cv.put("file_id", uploadEntry.file_id);
		cv.put("provider", uploadEntry.provider);
		// A null info is stored as SQL NULL, which the column allows.
		cv.put("info", uploadEntry.info);
		cv.put("status", uploadEntry.status.code);
		return cv;
	}
	
	public void updateUploadEntry(UploadEntry ue) {
		// Rejects entries never inserted, since 0 is the unsaved marker used by addForUpload.
		if (ue._id == 0) throw new RuntimeException("_id is 0");
		
		SQLiteDatabase db = helper.getWritableDatabase();
		db.update("UploadEntry", uploadEntryToContentValues(ue), "_id=?", U.Literals.ToStringArray(ue._id));
		notifyUploadEntryChanged();
	}

	/**
	 * Unlike the UploadEntry writes, this update sends no broadcast.
	 */
	public void updateFileIdentifier(FileIdentifier fi) {
		if (fi._id == 0) throw new RuntimeException("_id is 0");

		SQLiteDatabase db = helper.getWritableDatabase();
		db.update("FileIdentifier", fileIdentifierToContentValues(fi), "_id=?", U.Literals.ToStringArray(fi._id));
	}

	void notifyUploadEntryChanged() {
		App.getLbm().sendBroadcast(new Intent(ACTION_UPLOAD_ENTRY_CHANGED));
	}

	static class Singleton {
		static final InternalDb instance = new InternalDb(InternalDbHelper.get());
	}
}
