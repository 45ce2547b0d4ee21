/*
 * Opens one SQLiteDatabase at a given path and caches it. On first open it runs onCreate for a new
 * file, or onUpgrade for any other stored version, inside one transaction, then stamps the
 * version.
 */
package com.telsatia.mpull.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * Like SQLiteOpenHelper, but the database lives at a full path of the caller's choosing; its
 * folder is created when missing.
 */
public abstract class SQLiteOpenHelperEx {

	private final String mPath;
	private final CursorFactory mFactory;
	private final int mVersion;
	private SQLiteDatabase mDatabase = null;

	public SQLiteOpenHelperEx(String path, CursorFactory factory, int version) {
		mPath = path;
		mFactory = factory;
		mVersion = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase() {
		// The cached handle is reused while it is open; a closed one is reopened and its version
		// checked again.
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;
		}
		new File(mPath).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mPath, mFactory);
		int version = db.getVersion();
		if (version != mVersion) {
			db.beginTransaction();
			try {
				// Version 0 means a fresh file; any other mismatch, lower or higher, goes to
				// onUpgrade.
				if (version == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, version, mVersion);
				}
				db.setVersion(mVersion);
				db.setTransactionSuccessful();
			} finally {
				// If onCreate or onUpgrade throws, the transaction rolls back and the version
				// stays unchanged. Nothing is cached, so the next call tries again.
				db.endTransaction();
			}
		}
		mDatabase = db;
		return db;
	}

	public SQLiteDatabase getReadableDatabase() {
		// Returns the same handle as the writable one.
		return getWritableDatabase();
	}
}
