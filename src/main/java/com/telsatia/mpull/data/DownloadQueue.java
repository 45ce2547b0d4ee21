package com.telsatia.mpull.data;

import android.net.Uri;

/** Songs waiting for DownloadService, or failed with their HTTP status. */
public class DownloadQueue {
	/**
	 * Status 0 is waiting, 200 is done; other values mean a failure.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + DownloadProvider.DB_URL + "/queue");
}
