/*
 * Downloads a lyric page, takes the contents of the lyrbox div, converts that HTML to plain text
 * and hands it to the Listener once. The result is 1 only when the text was published, and 0 when
 * the page or the div is missing.
 */
package com.telsatia.mpull.task;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;

import com.telsatia.mpull.utils.NetUtils;

public class LyricTask extends AsyncTask<String, String, Integer> {
	
	public interface Listener {
		public void LT_OnBegin ();
		public void LT_OnReady(String lyric);
		public void LT_OnEnd (boolean bFailed);
	}
	
	private Listener mListener = null;

	@Override
	protected Integer doInBackground(String... params) {

		String streamURL = params[0];
		String lyricPage;
		
		// load lyric page
		lyricPage = NetUtils.loadStringAsPCZH(streamURL);
		if (lyricPage == null) {
			return 0;
		} 
		
		
		String rangeText = SearchSongTask.getRangeText(lyricPage, "<div class=\"lyrbox\"", "</div>");
		if (rangeText != null) {
			// The matched text still begins inside the opening div tag, so everything through its
			// first '>' is dropped. With no '>', indexOf gives -1 and the whole text is kept.
			rangeText = rangeText.substring(rangeText.indexOf(">") + 1);
			
			// fromHtml turns markup such as line breaks and entities into plain text before the
			// lyric is sent on.
			Spanned spanned = Html.fromHtml(rangeText);
			String lyric = spanned.toString();
			publishProgress(lyric);
		} else {
			return 0;
		}
		
		return 1;
	}
		
	
	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.LT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(String... lyrics) {
		if (mListener != null) {
			mListener.LT_OnReady(lyrics[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null) {
			mListener.LT_OnEnd(result != 1);
		}
	}
	
	@Override
	protected void onCancelled() {
		mListener = null;
	}

	public LyricTask(Listener l) {
		mListener = l;
	}
}
