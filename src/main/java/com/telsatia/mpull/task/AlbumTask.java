/*
 * Loads an album web page, publishes its cover bitmap and then each song name found in its song
 * table, all through one Listener. doInBackground returns 0 as soon as the page, the cover or the
 * song table is missing. Songs are therefore published only after a cover has been.
 * onProgressUpdate tells the two kinds of progress apart by their runtime class.
 */
package com.telsatia.mpull.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.telsatia.mpull.utils.NetUtils;

public class AlbumTask extends AsyncTask<String, Object, Integer> {
	
	public interface Listener {
		public void AT_OnBegin ();
		public void AT_OnAlbumArtReady(Bitmap bmp);
		public void AT_OnAlbumSongReady(String songName);
		public void AT_OnEnd (boolean bFailed);
	}
	
	private Listener mListener = null;

	@Override
	protected Integer doInBackground(String... params) {

		String streamURL = params[0];
		Bitmap bmpAlbumArt;
		String albumContent;
		
		// load album page
		albumContent = NetUtils.loadStringAsPCZH(streamURL);
		if (albumContent == null) {
			return 0;
		} 
		
		// parse and show album art
		bmpAlbumArt = parseAlbumArt(albumContent);
		if (bmpAlbumArt == null) {
			return 0;
		} else {
			publishProgress(bmpAlbumArt);
		}
		
		
		// get songlist from album page
		{
			String songlist;
			String onesong = null;

			songlist = SearchSongTask.getRangeText(albumContent, "songlist", "</table>");
			if (songlist == null) {
				return 0;
			}
			
			// The first row is only located to work out where scanning resumes. Song names are
			// read from the second row onward.
			int offSet = 0;
			onesong = SearchSongTask.getRangeText(songlist, "<tr>", "</tr>");
			while (onesong != null) {
				// The offset moves past the row just found, its tags included.
				offSet = songlist.indexOf("<tr>", offSet) + "<tr>".length() + onesong.length() + "</tr>".length();
				onesong = SearchSongTask.getRangeText(songlist, offSet, "<tr>", "</tr>");
				if (onesong != null) {
					String songName = parseAlbumSong(onesong);
					if (songName != null) {
						publishProgress(songName);
					} // if
				} // if
			} // while
			
			
		}
		
		
		return 1;
	}
	
	
	/**
	 * Finds the photobox block up to its closing anchor and takes the first src attribute inside
	 * it as the image URL, then downloads it. Returns null if any of these steps finds nothing.
	 */
	private static Bitmap parseAlbumArt(String strContent){
		// find album art bmp
		final String imgPrefix = "photobox";
		final String postfix = "</a>";
		String imgTxt;
		String imgURL;
		Bitmap bmpAlbumArt = null;
		
		imgTxt = SearchSongTask.getRangeText(strContent, imgPrefix, postfix);
		if (imgTxt == null){
			return null;
		}
		
		imgURL = SearchSongTask.getRangeText(imgTxt, "src=\"", "\"");
		if (imgURL == null) {
			return null;
		}
		
		bmpAlbumArt = NetUtils.loadBitmap(imgURL);
		return bmpAlbumArt;
	
	}
	
	/**
	 * Skips the first cell by starting after the first closing td tag, then reads the contents of
	 * the next cell.
	 */
	private static String parseAlbumSong(String strContent){
		String songName = null;
		
		int offSet = strContent.indexOf("</td>");
		if (offSet < 0){
			return null;
		}
		
		songName = SearchSongTask.getRangeText(strContent.substring(offSet), "<td>", "</td>");
		if (songName == null){
			return null;
		}

		// the song name follows the "hidden" marker in the cell
		offSet = songName.indexOf("hidden");
		songName = SearchSongTask.getRangeText(songName, offSet, "s=\"", "\"");
		
		return songName;
	}
	
	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.AT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... objs) {
		if (mListener != null) {
			// A payload that is neither a Bitmap nor a String is ignored.
			if (objs[0].getClass() == Bitmap.class) {
				mListener.AT_OnAlbumArtReady((Bitmap) objs[0]);
			} else if (objs[0].getClass() == String.class) {
				mListener.AT_OnAlbumSongReady((String) objs[0]);
			}
				
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null) {
			// Failure is also reported when the cover loaded but no song table was found.
			mListener.AT_OnEnd(result != 1);
		}
	}
	
	@Override
	protected void onCancelled() {
		mListener = null;
	}

	public AlbumTask(Listener l) {
		mListener = l;
	}
}
