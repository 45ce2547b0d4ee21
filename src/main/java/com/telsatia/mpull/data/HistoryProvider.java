/*
 * Exposes one SQLite table of song history rows (song, artist, album and two URL columns) through
 * the Android content provider interface. A static UriMatcher sorts each incoming URI into either
 * the whole table or one row by numeric id, and query, insert, update and delete branch on that
 * code. An inner helper opens the database file on first read or write, and it builds or rebuilds
 * the table through createTable and dropTable. Failures inside the four data methods are caught
 * and returned as a null cursor, a null URI or a zero count, while getType throws to its caller.
 */
package com.telsatia.mpull.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.telsatia.mpull.utils.Constants;
import com.telsatia.mpull.utils.SQLiteOpenHelperEx;

/** Content provider for the song history table.
 */
public class HistoryProvider extends ContentProvider {

	// Database table
	private static final String DB_TABLE = "history";

	// Database version
	private static final int DB_VERSION = 1;

	// Upgrading between these versions keeps the table; any other upgrade recreates it
	private static final int DB_VERSION_NOP_UPGRADE_FROM = 1;
	/**
	 * With both bounds equal to DB_VERSION, only an upgrade from 1 to 1 keeps the rows; any other
	 * old/new pair drops and recreates the table, and its data is lost.
	 */
	private static final int DB_VERSION_NOP_UPGRADE_TO = 1;
	
	/**
	 * The directory prefix is joined directly to the file name, so the prefix itself supplies any
	 * trailing separator.
	 */
	private static final String DB_NAME = Constants.getAppDBDir() + "history.db";
	/**
	 * Authority registered in the matcher below; URIs under any other authority get no match.
	 */
	private static final String DB_URL = "com.telsatia.mpull.history";

	// Content schema
	private static final String TABLE_LIST_TYPE = "vnd.android.cursor.dir/vnd.com.telsatia.mpull.history";
	/**
	 * getType returns the dir type for the whole table and this item type for a single row.
	 */
	private static final String TABLE_TYPE = "vnd.android.cursor.item/vnd.com.telsatia.mpull.history";

	// URI match codes
	private static final int TABLE    = 1;
	private static final int TABLE_ID = 2;
	/**
	 * With NO_MATCH, any URI not added below matches to -1, which sends every method to its
	 * default branch.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(DB_URL, DB_TABLE, TABLE);
		// "#" accepts only a numeric segment, so history/42 gives TABLE_ID and history/abc gives
		// no match; the id is path segment 1, after "history".
		sURIMatcher.addURI(DB_URL, DB_TABLE + "/#", TABLE_ID);
	}

	/** Database class 
	 */
	private final class DatabaseHelper extends SQLiteOpenHelperEx {
		/**
		 * Opening is deferred: onCreate or onUpgrade below runs only when a readable or writable
		 * database is first requested.
		 */
		public DatabaseHelper() {
			super(DB_NAME, null, DB_VERSION);
		}

		/** Database creation
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}
		
		/** Database update
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			// Worked cases: old 1 to new 1 keeps the table; old 1 to new 2 drops and recreates it.
			if(!(oldV == DB_VERSION_NOP_UPGRADE_FROM &&
				newV == DB_VERSION_NOP_UPGRADE_TO ) ) {
				dropTable(db);
				createTable(db);
			}
		}
	}

	// Database operation class
	private SQLiteOpenHelperEx mOpenHelper = null;

	/** Initialization
	 */
	@Override
	public boolean onCreate() {
		// Only the helper is built here and the file is not opened, so a false result reflects a
		// constructor failure only.
		boolean isSuccess = true;
		
		try{
			 mOpenHelper = new DatabaseHelper();
			 
		} catch(Exception ex) {
			 ex.printStackTrace();
			 isSuccess = false;
		}
		
		return isSuccess;
	}

