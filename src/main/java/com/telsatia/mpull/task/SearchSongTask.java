package com.telsatia.mpull.task;

import android.os.AsyncTask;
import android.util.Log;

import com.telsatia.mpull.utils.NetUtils;
import com.telsatia.mpull.utils.SiteHelper;
import org.apache.commons.lang.StringEscapeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Background search over one result page: it fetches HTML, scrapes each song row into a
 * SearchResult, publishes each one, then publishes a single SearchPage with the paging links. It
 * returns 1 once the table was found, even if no row parsed, and 0 on an unknown command, a failed
 * load or a missing table.
 */
public class SearchSongTask extends AsyncTask<String, Object, Integer>
{
	
	public static final String	CMD_KEYWORD = "1";
	public static final String	CMD_URL = "2";
	
	private Listener	mListener = null;
	
	public SearchSongTask(Listener listener)
	{
		mListener = listener;
	}
	
	
	public interface Listener
	{
		public void SST_OnBegin();
		public void SST_OnDataReady(SearchResult result);
		public void SST_OnPagerReady(SearchPage pager);
		public void SST_OnFinished(boolean error);
	}
	
	@Override
	protected Integer doInBackground(String... params)
	{
		// params[0] is a CMD_* value and params[1] is a keyword or a full URL, so at least two
		// params are required or this throws.
		String cmd = params[0];
		String searchCmd = "";
		
		if (cmd.equals(CMD_KEYWORD))
		{			
			searchCmd = SiteHelper.getSearchLink(params[1]);
			Log.e("Music", "search...1 " + searchCmd);
		}
		else if (cmd.equals(CMD_URL))
		{
			searchCmd = params[1];
			Log.e("Music", "search...2 " + searchCmd);
		}
		else
		{
			return 0;
		}
		
		Log.e("Music", "search...3 ");
		
		// A null response ends the task as failed and no pager is published, so the listener sees
		// only begin and finished.
		String respResult = NetUtils.loadStringAsPCZH(searchCmd);
		if (respResult == null)
		{
			return 0;
		}
		Log.e("Music", "search...4 ");
		
		int startPos;	
		
		/* 
		 * <table id="songlist" class="list"><tbody>  			// content table start
		 * 		<tr><th>
		 * 		<tr>
		 * 			<td>										// connection info
		 * 			<td>										// song info
		 * 			<td>										// artist info
		 * 			<td>										// album info
		 * 			<td>										// play icon
		 * 			<td>										// fav icon
		 * 			<td>										// capture icon
		 * 			<td>										// lyric icon
		 * 			<td>										// mp3 file size
		 * 			<td>										// mp3 format
		 * 		<tr>
		 * 		<tr>
		 * 	</table>												// content table end
		 * 
		 * <div class="p"> 	 							// pager start
		 * 		<a href=/music.so?...>							// page links
		 * 	</div>													// pager end
		 * 
		 */
		
		// <table id="songlist" class="list">...</table>		// list of song entry start
		startPos = 0;
		// This has no offset, so it takes the first songlist table and stops at its first
		// "</table>"; a nested table inside a row would cut the list short.
		String tableTruck = getRangeText(respResult, "<table id=\"songlist\"", "</table>");
		if (tableTruck == null)
		{
			return 0;
		}
			
		// <th ...</tr>											// header row
		startPos = 0;
		String titleTruck = getRangeText(tableTruck, startPos, "<th", "</tr>");			
		if (titleTruck == null)
		{
			return 0;
		}
			
		// restore every song entry and publish it to ui thread
		startPos += titleTruck.length();
		String entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");			
		while (entryTruck != null)
		{
			// startPos goes to this row's "<tr" past both tags, so adding the row's length below
			// lands right after its "</tr>"
			startPos = tableTruck.indexOf("<tr", startPos) + ("<tr").length() + ("</tr>").length();
			// format: search result data structure
			SearchResult result = new SearchResult();
			int			subPos = 0;
			String		subTruck = null;
			
			// first cell: connection info, not needed
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{ 
				// Every skip must advance startPos before searching again, or the same row is
				// found and the loop never ends.
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			// This moves past the cell contents plus both tag literals. "<td" leaves out the
			// attributes and the closing ">", so subPos can lag a few characters behind the true
			// end. It still lands before the next "<td", so the next cell is found correctly.
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			
			// song: song name of current entry, and its url to listen to the song
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			if (parseSong(subTruck, result) == false)
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			
			// artist: artist full name of current entry
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			if (parseArtist(subTruck, result) == false) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			
			// album: album name of current entry, and its related link
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			if (parseAlbum(subTruck, result) == false) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			
			// play icon: preview of the song, don't inspect or publish this truck
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			
			// fav icon: not needed
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			
			// capture icon: an capture icon, no need to inspect
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			
			// down: the download link is searched in the whole row
			if (parseDown(entryTruck, result) == false) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			
			// lyric: lyric icon to display song's lyrics
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			// The return value is ignored because parseLyricLink always returns true, so a missing lyric
			// never drops the row.
			parseLyricLink(subTruck, result);
			
			// size: format: <td nowrap>...<!--size
			subTruck = getRangeText(entryTruck, subPos, "<td nowrap>", "<!--size");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			result.mSize = subTruck;
			subPos += subTruck.length() + ("<td nowrap>").length() + ("<!--size").length();
			
			// mp3 format
			subTruck = getRangeText(entryTruck, subPos, "<td", "</td>");
			if (subTruck == null) 
			{
				startPos += entryTruck.length();
				entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");
				continue;
			}
			subPos += subTruck.length() + ("<td").length() + ("</td>").length();
			
			// This condition is always true, so every fully parsed row is published.
			if (true)
			{
				publishProgress(result);
			}
			
			// next track
			startPos += entryTruck.length();
			entryTruck = getRangeText(tableTruck, startPos, "<tr", "</tr>");				
		}// while 
		
		// publish page
		tableTruck = getRangeText(respResult, "<div class=\"p\"", "</div>");
		SearchPage pager = new SearchPage();
		if (tableTruck != null)
		{
			// links
			pager.mNextLink = parseNextPageLink(tableTruck);
			pager.mPrevLink = parsePrevPageLink(tableTruck);
		}		
		publishProgress(pager);
		
		return 1;
	}

	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.SST_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(Object... values)
	{
		if (mListener != null)
		{
			// Values are either a SearchResult or a SearchPage; anything else is ignored.
			if (SearchResult.class.isInstance(values[0]))
			{
				mListener.SST_OnDataReady((SearchResult) values[0]);
				Log.e("Music", "search... update 1 ");
			}
			else if (SearchPage.class.isInstance(values[0]))
			{
				mListener.SST_OnPagerReady((SearchPage) values[0]);
				Log.e("Music", "search... update 2 ");
			}
		}
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (mListener != null)
		{
			// The listener receives true meaning error for any result other than 1.
			mListener.SST_OnFinished(result == 1 ? false : true);
		}
	}

	/**
	 * After cancellation, onPostExecute is not called and later progress updates are ignored
	 * through the null check.
	 */
	@Override
	protected void onCancelled()
	{
		mListener = null;
	}
	
	private static void parseSearchResult(String result)
	{
		
	}
	
	public static String getRangeText(String text, String begin, String end)
	{
		return getRangeText(text, 0, begin, end);
	}
	
	/**
	 * This returns the text strictly between the first begin found at or after offset and the next
	 * end after it, with both markers excluded. For example, "a<td>x</td>" with offset 0, begin
	 * "<td" and end "</td>" gives ">x". It returns null if either marker is missing, and an offset
	 * past the length simply finds nothing.
	 */
	public static String getRangeText(String text, int offset, String begin, String end)
	{
		int pos = text.indexOf(begin, offset);
		if (pos < 0) return null;
		// truck inside
		pos = pos + begin.length();
		int pos2 = text.indexOf(end, pos);
		if (pos2 < 0) return null;
		return text.substring(pos, pos2);
	}
	
	/**
	 * The row is kept only if both a title and an onClick o2 argument exist. A failed decode of
	 * the title still keeps the row, with the raw title.
	 */
	private static boolean parseSong(String data, SearchResult result)
	{
		boolean loadNext = false;
		// title="..."
		result.mSong = getRangeText(data, "title=\"", "\"");
		if (result.mSong == null) 
		{ 
			loadNext = false;
		}
		else
		{
			// onClick="o2('...');" holds the query to listen to the song
			result.mSongURL = getRangeText(data, "onClick=\"o2('", "');");
			if (result.mSongURL == null) 
			{
				loadNext = false;
			}
			else
			{
				// NOTE: THIS SETTING FOR LISTEN ONLINE
				try
				{
					result.mSongURL = URLDecoder.decode(result.mSongURL, "GBK");
				}
				catch (UnsupportedEncodingException | IllegalArgumentException e)
				{
					loadNext = false;
					return loadNext;
				}
				
				result.mSongURL = "http://ting.mbox.sogou.com/listenV2.jsp?" + result.mSongURL;
				
				// don't return
				loadNext = true;
				try
				{
					result.mSong = URLDecoder.decode(result.mSong, "GBK");
					// Tags are stripped after URL decoding and before unescaping, so entities like
					// &lt; that are turned into "<" survive as text.
					result.mSong = result.mSong.replaceAll("\\<.*?>", ""); 
					result.mSong = StringEscapeUtils.unescapeHtml(result.mSong);
				}
				catch (UnsupportedEncodingException | IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}
		}
		return loadNext;
	}
	
	/**
	 * The artist needs only a title attribute; the artist link is not read.
	 */
	private static boolean parseArtist(String data, SearchResult result)
	{
		boolean loadNext = false;
		// title="..."
		result.mArtist = getRangeText(data, "title=\"", "\"");
		if (result.mArtist == null) 
		{ 
			loadNext = false;
		}
		else
		{
			// NOTE: SKIP LINK OF ARTIST AND DON'T RETURN
			loadNext = true;
			try
			{
				result.mArtist = URLDecoder.decode(result.mArtist, "GBK");
				result.mArtist = result.mArtist.trim();
				result.mArtist = result.mArtist.replaceAll("\\<.*?>", ""); 
				result.mArtist = StringEscapeUtils.unescapeHtml(result.mArtist);
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		return loadNext;
	}
	
	private static boolean parseAlbum(String data, SearchResult result)
	{
		boolean loadNext = false;
		// title="..."
		result.mAlbum = getRangeText(data, "title=\"", "\"");
		if (result.mAlbum == null) 
		{ 
			loadNext = false;
		}
		else
		{
			// href="..."
			result.mAlbumURL = getRangeText(data, "href=\"", "\"");
			if (result.mAlbumURL == null) 
			{
				loadNext = false;
			}
			else
			{
				loadNext = true;
				try
				{
					result.mAlbum = URLDecoder.decode(result.mAlbum, "GBK");
					result.mAlbum = result.mAlbum.trim();
					result.mAlbum = result.mAlbum.replaceAll("\\<.*?>", ""); 
					result.mAlbum = StringEscapeUtils.unescapeHtml(result.mAlbum);
				}
				catch (UnsupportedEncodingException | IllegalArgumentException e)
				{
					e.printStackTrace();
				}
			}
		}
		return loadNext;
	}
	
	/**
	 * The path is GBK-decoded and then appended to the host, so it must start with "/". Any
	 * "window.open('" in the row counts, and the first one found wins.
	 */
	private static boolean parseDown(String data, SearchResult result)
	{
		boolean loadNext = false;
		// <onClick="window.open(...)
		result.mSongURL = getRangeText(data, "window.open('", "','");
		if (result.mSongURL == null) 
		{
			loadNext = false;
		}
		else
		{			
			try
			{
				result.mSongURL = URLDecoder.decode(result.mSongURL, "GBK");
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			result.mSongURL = "http://mp3.sogou.com" + result.mSongURL;
			loadNext = true;
		}
		return loadNext;
	}
	
	/**
	 * The lyric URL stays null when the cell has no anchor or no href, and in every case the
	 * method returns true.
	 */
	private static boolean parseLyricLink(String data, SearchResult result)
	{
		boolean loadNext = false;		
		// <a...</a>
		result.mLyricURL = getRangeText(data, "<a", "</a>");
		if (result.mLyricURL != null)
		{
			// href="..." relative to mp3.sogou.com
			result.mLyricURL = getRangeText(result.mLyricURL, "href=\"", "\"");
			if (result.mLyricURL != null)
			{
				result.mLyricURL = "http://mp3.sogou.com" + result.mLyricURL;
			}
			// NOTE: NO LYRIC FOR CURRENT LINK
		}
		loadNext = true;
		return loadNext;
	}
	
	/**
	 * The last "music_page_down" marker is used, then the nearest preceding "href=". The unquoted
	 * value runs up to the next space, so "href=?q=a&p=2 class=..." gives ".../music.so?q=a&p=2".
	 */
	private static String parseNextPageLink(String data)
	{
		String nextLink = null;
		int endPos, startPos, targetPos;
		String target = "music_page_down";
		String label = "href=";

		// position of "music_page_down..."
		endPos = data.lastIndexOf(target);
		if (endPos == -1) return null;
	
		// position of "href="
		startPos = data.lastIndexOf(label, endPos);
		if (startPos == -1) return null;
		
		// position of next ' '
		targetPos = data.indexOf(" ", startPos + label.length());
		if (targetPos == -1) return null;
		String retval = data.substring(startPos + label.length(), targetPos);
		if (retval.length() <= 0) return null;
		nextLink = "http://mp3.sogou.com/music.so" + retval;
			
		return nextLink;
	}
	
	/**
	 * Unlike the next-link search, this uses the first marker and then the nearest preceding
	 * "href=". The value is unquoted and ends at a space.
	 */
	private static String parsePrevPageLink(String data)
	{
		String prevLink = null;
		int endPos, startPos, targetPos;
		String target = "上一页";
		String label = "href=";

		// position of "上一页"
		endPos = data.indexOf(target);
		if (endPos == -1) return null;
	
		// position of "href="
		startPos = data.lastIndexOf(label, endPos);
		if (startPos == -1) return null;
		
		// position of next ' '
		targetPos = data.indexOf(" ", startPos + label.length());
		if (targetPos == -1) return null;
		String retval = data.substring(startPos + label.length(), targetPos);
		if (retval.length() <= 0) return null;
		prevLink = "http://mp3.sogou.com/music.so" + retval;
			
		return prevLink;
	}
	
}
