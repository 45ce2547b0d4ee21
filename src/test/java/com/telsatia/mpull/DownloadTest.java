/*
 * Exercises the download pipeline. Rows are put into the download queue, a broadcast reaches the
 * receiver, and the service it asks for is built by hand from the recorded intent, because
 * Robolectric records a started service without running it. The service then runs until it stops
 * itself. Afterwards the tests check the queue, the downloaded table, the notifications and the
 * screens that list them.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.telsatia.mpull.data.DownloadQueue;
import com.telsatia.mpull.data.Downloaded;
import com.telsatia.mpull.service.DownloadReceiver;
import com.telsatia.mpull.service.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

public class DownloadTest extends AppCase {

	private static final String SONG = "http://mp3.sogou.com/down.so?id=2";

	/**
	 * Inserts a queue row. These tests use status 0 for rows still to fetch and 200 for rows ready
	 * to move. The _data path only names a target file.
	 */
	private void queue(String uri, String title, int status) {
		ContentValues v = new ContentValues();
		v.put("uri", uri);
		v.put("title", title);
		v.put("artist", "Anna Reed");
		v.put("album", "Open Sky");
		v.put("status", status);
		v.put("_data", "/sdcard/" + title + ".mp3");
		app.getContentResolver().insert(DownloadQueue.CONTENT_URI, v);
	}

	/**
	 * Broadcasts as the app does (the wake-up by its action alone, as SearchActivity sends it, the
	 * others to DownloadReceiver by class), then does the host's part: it starts the service that
	 * the receiver asked for, and returns it.
	 */
	private DownloadService send(String action, Uri data) {
		app.sendBroadcast(data == null ? new Intent(action) : new Intent(action, data).setClass(app, DownloadReceiver.class));
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		// Some broadcasts ask for no service, and callers then get null.
		if (service == null) {
			return null;
		}
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// startCommand(0, 1) delivers the first start with start id 1; the test that starts the
		// service again uses id 2.
		return Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1).get();
	}

	/** Sends, and lets the service that it started run until it stops. */
	private void broadcast(String action, Uri data) throws InterruptedException {
		DownloadService running = send(action, data);
		if (running != null) {
			waitFor(() -> shadowOf(running).isStoppedBySelf());
		}
	}

	private int count(Uri uri, String where, String... args) {
		Cursor c = app.getContentResolver().query(uri, null, where, args, null);
		return c.getCount();
	}

	@Test
	public void aQueuedSongIsDownloadedMovedAnnouncedListedAndOpened() throws Exception {
		queue(SONG, "Open Sky", 0);
		broadcast("muzilla.intent.action.DOWNLOAD_WAKEUP", null);
		// An empty queue shows that the row was fetched and moved out. The single notification
		// carries the song's title.
		assertEquals(0, count(DownloadQueue.CONTENT_URI, null));

		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Open Sky", posted.get(0).extras.getString(Notification.EXTRA_TITLE));

		MyDownloadsActivity mine = start(MyDownloadsActivity.class, new Intent());
		assertEquals("Open Sky|Anna Reed|Open Sky", rows(mine.getListView(), R.id.Title, R.id.Artist, R.id.Album));
		tap(mine.getListView(), 0);
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("audio/mpeg", open.getType());
		File file = new File(open.getData().getPath());
		assertTrue(file.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
		// The file on the device must hold exactly the bytes the address serves, which are fetched
		// again here for the comparison.
		try (InputStream served = new URL(SONG).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
		}

		SongsActivity all = start(SongsActivity.class, new Intent().putExtra("bundle_category_code", 40));
		// Category code 40 lists all songs, and the downloaded file appears there with a length of
		// 1:02.
		assertEquals("Open Sky|Anna Reed|Open Sky|1:02", rows((ListView) all.findViewById(R.id.lv_song),
				R.id.tv_song_name, R.id.tv_artist_name, R.id.tv_album_name, R.id.tv_length));
	}

	@Test
	public void aSongQueuedWhileAnotherIsFetchedIsFetchedInTheSameRun() throws Exception {
		queue(SONG, "Open Sky", 0);
		DownloadService running = send("muzilla.intent.action.DOWNLOAD_WAKEUP", null);
		// the first fetch is done, and the main looper has not yet seen the task end
		for (int i = 0; i < 500 && count(DownloadQueue.CONTENT_URI, "status = 200") == 0; i++) {
			// The loop only sleeps and never idles the main looper, so the end of the first fetch
			// stays undelivered while the second row is added.
			Thread.sleep(10);
		}
		queue("http://mp3.sogou.com/down.so?id=1", "Morning Light", 0);
		// This is a second start while the first run is still open. The late row must be fetched
		// before the service stops, which leaves two downloaded rows.
		running.onStartCommand(null, 0, 2);
		waitFor(() -> shadowOf(running).isStoppedBySelf());
		assertEquals(0, count(DownloadQueue.CONTENT_URI, null));
		assertEquals(2, count(Downloaded.CONTENT_URI, null));
	}

	@Test
	public void aFailedDownloadStaysQueuedAndShowsAsFailed() throws Exception {
		int closed;
		// Binding port 0 gets a free port from the system. Closing the socket at once leaves an
		// address that refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		queue("http://mp3.sogou.com/down.so?id=999", "Lost", 0);
		queue("http://localhost:" + closed + "/down.so?id=2", "Unreachable", 0);
		broadcast("muzilla.intent.action.DOWNLOAD_WAKEUP", null);
		// The missing song keeps its row with status 404 instead of being removed, and nothing
		// reaches the downloaded table.
		assertEquals(1, count(DownloadQueue.CONTENT_URI, "title = ? AND status = ?", "Lost", "404"));
		assertEquals(0, count(Downloaded.CONTENT_URI, null));
		// This row is queued after the run, so it is still waiting when the list opens.
		queue(SONG, "Waiting", 0);

		broadcast("muzilla.intent.action.DOWNLOAD_LIST", DownloadQueue.CONTENT_URI);
		DownloadActivity list = follow(DownloadActivity.class);
		// Each failed row shows its status in brackets. The one that never connected shows -1.
		assertEquals("Lost|Download failed (404), Unreachable|Download failed (-1), Waiting|Download queued",
				rows(list.getListView(), R.id.Title, R.id.ErrorMsg));
	}

	@Test
	public void movingTheSameSongTwiceUpdatesItsRow() throws Exception {
		queue(SONG, "Open Sky", 200);
		// Rows with status 200 skip the fetch and are only moved. Moving a second row with the
		// same address replaces the first row's title instead of adding a row.
		broadcast("muzilla.intent.action.DOWNLOAD_MOVE", DownloadQueue.CONTENT_URI);
		queue(SONG, "Open Sky (again)", 200);
		broadcast("muzilla.intent.action.DOWNLOAD_MOVE", DownloadQueue.CONTENT_URI);
		assertEquals(1, count(Downloaded.CONTENT_URI, null));
		assertEquals(1, count(Downloaded.CONTENT_URI, "title = ?", "Open Sky (again)"));
		assertEquals(0, count(DownloadQueue.CONTENT_URI, null));
	}
}
