/*
 * Scans the external MediaStore audio tables in the background and builds three static summary
 * lists of artists, albums and folders. Each entry carries a count of music tracks longer than one
 * minute. Artists and albums come from a query over their own table, followed by one extra track
 * query per row to count qualifying tracks; rows with no such track are left out. Folders come
 * from a single track query, grouped by the path up to the last slash. Each run replaces all three
 * lists, and bReady stays false from the start of a run until all three are built.
 */
package com.telsatia.mpull.task;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryTask extends AsyncTask<Context, Integer, Long> {

	public static interface Listener {
		public void CT_OnBegin ();
		public void CT_OnCategoryReady();
		public void CT_OnEnd (boolean bFailed);
	}
	
	private Listener mListener = null;
	
	/**
	 * Each map holds the artist name under 'artist' and its qualifying track count under 'count'.
	 */
	public static ArrayList<HashMap<String, Object>> mArtistsList;
	/**
	 * Each map holds the album title under 'album' and its qualifying track count under 'count'.
	 */
	public static ArrayList<HashMap<String, Object>> mAlbumsList;
	/**
	 * Each map holds a directory path under 'directory' and its track count under 'count'.
	 */
	public static ArrayList<HashMap<String, Object>> mFoldersList;
	/**
	 * Static, so it is shared by every instance. It is set false when a run starts and true only
	 * after all three lists are rebuilt, so readers of the static lists can tell whether a scan
	 * has finished.
	 */
	public static boolean bReady = false;
	
	
	@Override
	protected Long doInBackground(Context... params) {
		
		Log.e("CategoryTask", "starting........");
		
		// Only params[0] is used, and only to obtain its ContentResolver.
		Context mContext = params[0];
		bReady = false;
		
		//----------------------start collecting artist------------
		{
			mArtistsList = new ArrayList<HashMap<String,Object>>();
			
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.ARTIST + " != ''");
			
			String[] cols = new String[] {
				    BaseColumns._ID,
				    MediaStore.Audio.Artists.ARTIST,
				    MediaStore.Audio.Artists.NUMBER_OF_TRACKS
			};
			
			String whereclause = where.toString();

			// Sorting by ARTIST_KEY makes the artist list follow that key's order.
			Cursor c = mContext.getContentResolver().query(
				    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				    cols,
				    whereclause,
				    null,
				    MediaStore.Audio.Artists.ARTIST_KEY);
			
			if (c != null) {
				if (c.getCount() > 0) {
					// For each artist, count the tracks that have a non-empty title, are flagged
					// as music, belong to exactly that artist and last longer than 60000 ms. The
					// name is quoted with sqlEscapeString, so names containing apostrophes still
					// form valid SQL.
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						
						where = new StringBuilder();
						where.append(MediaStore.Audio.Media.TITLE + " != ''");
						where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
						where.append(" AND " + MediaStore.Audio.Media.ARTIST + "=" 
								+DatabaseUtils.sqlEscapeString(c.getString(
									c.getColumnIndex(MediaStore.Audio.Media.ARTIST))
								));
						
						where.append(" AND " + MediaStore.Audio.Media.DURATION + ">" + 60000);
						
						cols = new String[] {
							    BaseColumns._ID,
							    MediaStore.Audio.Media.TITLE
						};
						
						whereclause = where.toString();
						Cursor csOne = null;
						// The finally block closes the per-artist cursor even when the query or
						// the reads throw; the outer cursor is closed after the loop.
						try {
							csOne = mContext.getContentResolver().query(
								    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								    cols,
								    whereclause, 
								    null,
								    null);

							if (csOne != null) {
								if (csOne.getCount() > 0) {
									HashMap<String, Object> oneArtist = new HashMap<String, Object>();
									oneArtist.put("artist", c.getString(
											c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
									// Example: an artist with 5 tracks, 2 of them under a minute,
									// is stored with count 3.
									oneArtist.put("count", csOne.getCount());
									mArtistsList.add(oneArtist);
								}
							} 
							
						} finally {
							if (csOne != null) {csOne.close();}
						}
													
					}
					
				}
					
				c.close();
			}
           
		}
		//----------------------collecting artist end----------------------

		//----------------------start collecting albums------------
		{
			mAlbumsList = new ArrayList<HashMap<String,Object>>();
			
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.ALBUM + " != ''");
			
			String[] cols = new String[] {
				    BaseColumns._ID,
				    MediaStore.Audio.Albums.ALBUM,
				    MediaStore.Audio.Albums.NUMBER_OF_SONGS
			};
			
			String whereclause = where.toString();

			Cursor c = mContext.getContentResolver().query(
				    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				    cols,
				    whereclause,
				    null,
				    MediaStore.Audio.Albums.ALBUM_KEY);
			
			if (c != null) {
				if (c.getCount() > 0) {
					// Albums are matched through ALBUM_ID against the album row's numeric _ID, so
					// no quoting is needed here.
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						
						where = new StringBuilder();
						where.append(MediaStore.Audio.Media.TITLE + " != ''");
						where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
						where.append(" AND " + MediaStore.Audio.Media.ALBUM_ID 
								+ "=" + c.getString(
								c.getColumnIndex(BaseColumns._ID)));
						
						where.append(" AND " + MediaStore.Audio.Media.DURATION + ">" + 60000);
						
						cols = new String[] {
							    BaseColumns._ID,
							    MediaStore.Audio.Media.TITLE
						};
						
						whereclause = where.toString();
						Cursor csOne = null;
						try {
							csOne = mContext.getContentResolver().query(
								    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								    cols,
								    whereclause, 
								    null,
								    null);

							if (csOne != null) {
								if (csOne.getCount() > 0) {
									HashMap<String, Object> oneAlbum = new HashMap<String, Object>();
									oneAlbum.put("album", c.getString(
										c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
									oneAlbum.put("count", csOne.getCount());
									
									mAlbumsList.add(oneAlbum);
								}
							} 
							
						} finally {
							if (csOne != null) {csOne.close();}
						}
													
					}
					
				}
					
				c.close();
			}
           
		}
		//----------------------collecting albums end----------------------

		//----------------------start collecting folders------------
		{
			mFoldersList = new ArrayList<HashMap<String,Object>>();
			
			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media.TITLE + " != ''");
			where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
			where.append(" AND " + MediaStore.Audio.Media.DURATION + ">" + 60000); 
			
			String[] cols = new String[] {
				    BaseColumns._ID,
				    MediaStore.Audio.Media.TITLE,
				    MediaStore.Audio.Media.DATA
			};
			
			String whereclause = where.toString();

			// Unlike the first two sections, this one needs no per-row query: one pass over the
			// qualifying tracks does all the grouping.
			Cursor c = mContext.getContentResolver().query(
				    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				    cols,
				    whereclause,
				    null,
				    null);
			
			if (c != null) {
				if (c.getCount() > 0) {
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						
						String strDirectory = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
						int iLastSlash = strDirectory.lastIndexOf("/");
						// DATA holds the file path, and cutting at the last slash leaves its
						// directory; for example, /music/rock/a.mp3 becomes /music/rock.
						strDirectory = strDirectory.substring(0, iLastSlash);
						
						boolean bNew = true;
						// Linear search over the folders found so far: a match increases its
						// count, otherwise a new entry starting at 1 is added.
						for (HashMap<String, Object> item : mFoldersList) {
							String dir = (String) item.get("directory");
							if (dir.equals(strDirectory)) {
								item.put("count", Integer.parseInt(item.get("count").toString()) + 1);
								bNew = false;
								break;
							}
						}
						if (bNew){
							HashMap<String, Object> oneFolder = new HashMap<String, Object>();
							oneFolder.put("directory", strDirectory);
							oneFolder.put("count", "1");
							mFoldersList.add(oneFolder);
						}
						
					}
				}
					
				c.close();
			}
           
		}
		//----------------------collecting folders end----------------------
		
		bReady = true;
		// This is the only return, so every run that finishes reports success; a null cursor just
		// leaves that list empty.
		return 1L;
	}
	
	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.CT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progresses) {
	}
	
	@Override
	protected void onPostExecute(Long result) {
		if (mListener != null) {
			// Since doInBackground only returns 1, bFailed is false here.
			mListener.CT_OnEnd(result != 1);
		}
	}
	
	@Override
	protected void onCancelled() {
		mListener = null;
	}
	

	public CategoryTask(Listener l) {
		mListener = l;
	}
}
