/*
 * Stand-in for Android's media provider (authority "media"), for the host only: Robolectric has
 * none. It keeps the audio rows on SQLite and serves the URIs and columns that the app uses:
 * audio/media (rows and one row by id), audio/artists and audio/albums drawn from the audio rows,
 * audio/genres and audio/playlists with their members. Rows come in through insert, or from its
 * media scanner, which answers the scan-file broadcast for an MP3 file.
 */
package com.telsatia.mpull.host;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	private static final int MEDIA = 0, MEDIA_ID = 1, ARTISTS = 2, ALBUMS = 3, GENRES = 4, GENRE_MEMBERS = 5,
			PLAYLISTS = 6, PLAYLIST_MEMBERS = 7;
	// What each match code reads from, and what it writes to
	private static final String[] READ = { "audio", "audio", "artists", "albums", "genres", "genre_audio",
			"playlists", "playlist_audio" };
	private static final String[] WRITE = { "files", "files", null, null, "genres", "genre_members", "playlists",
			"playlist_members" };
	private static final String[] LIST_COLUMN = { null, "_id", null, null, null, "genre_id", null, "playlist_id" };

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// The first segment is a wildcard, so internal and external URIs share the same tables
		// here, while Android's media provider keeps its internal and external volumes apart.
		sMatcher.addURI("media", "*/audio/media", MEDIA);
		sMatcher.addURI("media", "*/audio/media/#", MEDIA_ID);
		sMatcher.addURI("media", "*/audio/artists", ARTISTS);
		sMatcher.addURI("media", "*/audio/albums", ALBUMS);
		sMatcher.addURI("media", "*/audio/genres", GENRES);
		sMatcher.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
		sMatcher.addURI("media", "*/audio/playlists", PLAYLISTS);
		sMatcher.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
	}

	private static final String AUDIO_COLUMNS = "a._id AS audio_id, a.title, a.title_key, a._data, a.album, "
			+ "a.album_id, a.artist, a.artist_id, a.duration, a.is_music, a.mime_type";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// An in-memory database, so the rows last only as long as this provider object, unlike
		// Android's media store, which keeps them on the device.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT, "
				+ "album TEXT, duration INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, "
				+ "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, date_added INTEGER)");
		// Keys and artist and album ids are derived from the rows, as the media scanner would set them
		mDb.execSQL("CREATE VIEW audio AS SELECT *, lower(title) AS title_key, lower(artist) AS artist_key, "
				+ "lower(album) AS album_key, (SELECT MIN(_id) FROM files f WHERE f.artist = files.artist) AS artist_id, "
				+ "(SELECT MIN(_id) FROM files f WHERE f.album = files.album) AS album_id FROM files");
		mDb.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
				+ "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
		mDb.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, "
				+ "COUNT(*) AS numsongs FROM audio GROUP BY album_id");
		mDb.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		mDb.execSQL("CREATE TABLE genre_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER, audio_id INTEGER)");
		mDb.execSQL("CREATE VIEW genre_audio AS SELECT a._id AS _id, m.genre_id, " + AUDIO_COLUMNS
				+ " FROM genre_members m JOIN audio a ON a._id = m.audio_id");
		mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		mDb.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
				+ "audio_id INTEGER, play_order INTEGER)");
		mDb.execSQL("CREATE VIEW playlist_audio AS SELECT m._id AS _id, m.playlist_id, m.play_order, " + AUDIO_COLUMNS
				+ " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
		return true;
	}

	private static int match(Uri uri) {
		int code = sMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	/** Narrows a selection to the row or list that the uri names; its id is the last argument. */
	private static String where(int code, String selection) {
		if (LIST_COLUMN[code] == null) {
			return selection;
		}
		String own = LIST_COLUMN[code] + " = ?";
		return selection == null ? own : "(" + selection + ") AND " + own;
	}

	private static String[] args(int code, Uri uri, String[] selectionArgs) {
		if (LIST_COLUMN[code] == null) {
			return selectionArgs;
		}
		List<String> args = new ArrayList<String>(selectionArgs == null ? new ArrayList<String>() : Arrays.asList(selectionArgs));
		args.add(uri.getPathSegments().get(3));
		return args.toArray(new String[args.size()]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		Cursor c = mDb.query(READ[code], projection, where(code, selection), args(code, uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI except a single song gets the one directory type vnd.android.cursor.dir/audio,
		// while Android's provider gives artists, albums, genres and playlists types of their own.
		if (match(uri) != MEDIA_ID) {
			return "vnd.android.cursor.dir/audio";
		}
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		values = new ContentValues(values);
		if (code == GENRE_MEMBERS || code == PLAYLIST_MEMBERS) {
			values.put(LIST_COLUMN[code], Long.parseLong(uri.getPathSegments().get(3)));
		}
		if (code == MEDIA && !values.containsKey("date_added")) {
			values.put("date_added", System.currentTimeMillis() / 1000);
		}
		long id = mDb.insert(WRITE[code], null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mDb.update(WRITE[code], values, where(code, selection), args(code, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mDb.delete(WRITE[code], where(code, selection), args(code, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/** The media scanner: adds the file's row, with its tags and length, and makes it playable. */
	public static class Scanner extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				scan(context, new File(intent.getData().getPath()));
			} catch (Exception e) {
				// not a file that it reads: no row, as a scanner skips it
			}
		}
	}

	/** Adds the MP3 file's media row from its tags and length; returns the row id. */
	public static long scan(Context ctx, File file) throws Exception {
		// The cast makes any file that is not an MP3 throw, so Scanner adds no row for it, whereas
		// Android's media scanner also indexes other audio formats.
		MP3File mp3 = (MP3File) AudioFileIO.read(file);
		Tag tag = mp3.getTag();
		int seconds = mp3.getAudioHeader().getTrackLength();
		Host.playable(file.getPath(), seconds);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.DATA, file.getPath());
		v.put(MediaStore.Audio.Media.TITLE, tag.getFirst(FieldKey.TITLE));
		v.put(MediaStore.Audio.Media.ARTIST, tag.getFirst(FieldKey.ARTIST));
		v.put(MediaStore.Audio.Media.ALBUM, tag.getFirst(FieldKey.ALBUM));
		v.put(MediaStore.Audio.Media.DURATION, seconds * 1000);
		v.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		Uri row = ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		return Long.parseLong(row.getLastPathSegment());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (match(uri) != MEDIA_ID || !c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}
}

