package com.telsatia.mpull.data;

import android.net.Uri;

/** Songs that DownloadReceiver moved out of the queue once downloaded. */
public class Downloaded {
	/**
	 * The queue's columns, without status.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + DownloadProvider.DB_URL + "/downloaded");
}
