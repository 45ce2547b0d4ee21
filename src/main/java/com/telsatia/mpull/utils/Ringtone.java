/*
 * Marks an audio file as ringtone, notification and alarm sound in the media store. It updates the
 * file's row when one exists and inserts a new row otherwise.
 */
package com.telsatia.mpull.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Ringtone {

	/**
	 * Flags the file's media store row as ringtone, notification and alarm, inserting the row
	 * when the file has none, and returns the row's Uri.
	 */
	public static Uri insertRingtone(ContentResolver resolver, String path, String title) {
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);

		// Looks the file up by its path in the DATA column; only the first match is used.
		Cursor c = resolver.query(table, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		try {
			if (c != null && c.moveToFirst()) {
				Uri row = ContentUris.withAppendedId(table, c.getLong(0));
				// When the update changes no row, null comes back rather than the row Uri.
				return resolver.update(row, values, null, null) > 0 ? row : null;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// A new row also gets audio/mpeg as its type, whatever the file holds.
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		return resolver.insert(table, values);
	}
}
