/*
 * Lists the rows of the downloaded table, newest first, in the same row layout the queue screen
 * uses. A tapped row is handed to DownloadReceiver as a broadcast carrying that row's Uri.
 */
package com.telsatia.mpull;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.telsatia.mpull.data.Downloaded;
import com.telsatia.mpull.service.DownloadReceiver;

/** The downloaded songs; a tap opens the song's file. */
public class MyDownloadsActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydownloads);
		AdsView.createAdWhirl(this);

		// The activity manages the cursor, so it follows the activity's lifecycle; lastmod DESC
		// puts the most recently saved file at the top.
		Cursor c = managedQuery(Downloaded.CONTENT_URI, null, null, null, "lastmod DESC");
		setListAdapter(new SimpleCursorAdapter(this, R.layout.download_item, c,
				new String[] { "title", "artist", "album" }, new int[] { R.id.Title, R.id.Artist, R.id.Album }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list id is the row's _id column, so appending it gives the single-row Uri, e.g.
		// downloaded/12.
		sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_OPEN",
				ContentUris.withAppendedId(Downloaded.CONTENT_URI, id)).setClass(this, DownloadReceiver.class));
	}
}
