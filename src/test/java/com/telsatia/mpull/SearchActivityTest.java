/*
 * Drives the search screen under Robolectric through helpers inherited from AppCase. Most tests
 * start a search for a keyword, wait until rows or a toast appear, then read the rows, the pager
 * text, toasts, dialogs and the intents that result actions start. One test instead runs
 * SearchSongTask against a local HTTP server that serves a hand-built GBK result page, to check
 * how the task parses rows. Loads are asynchronous, so each step that triggers one is followed by
 * waitFor on the state it should reach.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telsatia.mpull.data.DownloadQueue;
import com.telsatia.mpull.task.SearchPage;
import com.telsatia.mpull.task.SearchResult;
import com.telsatia.mpull.task.SearchSongTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class SearchActivityTest extends AppCase {

	private SearchActivity search;
	private ListView list;

	private void search(String keyword) throws InterruptedException {
		// Launches the search through startSearch from a plain Activity, then takes the
		// SearchActivity that it started.
		SearchActivity.startSearch(start(android.app.Activity.class, new Intent()), keyword);
		search = follow(SearchActivity.class);
		list = (ListView) search.findViewById(R.id.SearchContent);
		// Waits for either outcome: a toast for an empty, unmatched or failed search, or at least
		// one row.
		waitFor(() -> ShadowToast.shownToastCount() > 0 || list.getCount() > 0);
	}

	private String row() {
		return rows(list, R.id.Song, R.id.Artist, R.id.Album, R.id.Size);
	}

	private String pager() {
		// Renders the pager compactly: the page number, with "<" before it when Prev is enabled
		// and ">" after it when Next is. The first of two pages gives "1>", the second "<2", and a
		// lone page "1".
		return (search.findViewById(R.id.PrevBtn).isEnabled() ? "<" : "") + ((TextView) search.findViewById(R.id.PageNo)).getText()
				+ (search.findViewById(R.id.NextBtn).isEnabled() ? ">" : "");
	}

	private void page(int button, String pager) throws InterruptedException {
		search.findViewById(button).performClick();
		// The click loads a page asynchronously, so this waits until the pager reaches the
		// expected text instead of checking at once.
		waitFor(() -> pager().equals(pager));
	}

	/** Picks an action of the first result and waits for the dialog that it opens. */
	private AlertDialog resultDialog(int which) throws InterruptedException {
		tap(list, 0);
		AlertDialog menu = dialog();
		choose(which);
		// The tapped row's menu is itself a dialog, so this waits until dialog() gives a different
		// one, the dialog that the chosen action opened.
		waitFor(() -> dialog() != menu);
		return dialog();
	}

	@Test
	public void aKeywordListsTheMatchingSongsPageByPage() throws Exception {
		search("room");
		// Twelve songs match "room": ten on the first page and two on the second.
		assertEquals(10, list.getCount());
		assertTrue(row().startsWith("Room One|Lin Hai|Twelve Rooms|0.27M, Room Two|"));
		assertEquals("1>", pager());
		page(R.id.NextBtn, "<2");
		assertEquals(2, list.getCount());
		assertEquals("Room Eleven|Lin Hai|Twelve Rooms|0.31M, Room Twelve|Lin Hai|Twelve Rooms|0.31M", row());
		page(R.id.PrevBtn, "1>");
		assertEquals(10, list.getCount());

		search("邓丽君");
		assertEquals("月亮代表我的心|邓丽君|淡淡幽情|0.24M, 小城故事|邓丽君|淡淡幽情|0.25M", row());
		assertEquals("1", pager());
	}

	@Test
	public void anEmptyKeywordNoResultAndAFailedLoadEachSaySo() throws Exception {
		search("   ");
		assertEquals("Enter a song, artist or album.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
		ShadowToast.reset();
		search("no such song");
		assertEquals("No songs found.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Points the JVM's HTTP proxy at port 1 so that the next load fails and the error toast
		// shows.
		System.setProperty("http.proxyPort", "1");
		search("room");
		assertEquals("Network error, try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
	}

	@Test
	public void aRowMissingAFieldIsSkippedAndATitleWithAPercentSignKept() throws Exception {
		// The first placeholder is the song's title attribute and the second is the album link's
		// title attribute.
		String row = "<tr><td>1</td><td><a title=\"%s\" onClick=\"o2('id=1');\">x</a></td><td><a title=\"A\">a</a></td>"
				+ "<td><a href=\"http://x/al\" title=\"%s\">b</a></td><td></td><td></td>"
				+ "<td><a onClick=\"window.open('/down.so?id=1','_b');\">d</a></td><td>-</td><td nowrap>1M<!--size--></td><td>mp3</td></tr>\n";
		String page = "<table id=\"songlist\" class=\"list\"><tbody><tr><th>No.</th><th>Song</th><th>Artist</th></tr>\n"
				+ String.format(row, "Kept", "Album") + String.format(row, "No album", "").replace(" title=\"\"", "")
				+ String.format(row, "Also kept", "Album") + String.format(row, "100% Pure", "Album") + "</tbody></table>";
		// Port 0 lets the system pick a free port, which is read back below to build the task's
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The page is all ASCII, so its char length equals the GBK byte count sent as the
			// content length.
			exchange.sendResponseHeaders(200, page.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page.getBytes("GBK"));
			}
		});
		server.start();
		List<String> songs = new ArrayList<String>();
		SearchPage[] pager = new SearchPage[1];
		new SearchSongTask(new SearchSongTask.Listener() {
			public void SST_OnBegin() {
			}

			public void SST_OnDataReady(SearchResult result) {
				songs.add(result.mSong + "|" + result.mLyricURL + "|" + result.mSongURL);
			}

			public void SST_OnPagerReady(SearchPage p) {
				pager[0] = p;
			}

			public void SST_OnFinished(boolean error) {
			}
		}).execute(SearchSongTask.CMD_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// The assertions rely on all rows having been delivered before the pager callback sets
		// this.
		waitFor(() -> pager[0] != null);
		server.stop(0);
		// The download link is the row's relative /down.so?id=1 on the mp3.sogou.com host. The
		// lyric URL comes out null for these rows.
		assertEquals("[Kept|null|http://mp3.sogou.com/down.so?id=1, Also kept|null|http://mp3.sogou.com/down.so?id=1, "
				+ "100% Pure|null|http://mp3.sogou.com/down.so?id=1]",
				songs.toString());
		// The page has no next link, so the pager has none.
		assertEquals(null, pager[0].mNextLink);
	}

	@Test
	public void previewAndDownloadAResult() throws Exception {
		search("morning");
		tap(list, 0);
		choose(0);
		// Action 0 previews: StreamStarterActivity gets the remote URL, an empty local path and no
		// ids.
		Intent preview = nextStarted();
		assertEquals(StreamStarterActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("", preview.getStringExtra("path"));
		assertEquals("http://mp3.sogou.com/down.so?id=1", preview.getStringExtra("url"));
		assertEquals(0, preview.getLongArrayExtra("ids").length);

		tap(list, 0);
		choose(1);
		// Action 1 queues a download. The queue row holds the URL, the tags and the lyric URL, and
		// a DOWNLOAD_WAKEUP broadcast is sent.
		Cursor queue = app.getContentResolver().query(DownloadQueue.CONTENT_URI, null, null, null, null);
		assertTrue(queue.moveToFirst());
		assertEquals("http://mp3.sogou.com/down.so?id=1|Morning Light|Anna Reed|Open Sky|http://mp3.sogou.com/lyric.so?id=1",
				queue.getString(queue.getColumnIndex("uri")) + "|" + queue.getString(queue.getColumnIndex("title")) + "|"
						+ queue.getString(queue.getColumnIndex("artist")) + "|" + queue.getString(queue.getColumnIndex("album"))
						+ "|" + queue.getString(queue.getColumnIndex("lyric")));
		assertEquals("muzilla.intent.action.DOWNLOAD_WAKEUP", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void lyricShowsTheTextOrSaysThereIsNone() throws Exception {
		search("morning");
		assertEquals("Morning light on the hill\nwe walk on", shadowOf(resultDialog(2)).getMessage().toString().trim());

		search("river");
		tap(list, 0);
		// The "river" result has no lyric, so action 2 gives a toast instead of a dialog.
		choose(2);
		assertEquals("No lyric for this song.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void albumListsItsSongsOnceEachAndATapSearchesOne() throws Exception {
		search("room twelve");
		AlertDialog album = resultDialog(3);
		CharSequence[] songs = shadowOf(album).getItems();
		// Twelve items, one per song, from Room One to Room Twelve.
		assertEquals(12, songs.length);
		assertEquals("Room One", songs[0]);
		assertEquals("Room Twelve", songs[11]);
		assertEquals("Twelve Rooms", shadowOf(album).getTitle());
		// Item index 4 is the fifth song, Room Five. Tapping it starts a search with that title as
		// the keyword.
		choose(4);
		assertEquals("Room Five", nextStarted().getStringExtra("keyword"));
	}
}
