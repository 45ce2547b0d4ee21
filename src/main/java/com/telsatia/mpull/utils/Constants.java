package com.telsatia.mpull.utils;

import android.os.Environment;

public class Constants {

	/** The app's folder on external storage, ending in '/'. */
	public static String getAppDBDir() {
		// Reads the storage root on every call, so a changed mount point is picked up.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/mpull/";
	}

	/** Where downloaded songs are saved, ending in '/'. */
	public static String getDownloadDir() {
		return getAppDBDir() + "download/";
	}
}