	/** Query for single or multiple
	 */
	@Override
	public Cursor query(Uri uri, String[] projection,
						String selection, String[] selectionArgs,
						String sortOrder) {
		Cursor cursor = null;
		
		try {
			// Any exception here, including the unknown-URI throw below, is caught at the end and
			// turns into a null cursor.
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	
			switch (sURIMatcher.match(uri)) {
			case TABLE:
				qb.setTables(DB_TABLE);
				break;
	
			case TABLE_ID:
				qb.setTables(DB_TABLE);
				qb.appendWhere("_id=");
				// The id text goes straight into the WHERE clause, and the builder ANDs it with
				// the caller's selection; history/7 gives "_id=7".
				qb.appendWhere(uri.getPathSegments().get(1));
				break;
	
			default:
				Log.v("droid_tones", "querying unknown URI: " + uri);
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
	
			// No GROUP BY or HAVING is applied; only projection, selection and sort order come
			// from the caller.
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	
			if (cursor != null) {
				// Return a wrapped cursor
				cursor = new CursorWrapper(cursor);
			}
			
			if (cursor != null) {
				// Registering the request URI lets this cursor receive the change signals that
				// insert, update and delete send with notifyChange.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				Log.v("droid_tones", "created cursor " + cursor);
			} else {
				Log.v("droid_tones", "query failed in downloads database");
			}
		
		} catch(Exception ex) {
			cursor = null;
		}
		
		return cursor;
	}


	/** Types of uri
	 */ 
	@Override
	public String getType(Uri uri) {
		String type;
		
		switch (sURIMatcher.match(uri)) {
		case TABLE:
			type = TABLE_LIST_TYPE; // Multiple
			break;
		case TABLE_ID:
			type = TABLE_TYPE; // Single
			break;
		default:
			// Unlike the data methods, getType lets this exception reach the caller.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		return type;
	}

	/** Insertion
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Context context = null;
		Uri uriResult = null;
		
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			
			// Only the table URI accepts inserts
			switch (sURIMatcher.match(uri)) {
			case TABLE:
				context = getContext();
				// db.insert returns -1 on failure; otherwise, for example, row 15 yields
				// History.CONTENT_URI followed by "/15".
				long rowID = db.insert(DB_TABLE, null, values);
				if (rowID != -1) {
					uriResult = Uri.parse(History.CONTENT_URI + "/" + rowID);
					// Observers are notified on the table URI that was passed in, not on the new
					// row's URI.
					context.getContentResolver().notifyChange(uri, null);
				} else {
					Log.d("droid_tones", "couldn't insert into CommentListCache database");
				}
				break;
	
			default:
				// Item URIs cannot take inserts; the exception is caught below and null is
				// returned.
				throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
			}
		} catch(Exception ex) {
			uriResult = null;
			ex.printStackTrace();
		}
		
		return uriResult;
	}

	/** Delete for single or multiple
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			String myWhere = "";
			switch (sURIMatcher.match(uri)) {
			
				case TABLE:
				case TABLE_ID:
					// Example clauses: TABLE with "song=?" gives "( song=? )"; TABLE_ID 5 with
					// "song=?" gives "( song=? ) AND  ( _id = 5 ) "; TABLE_ID 5 with a null where
					// gives " ( _id = 5 ) ".
					if (where != null){
						if (sURIMatcher.match(uri)==TABLE)
							myWhere = "( " + where + " )";
						else
							myWhere = "( " + where + " ) AND ";						
					}
					if (sURIMatcher.match(uri)==TABLE_ID){
						// The matcher guarantees digits, but an id too large for a long throws
						// NumberFormatException, which is caught below and gives a count of 0.
						long rowId = Long.parseLong(uri.getPathSegments().get(1));
						myWhere += " ( _id = " + rowId + " ) ";
					}
					// For TABLE with a null where, myWhere stays empty, and SQLiteDatabase.delete
					// then removes every row.
					count = db.delete(DB_TABLE, myWhere, whereArgs);
					// Observers are notified even when no row was deleted.
					getContext().getContentResolver().notifyChange(uri, null);
					break;
				
				default:
					Log.d("droid_tones", "deleting unknown/invalid URI: " + uri);
					throw new UnsupportedOperationException("Cannot delete URI: " + uri);
			}
		} catch(Exception ex) {
			count = 0;
		}

		return count;
	}

	/** Update for single or multiple
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,	String[] whereArgs) {
		int count = 0;
		
		try {
			String myWhere = "";

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			switch (sURIMatcher.match(uri)) {
			case TABLE:
			case TABLE_ID:
				if (where != null){
					if (sURIMatcher.match(uri)==TABLE)
						myWhere = "( " + where + " )";
					else
						myWhere = "( " + where + " ) AND ";						
				}
				if (sURIMatcher.match(uri)==TABLE_ID){
					String columnId = uri.getPathSegments().get(1);
					long rowId = Long.parseLong(columnId);
					myWhere += " ( _id = " + rowId + " ) ";
				}
				// SQLiteDatabase.update rejects empty values, so an empty set skips the call and
				// still notifies observers.
				if (values.size() > 0) {
					count = db.update(DB_TABLE, values, myWhere, whereArgs);
				} else {
					count = 0;
				}
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			
			default:
				Log.d("droid_tones", "updating unknown/invalid URI: " + uri);
				throw new UnsupportedOperationException("Cannot update URI: " + uri);
			}
		} catch(Exception ex) {
			count = 0;
		}

		return count;
	}

	/** Create table
	 */
	private void createTable(SQLiteDatabase db) {
		try {
			// With AUTOINCREMENT, the ids of deleted rows are never handed out again.
			db.execSQL("CREATE TABLE history(" +
					   "_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					   "song TEXT, artist TEXT, album TEXT, surl TEXT, aurl TEXT);");
			
		} catch (SQLException ex) {
			Log.e("droid_tones", "couldn't create table in downloads database");
			// The exception is rethrown so that opening the database fails; the data methods then
			// catch it and return their failure value.
			throw ex;
		}			
	}

	private void dropTable(SQLiteDatabase db) {
		try{
			// IF EXISTS means that dropping a table which is absent raises no error.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
		} catch (SQLException ex) {
			Log.e("droid_tones", "couldn't drop table in downloads database");
			throw ex;
		}
	}

}
