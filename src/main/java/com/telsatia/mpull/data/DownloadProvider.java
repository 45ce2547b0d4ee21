/*
 * Serves two SQLite tables, queue and downloaded, which share the same columns; queue also has a
 * status column that defaults to 0. A static UriMatcher maps table and table/# uris to codes.
 * table, where and args turn a uri into the table name and a selection narrowed to the row's _id.
 * Successful inserts and every delete and update notify the uri, and query registers its cursor on
 * the uri so that lists showing it refresh.
 */
package com.telsatia.mpull.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.telsatia.mpull.utils.Constants;
import com.telsatia.mpull.utils.SQLiteOpenHelperEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Content provider for the download queue and the downloaded songs, one table each.
 */
public class DownloadProvider extends ContentProvider {

	/**
	 * Authority that DownloadQueue and Downloaded use to build their uris.
	 */
	static final String DB_URL = "com.telsatia.mpull.download";

	/**
	 * The database lives on external storage, so SQLiteOpenHelperEx creates its folder on first
	 * open.
	 */
	private static final String DB_NAME = Constants.getAppDBDir() + "downloads.db";
	private static final int DB_VERSION = 1;

	private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT, "
		+ "mimetype TEXT, lastmod INTEGER, title TEXT, artist TEXT, album TEXT, lyric TEXT";

	// URI match codes: even for a table, odd for one of its rows
	private static final String[] TABLES = { "queue", "downloaded" };
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < TABLES.length; i++) {
			// Example: queue gets codes 0 and 1, and downloaded gets 2 and 3; halving a code gives
			// the index into TABLES.
			sURIMatcher.addURI(DB_URL, TABLES[i], 2 * i);
			sURIMatcher.addURI(DB_URL, TABLES[i] + "/#", 2 * i + 1);
		}
	}

	private SQLiteOpenHelperEx mOpenHelper = null;

	@Override
	public boolean onCreate() {
		mOpenHelper = new SQLiteOpenHelperEx(DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// status defaults to 0, so a newly queued row reads as waiting until the service
				// writes an HTTP status.
				db.execSQL("CREATE TABLE queue(" + COLUMNS + ", status INTEGER DEFAULT 0);");
				db.execSQL("CREATE TABLE downloaded(" + COLUMNS + ");");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			}
		};
		return true;
	}

	/** The table the uri names; a row uri also narrows the where clause to its id. */
	private static String table(Uri uri) {
		int match = sURIMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			Log.d("downloads", "unknown URI: " + uri);
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Example: queue/5 matches code 1, and 1 / 2 gives TABLES[0].
		return TABLES[match / 2];
	}

	private static String where(Uri uri, String where) {
		if (sURIMatcher.match(uri) % 2 == 0) {
			return where;
		}
		// Example: a selection of status != 200 on queue/5 becomes ( status != 200 ) AND _id = ?,
		// and args appends 5. The parentheses keep an OR in the caller's clause from escaping the
		// id test.
		return where == null ? "_id = ?" : "( " + where + " ) AND _id = ?";
	}

	/** The where clause's arguments, and a row uri's id last. */
	private static String[] args(Uri uri, String[] whereArgs) {
		if (sURIMatcher.match(uri) % 2 == 0) {
			return whereArgs;
		}
		List<String> args = new ArrayList<String>();
		if (whereArgs != null) {
			args.addAll(Arrays.asList(whereArgs));
		}
		// The id goes last to match the _id = ? that where places last.
		args.add(String.valueOf(ContentUris.parseId(uri)));
		return args.toArray(new String[args.size()]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// table(uri) is evaluated before where and args, so an unknown uri throws before parseId
		// runs; delete and update follow the same order.
		Cursor cursor = mOpenHelper.getReadableDatabase().query(table(uri), projection,
				where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String kind = sURIMatcher.match(uri) % 2 == 0 ? "dir" : "item";
		// Example: queue/5 gives vnd.android.cursor.item/vnd. followed by the authority and
		// .queue.
		return "vnd.android.cursor." + kind + "/vnd." + DB_URL + "." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows are inserted only through a table uri. A row uri throws here, and so does an
		// unmatched one, whose code is -1.
		if (sURIMatcher.match(uri) % 2 != 0) {
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}
		long rowID = mOpenHelper.getWritableDatabase().insert(table(uri), null, values);
		// SQLite reports a failed insert as -1; no change is then notified and null is returned.
		if (rowID == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rowID);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(table(uri), where(uri, where), args(uri, whereArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count = mOpenHelper.getWritableDatabase().update(table(uri), values, where(uri, where), args(uri, whereArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
