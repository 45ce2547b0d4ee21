package com.telsatia.mpull.task;

/** One song row of a search or chart page; a field a page lacks stays null. */
public class SearchResult {
	public String mSong = null;
	public String mArtist = null;
	public String mAlbum = null;
	/**
	 * The parser sets this twice: first the listen link, then the download link, which is the one
	 * kept.
	 */
	public String mSongURL = null;
	public String mAlbumURL = null;
	public String mLyricURL = null;
	public String mSize = null;
}
