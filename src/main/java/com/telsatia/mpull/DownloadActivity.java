package com.telsatia.mpull;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telsatia.mpull.data.DownloadQueue;

/** The download queue: each song waiting, or failed with its status. */
public class DownloadActivity extends ListActivity implements SimpleCursorAdapter.ViewBinder {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		AdsView.createAdWhirl(this);

		// Sorted by _id, which AUTOINCREMENT makes the order songs were queued in.
		Cursor c = managedQuery(DownloadQueue.CONTENT_URI, null, null, null, "_id");
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.download_item, c,
				new String[] { "title", "artist", "status" }, new int[] { R.id.Title, R.id.Artist, R.id.ErrorMsg });
		adapter.setViewBinder(this);
		setListAdapter(adapter);
	}

	/** Status 0 is waiting; any other is a failed download: its HTTP code, or -1 when no answer came. */
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Title and artist fall through to the adapter's default text binding. Only the status
		// column is turned into a message here.
		if (view.getId() != R.id.ErrorMsg) {
			return false;
		}
		int status = cursor.getInt(columnIndex);
		((TextView) view).setText(status == 0 ? getString(R.string.INFO_DOWNLOAD_STARTED)
				: getString(R.string.notification_download_failed) + " (" + status + ")");
		return true;
	}
}
