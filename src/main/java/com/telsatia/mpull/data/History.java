package com.telsatia.mpull.data;

import android.net.Uri;

public class History {
	/**
	 * A separate authority, not served by DownloadProvider.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.telsatia.mpull.history/history");
}
