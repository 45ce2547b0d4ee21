/*
 * Builds audioscrobbler 2.0 request links for album info and artist images. Uri.encode escapes
 * each name so that spaces or ampersands can't break the query.
 */
package com.telsatia.mpull.utils;

import android.net.Uri;

/** Links of the audioscrobbler 2.0 API. */
public class LastFMHelper {

	private static final String API_URL = "http://ws.audioscrobbler.com/2.0/?method=";

	public static String getAlbumInfoURL(String artist, String album) {
		return API_URL + "album.getinfo&artist=" + Uri.encode(artist) + "&album=" + Uri.encode(album);
	}

	public static String getArtistImageURL(String artist) {
		return API_URL + "artist.getimages&artist=" + Uri.encode(artist);
	}
}
