/*
 * Looks up a file's row in the external MediaStore Files table by its absolute path, inserting a
 * row when none exists, and then opens an output stream to that row or deletes it through the
 * ContentResolver. Both public methods go through getFileUri first and stop if it yields null.
 * They return null or false instead of throwing when the lookup or the operation fails.
 */
package yuku.mp3recorder.mediafilehack;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;

public class MediaFileHack {
	public static final String TAG = MediaFileHack.class.getSimpleName();
	
	private static Uri getFileUri(Context context, String absolutePath) {
		Uri uri = null;
		
		try {
			ContentResolver cr = context.getContentResolver();
			Uri contentUri = MediaStore.Files.getContentUri("external");
			// The filter matches DATA exactly against the path, and the sort on _ID puts the
			// lowest id first.
			Cursor c = cr.query(contentUri, new String[] {
				MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DATA,
			}, MediaStore.MediaColumns.DATA + " = ?", new String[] {absolutePath}, MediaStore.MediaColumns._ID); //$NON-NLS-1$
			
			if (c == null) {
				// something went wrong
				return null;
			}
			
			try {
				// Only the first matching row is used; any later duplicates for the same path are
				// ignored.
				if (c.moveToNext()) {
					// file is registered in media index
					String data = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
					// If the stored DATA differs from the path, uri stays null and callers treat
					// the file as unavailable.
					if (absolutePath.equals(data)) {
						int id = c.getColumnIndex(MediaStore.MediaColumns._ID);
						uri = MediaStore.Files.getContentUri("external", c.getLong(id)); //$NON-NLS-1$
					}
				} else {
					// file is not registered in media index, so we register it
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA, absolutePath);
					// insert returns the new row's URI, or null if the provider refuses it.
					uri = cr.insert(contentUri, values);
				}
			} finally {
				// The cursor is closed on every path, including when the lookup or insert throws.
				c.close();
			}
			
		} catch (Throwable e) {
			// Any failure is logged and null is returned, so callers never see an exception from
			// this lookup.
			Log.e(TAG, "@@getFileUri", e); //$NON-NLS-1$
		}
		
		return uri;
	}
	
	public static OutputStream getOutputStream(Context context, File file) {
		OutputStream res = null;
		
		Uri uri = getFileUri(context, file.getAbsolutePath());
		if (uri != null) {
			try {
				res = context.getContentResolver().openOutputStream(uri);
			} catch (Throwable e) {
				Log.e(TAG, "@@openOutputStream", e); //$NON-NLS-1$
			}
		}
		
		return res;
	}
	
	/**
	 * @return true if delete is successful
	 */
	public static boolean deleteMediaFile(Context context, File file) {
		boolean res = false;
		
		// For a path with no row yet, getFileUri inserts one first, so the delete below removes
		// that freshly inserted entry.
		Uri uri = getFileUri(context, file.getAbsolutePath());
		if (uri != null) {
			try {
				ContentResolver cr = context.getContentResolver();
				
				// change media type to image before deleting the entry
				ContentValues values = new ContentValues();
				values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
				// The update's result is not checked, but if it throws, the delete is skipped and
				// false is returned.
				cr.update(uri, values, null, null);
				
				// delete the entry
				int shouldBeOne = cr.delete(uri, null, null);
				// Any positive count counts as success, not only exactly one.
				res = shouldBeOne > 0;
			} catch (Throwable e) {
				// swallow any exception
			}
		}
		
		return res;
	}
	
}
