/*
 * Uses the history provider through the resolver alone. It covers inserts, single-row and
 * whole-table queries, and updates and deletes with and without a selection. It also checks the
 * MIME types and what each call returns for a path the provider does not match.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telsatia.mpull.data.History;

import org.junit.Test;

public class HistoryProviderTest extends AppCase {

	private Uri add(ContentResolver resolver, String song, String artist) {
		ContentValues v = new ContentValues();
		v.put("song", song);
		v.put("artist", artist);
		return resolver.insert(History.CONTENT_URI, v);
	}

	private static ContentValues album(String album) {
		ContentValues v = new ContentValues();
		v.put("album", album);
		return v;
	}

	/**
	 * Prints each row as song/album| and closes the cursor. A null album prints as the word null.
	 */
	private static String songs(Cursor c) {
		StringBuilder text = new StringBuilder();
		while (c.moveToNext()) {
			text.append(c.getString(c.getColumnIndex("song"))).append('/')
				.append(c.getString(c.getColumnIndex("album"))).append('|');
		}
		c.close();
		return text.toString();
	}

	@Test
	public void servesItsTableThroughTheResolver() {
		ContentResolver resolver = app.getContentResolver();
		Uri first = add(resolver, "Morning Light", "Anna Reed");
		Uri second = add(resolver, "Open Sky", "Anna Reed");
		add(resolver, "Night Drive", "Kenji Mori");
		assertEquals(History.CONTENT_URI + "/" + ContentUris.parseId(first), first.toString());
		// A row's own URI returns that row only, and its album is not set yet.
		assertEquals("Open Sky/null|", songs(resolver.query(second, null, null, null, null)));
		assertEquals("Morning Light/null|Night Drive/null|Open Sky/null|",
				songs(resolver.query(History.CONTENT_URI, null, null, null, "song")));

		assertEquals(1, resolver.update(second, album("Open Sky"), null, null));
		// An item URI with a selection changes the row only when both match. Here the artist
		// differs, so nothing changes.
		assertEquals(0, resolver.update(second, album("Other"), "artist = ?", new String[] { "Kenji Mori" }));
		// Only the first and third rows still lack an album, hence 2.
		assertEquals(2, resolver.update(History.CONTENT_URI, album("Any"), "album IS NULL", null));
		// Empty values are expected to change no row.
		assertEquals(0, resolver.update(second, new ContentValues(), null, null));
		assertEquals("Morning Light/Any|Night Drive/Any|Open Sky/Open Sky|",
				songs(resolver.query(History.CONTENT_URI, null, null, null, "song")));

		// Deletes follow the same rule: the id and the selection must both match.
		assertEquals(0, resolver.delete(first, "artist = ?", new String[] { "Kenji Mori" }));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(1, resolver.delete(History.CONTENT_URI, "song = ?", new String[] { "Night Drive" }));
		// Only the second row is left at this point, so clearing the table deletes one row.
		assertEquals(1, resolver.delete(History.CONTENT_URI, null, null));
		assertEquals("", songs(resolver.query(History.CONTENT_URI, null, null, null, null)));

		assertEquals("vnd.android.cursor.dir/vnd.com.telsatia.mpull.history", resolver.getType(History.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/vnd.com.telsatia.mpull.history", resolver.getType(second));
	}

	@Test
	public void anUnknownUriIsRefused() {
		ContentResolver resolver = app.getContentResolver();
		Uri unknown = Uri.parse("content://com.telsatia.mpull.history/songs");
		// For an unknown path, query and insert give null and update and delete report 0 rows,
		// while getType throws.
		assertNull(resolver.query(unknown, null, null, null, null));
		assertNull(resolver.insert(unknown, album("x")));
		assertEquals(0, resolver.update(unknown, album("x"), null, null));
		assertEquals(0, resolver.delete(unknown, null, null));
		try {
			resolver.getType(unknown);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
