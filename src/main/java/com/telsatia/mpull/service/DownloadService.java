package com.telsatia.mpull.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import com.telsatia.mpull.R;
import com.telsatia.mpull.data.DownloadQueue;
import com.telsatia.mpull.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches every queue row not yet done into the download folder, then asks DownloadReceiver to
 * move the finished ones and stops, once the rows queued meanwhile are fetched too.
 */
public class DownloadService extends Service {

	/**
	 * One notification is reused for every song and cancelled when the pass ends.
	 */
	private static final int NOTIFICATION_ID = 1;

	private AsyncTask<Void, Void, Void> mTask = null;
	// A start that came while the task ran: the queue is read again before the service stops
	private boolean mAgain = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// One pass at a time; a start during a pass only sets mAgain.
		if (mTask == null) {
			run();
		} else {
			mAgain = true;
		}
		// Not restarted if the process is killed; the next wakeup starts it again.
		return START_NOT_STICKY;
	}

	private void run() {
		// Cleared before the pass, so only starts that arrive during this pass set it again.
		mAgain = false;
		mTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				downloadAll();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Cleared before the checks below, so a later start runs at once instead of
				// waiting.
				mTask = null;
				// Sent after every pass, even one where every row failed.
				sendBroadcast(queueIntent("muzilla.intent.action.DOWNLOAD_MOVE"));
				if (mAgain) {
					run();
				} else {
					stopSelf();
				}
			}
		}.execute();
	}

	private void downloadAll() {
		// Waiting rows and failed rows are both tried; only rows at 200 are skipped.
		Cursor cursor = getContentResolver().query(DownloadQueue.CONTENT_URI, null, "status != 200", null, null);
		if (cursor == null) {
			return;
		}
		NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			while (cursor.moveToNext()) {
				String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				notificationMgr.notify(NOTIFICATION_ID, downloadingNotification(title));
				// Each row is updated as soon as its own fetch ends, so a later failure keeps
				// earlier results.
				ContentValues values = download(cursor.getString(cursor.getColumnIndexOrThrow("uri")), title);
				getContentResolver().update(ContentUris.withAppendedId(DownloadQueue.CONTENT_URI,
						cursor.getLong(cursor.getColumnIndexOrThrow("_id"))), values, null, null);
			}
		} finally {
			cursor.close();
			notificationMgr.cancel(NOTIFICATION_ID);
		}
	}

	/** The "downloading" notification; a tap lists the queue. */
	private Notification downloadingNotification(String title) {
		Intent list = queueIntent("muzilla.intent.action.DOWNLOAD_LIST");
		return new Notification.Builder(this)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(title)
			.setContentText(getString(R.string.title_download))
			.setOngoing(true)
			.setContentIntent(PendingIntent.getBroadcast(this, 0, list, PendingIntent.FLAG_IMMUTABLE))
			.build();
	}

	/** An action on the queue, for DownloadReceiver. */
	private Intent queueIntent(String action) {
		return new Intent(action, DownloadQueue.CONTENT_URI).setClass(this, DownloadReceiver.class);
	}

	/**
	 * Fetches one song; the values hold the HTTP status (-1 when no answer came), and the file's
	 * details once it is saved.
	 */
	private ContentValues download(String uri, String title) {
		ContentValues values = new ContentValues();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			int status = conn.getResponseCode();
			values.put("status", status);
			// Any other answer stores only its status; no file is written.
			if (status != HttpURLConnection.HTTP_OK) {
				return values;
			}
			// Characters not allowed in file names become _, so a/b:c gives a_b_c.mp3. A second
			// song with the same title overwrites the file.
			File file = new File(Constants.getDownloadDir(), title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".mp3");
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			String mimetype = conn.getContentType();
			values.put("_data", file.getAbsolutePath());
			// With no content type, audio/mpeg is assumed.
			values.put("mimetype", mimetype == null ? "audio/mpeg" : mimetype);
			values.put("lastmod", System.currentTimeMillis());
			// the media scanner adds the song to the library
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		} catch (Exception e) {
			// Replaces any status put earlier, so a 200 whose copy failed is stored as -1.
			values.put("status", -1);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return values;
	}
}
