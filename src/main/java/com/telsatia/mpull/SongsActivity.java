/*
 * Lists audio tracks from the device media store for one library category chosen by the launching
 * intent, and offers actions on each track. onResume reads a category code, row id and row title
 * from the intent extras and builds a media store query, mostly limited to music tracks longer
 * than 60000 ms. It binds the cursor to the list through a SimpleCursorAdapter and caches the
 * track ids for the player. A row click stores that row's id, path and tags in fields, then either
 * opens the tag editor or shows an action dialog. The handlers in onCreateDialog re-query that one
 * track by id to play, delete, share, trim, tag or set it as a ringtone, so the click must come
 * before any dialog.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telsatia.mpull.editor.RingdroidEditActivity;
import com.telsatia.mpull.utils.Ringtone;
import com.telsatia.mpull.utils.Util;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

/**
 * Acts as the list's item click listener; it also implements ViewBinder, but the adapter built in
 * onResume is given its own anonymous binder.
 */
public class SongsActivity extends Activity implements
        AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder {

    /**
     * Dialog id for the per-track action menu; Menu.FIRST is 1, which keeps it apart from the
     * other dialog ids 2, 3 and 4.
     */
    private static final int MENU_STANDARD = Menu.FIRST;

    protected ListView mSongListView;

    /**
     * Row id from the intent extras; the genre and playlist categories use it to build their
     * members URI.
     */
    int mID;
    /**
     * Position of the last clicked row, -1 until a click; passed to the player as the start index
     * into mSongList.
     */
    private int mPosition = -1;
    /**
     * Media store audio id of the clicked track; each dialog action re-queries the track by this
     * id.
     */
    int mSelectedItem;
    int mCategoryCode;
    String mRowTitle;
    String mSongName;
    String mArtistName;
    String mAlbumName;
    String mFilePath;
    /**
     * Label for the current category, either "All Songs" or the row title; it becomes the last
     * part of the window title.
     */
    String mPlayPath;

    SimpleCursorAdapter mSongListAdapter;

    /**
     * Audio ids of all rows in the current cursor, in list order, given to the player so it can
     * step through the list.
     */
    private long[] mSongList = new long[0];
    private static final long[] mEmptyList = new long[0];
    
    /**
     * mCursorCols serves the plain media and genre queries, and mCursorCols2 serves playlist
     * members, which need AUDIO_ID as well as the member row id.
     */
    private String[] mCursorCols;
    private String[] mCursorCols2;
    String mSortOrder;

    private StringBuilder titleBuilder;

    private static final int DIALOG_DELETE_YESNO = 2;
    private static final int DIALOG_RING_PICKER = 3;
    private static final int DIALOG_EDIT = 4;
    boolean mEditId3;
    String mOldGenreName;
    int mNewGenrePos;

    /**
     * Index of the checked item in the ring picker: 0 ringtone, 1 notification, anything else
     * alarm.
     */
    private int ring_button_type;

    /**
     * The Formatter appends into sFormatBuilder, so the builder must be cleared before each format
     * or earlier durations would stay in the output.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale
            .getDefault());
    /**
     * Reused argument array for the duration format strings, filled before each use.
     */
    private static final Object[] sTimeArgs = new Object[5];
    final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.songs);
        AdsView.createAdWhirl(this);
        setTitle(getString(R.string.title_library));

        mSongListView = (ListView) findViewById(R.id.lv_song);
        mSongListView.setOnItemClickListener(this);
        mCursorCols = new String[] {
	            MediaStore.Audio.Media._ID,
	            MediaStore.Audio.Media.TITLE,
	            MediaStore.Audio.Media.TITLE_KEY,
	            MediaStore.Audio.Media.DATA,
	            MediaStore.Audio.Media.ALBUM,
	            MediaStore.Audio.Media.ARTIST,
	            MediaStore.Audio.Media.ARTIST_ID,
	            MediaStore.Audio.Media.DURATION, // index 7
        };
        
        mCursorCols2 = new String[] {
            MediaStore.Audio.Playlists.Members._ID,
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DURATION, // index 8
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("prefs_gml", MODE_PRIVATE);
        prefs.getInt("sort_by", 0);
        Cursor c = null;
        
        Bundle bundle = this.getIntent().getExtras();
        // Without extras nothing is queried and the list gets no adapter.
        if (bundle != null) {

            // category codes: 40 all songs, 41 artists, 42 albums, 43 genres, 44 folders, 45 playlists
            mCategoryCode = bundle.getInt("bundle_category_code", 40);
            mID = bundle.getInt("bundle_row_id");
            mRowTitle = bundle.getString("bundle_row_title");
            mEditId3 = bundle.getBoolean("bundle_edit_id3", false);

            // All songs: music tracks with a non-empty title and a duration over 60000 ms, sorted
            // by title key.
            if (mCategoryCode == 40) {
                mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
                
                StringBuilder whereclause = new StringBuilder();
                whereclause.append(MediaStore.Audio.Media.TITLE + " != ''");
                whereclause.append(" AND " + MediaStore.Audio.Media.IS_MUSIC
                        + "=1");
                whereclause.append(" AND " + MediaStore.Audio.Media.DURATION + ">60000");
                c = managedQuery(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mCursorCols, whereclause.toString(), null,
                        mSortOrder);
                titleBuilder = new StringBuilder(" -> "+"All Songs");

                mPlayPath = "All Songs";
            }
            if (mCategoryCode == 41) {
                mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
                StringBuilder whereclause = new StringBuilder();
                // sqlEscapeString wraps the name in single quotes and doubles any quote inside it,
                // so O'Brien becomes 'O''Brien' and can be inlined as a literal in the where
                // clause.
                String artistname = DatabaseUtils.sqlEscapeString(mRowTitle);
                whereclause.append(MediaStore.Audio.Media.TITLE + " != ''");
                whereclause.append(" AND " + MediaStore.Audio.Media.IS_MUSIC
                        + "=1");
                whereclause.append(" AND " + MediaStore.Audio.Media.ARTIST
                        + "=" + artistname);
                whereclause.append(" AND " + MediaStore.Audio.Media.DURATION + ">60000");
                c = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mCursorCols, whereclause.toString(), null,
                        mSortOrder);
                titleBuilder = new StringBuilder(" -> "+"Artists");
                mPlayPath = mRowTitle;
            }

            if (mCategoryCode == 42) {
                mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
                StringBuilder whereclause = new StringBuilder();
                // Same escaping as for artists, applied to the album name.
                String albumname = DatabaseUtils.sqlEscapeString(mRowTitle);
                whereclause.append(MediaStore.Audio.Media.TITLE + " != ''");
                whereclause.append(" AND " + MediaStore.Audio.Media.IS_MUSIC
                        + "=1");
                whereclause.append(" AND " + MediaStore.Audio.Media.ALBUM + "="
                        + albumname);
                whereclause.append(" AND " + MediaStore.Audio.Media.DURATION + ">60000");

                c = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mCursorCols, whereclause.toString(), null,
                        mSortOrder);
                titleBuilder = new StringBuilder(" -> "+"Albums");
                mPlayPath = mRowTitle;
            }

            // Genres: members of genre mID from the genre members URI; only the duration filter
            // applies and no sort order is passed, so rows come in the provider's default order.
            if (mCategoryCode == 43) {

                StringBuilder whereclause = new StringBuilder();
                whereclause.append(MediaStore.Audio.Media.DURATION + ">60000");
                c = managedQuery(
                        MediaStore.Audio.Genres.Members.getContentUri(
                                "external", mID), mCursorCols,
                        whereclause.toString(), null, null);
                titleBuilder = new StringBuilder(" -> "+"Genres");
                mPlayPath = mRowTitle;
            }

            // Folders: the path in mRowTitle is matched anywhere in the file path with LIKE, e.g.
            // /sdcard/music gives the argument %/sdcard/music%; it is bound as a selection
            // argument, so no escaping is needed.
            if (mCategoryCode == 44) {
                mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
				StringBuilder whereclause = new StringBuilder();
				whereclause.append(MediaStore.Audio.Media.TITLE + " != ''");
                whereclause.append(" AND " + MediaStore.Audio.Media.IS_MUSIC
                        + "=1");
				whereclause.append(" AND " + MediaStore.Audio.Media.DATA + " like ? ");
				whereclause.append(" AND " + MediaStore.Audio.Media.DURATION + ">60000");
                  c = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mCursorCols,whereclause.toString(),
                        new String[] {"%" + mRowTitle + "%"} , mSortOrder);     
				
                titleBuilder = new StringBuilder(" -> "+"Folders");
                mPlayPath = mRowTitle;
            }

            // Playlists: members of playlist mID, read with mCursorCols2 so both the member row id
            // and the track's AUDIO_ID are present.
            if (mCategoryCode == 45) {

				StringBuilder whereclause = new StringBuilder();
        		whereclause.append(MediaStore.Audio.Media.DURATION + ">60000");
		         c = managedQuery(
                        MediaStore.Audio.Playlists.Members.getContentUri("external", mID),
                        mCursorCols2, whereclause.toString(), null, null);
                titleBuilder = new StringBuilder(" -> "+"Playlists");
                mPlayPath = mRowTitle;
            }
            
            // For every category except all songs, the converted row title is appended, giving
            // e.g. " -> Albums -> name".
            if (mCategoryCode != 40) {
                titleBuilder.append(" -> " + Util.convertGBK(mPlayPath));

            }
            // In ID3 edit mode the title is a fixed string; otherwise the library title is put in
            // front, e.g. library title followed by " -> Artists -> name".
            if (mEditId3) {
                setTitle(R.string.editId3);
            } else {
		        titleBuilder.insert(0, getString(R.string.title_library));
                setTitle(titleBuilder.toString());
               
            }
            

            // The from columns and to view ids are parallel arrays: the title fills tv_song_name,
            // the artist fills tv_artist_name, and so on.
            String[] from = new String[] { MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION };
            int[] to = new int[] { R.id.tv_song_name, R.id.tv_artist_name,
                    R.id.tv_album_name, R.id.tv_length };

		   mSongListAdapter = new SimpleCursorAdapter(this, R.layout.songs_row, c,
                               from, to);

           mSongListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

           	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
           		// Returning false for any other view lets the adapter bind it the default way.
           		boolean rv = false;
           		switch (view.getId()) {
           			// Text columns are shown after GBK conversion
           			case R.id.tv_song_name:

           		 	// The song name case has no break and falls through, so all three text views
           		 	// share this conversion.
           		 	case R.id.tv_artist_name:
			    	case R.id.tv_album_name:
			    		((TextView)view).setText(Util.convertGBK(cursor.getString(columnIndex)));
                        rv = true;
                        break;

    			    // Duration is shown as formatted time
    			    case R.id.tv_length:
                    // The duration is in milliseconds, and integer division drops the fraction, so
                    // 125999 ms becomes 125 seconds.
                    int secs = cursor.getInt(columnIndex) / 1000;
                    // Tracks under one hour use the short format string and longer ones use the
                    // long format.
                    String durationformat = getString(secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

                    // Provide multiple arguments so the format can be changed easily
                    // by modifying the xml.
                    sFormatBuilder.setLength(0);
                    Object[] timeArgs = sTimeArgs;
                    // For 3725 s the arguments are 1 hour, 62 total minutes, 2 minutes within the
                    // hour, 3725 total seconds and 5 seconds within the minute; the format string
                    // takes the ones it needs.
                    timeArgs[0] = secs / 3600;
                    timeArgs[1] = secs / 60;
                    timeArgs[2] = (secs / 60) % 60;
                    timeArgs[3] = secs;
                    timeArgs[4] = secs % 60;
                    ((TextView)view).setText(sFormatter.format(durationformat, timeArgs).toString());
                    rv = true;
                    break;

                }
                return rv;
            }
        });
		 // The ids are cached before the adapter is set so the player gets the same order the list
		 // shows.
		 mSongList = getSongListForCursor(c);
         mSongListView.setAdapter(mSongListAdapter);
			}
		 

    }


    /**
     * Collects one id per row, in cursor order; a null cursor yields the shared empty array. For
     * example, a three-row cursor gives a three-element array.
     */
    private static long[] getSongListForCursor(Cursor cursor) {
        if (cursor == null) {
            return mEmptyList;
        }
        int len = cursor.getCount();
        long[] list = new long[len];
        // Moving to the first row is required before reading; the loop then advances one row per
        // id, and the cursor is left past its last row.
        cursor.moveToFirst();
        int colidx = -1;
        try {
            // Playlist cursors hold the song id in AUDIO_ID, while their _ID is the member row id;
            // other cursors lack that column, so the lookup throws and _ID is used.
            colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        } catch (IllegalArgumentException ex) {
            colidx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }
        for (int i = 0; i < len; i++) {
            list[i] = cursor.getLong(colidx);
            cursor.moveToNext();
        }
        return list;
    }
    	     
    
    /**
     * Sends the clicked file as an audio attachment through a chooser, using mSongName as the
     * subject; it relies on mFilePath and mSongName being set by onItemClick.
     */
    void sendTo()
	{
		Intent target = new Intent(Intent.ACTION_SEND);
		target.putExtra(Intent.EXTRA_EMAIL, "");
		StringBuilder subjectBuffer = new StringBuilder("Song: ");
		String subject = mSongName;
		target.putExtra(Intent.EXTRA_SUBJECT, subject);
		target.putExtra(
			Intent.EXTRA_TEXT,	
			"The attachment is the song's MP3 file." +			
			"\n\n" + "It was downloaded by GPod Music.");	

		String filePath = mFilePath;
		Uri uri = Uri.fromFile(new File(filePath));
		target.putExtra(Intent.EXTRA_STREAM, uri);
		target.setType("audio/*");

		Intent chooser = Intent.createChooser(target, "Choose client");
		startActivity(chooser);

	} //sendTo
    
    
	/**
	 * Records the clicked row in fields, then either opens the tag editor or shows the action
	 * menu.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    {
       
        mPosition = position;
        Cursor cursor = mSongListAdapter.getCursor();
        // Rebuilding the id list from the adapter's current cursor keeps mSongList aligned with
        // the rows, so mPosition points at the same track in it.
        mSongList = getSongListForCursor(cursor);
        cursor.moveToPosition(position);
        mSelectedItem = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

        Log.e("onItemClick", "media id is: "+mSelectedItem);
        // playlist rows carry the song id in audio_id
        if (mCategoryCode == 45) {
			mSelectedItem = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
        }
        // Path, title, artist and album are kept in fields for the dialog actions and the tag
        // editor.
        int nIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        mFilePath = cursor.getString(nIndex);

        nIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        mSongName = cursor.getString(nIndex);

                
        nIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        mArtistName = cursor.getString(nIndex);
                
        nIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        mAlbumName = cursor.getString(nIndex);

        // Nothing further happens unless Util.isSdCardMounted returns true.
        if (Util.isSdCardMounted(this))
        {
			if (mEditId3)
			{
				// In ID3 edit mode the click goes straight to the tag editor; the tag values pass
				// through Util.convertGBK, and the content URI is built from the track's audio id.
				Intent intent = new Intent(this, EditId3Activity.class);
				intent.putExtra("filename", mFilePath);
				intent.putExtra("title",Util.convertGBK(mSongName));
				intent.putExtra("artist",Util.convertGBK(mArtistName));
				intent.putExtra("album",Util.convertGBK(mAlbumName));
				Uri uriSong = ContentUris
	                .withAppendedId(Media.EXTERNAL_CONTENT_URI, mSelectedItem);
				String songUri = uriSong.toString();
				intent.putExtra("uri", songUri);
				startActivity(intent);
			}
			else
	        {
	            // Otherwise the action menu is shown; its handlers read the fields set above.
	            showDialog(MENU_STANDARD);
	        }
        } 
    }

    /**
     * Formats only the duration column, with the same arithmetic as the anonymous binder in
     * onResume; for any other column it returns false so the adapter binds it itself.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        boolean rv = false;
        
        int nColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);        
        TextView tv = (TextView) view;
        if(nColumnIndex == columnIndex)
        {
        	int secs = cursor.getInt(columnIndex) / 1000;

            String durationformat = getString(secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

            // Provide multiple arguments so the format can be changed easily
            // by modifying the xml.
            sFormatBuilder.setLength(0);
            Object[] timeArgs = sTimeArgs;
            timeArgs[0] = secs / 3600;
            timeArgs[1] = secs / 60;
            timeArgs[2] = (secs / 60) % 60;
            timeArgs[3] = secs;
            timeArgs[4] = secs % 60;
            tv.setText(sFormatter.format(durationformat, timeArgs).toString());
            rv = true;        
        }
        
        return rv;
    }
    
    
    /**
     * Starts playback of the track at the cursor's current row, along with the whole id list and
     * clicked position; a null path or a missing or non-regular file shows an error toast instead.
     */
    private void playSong(Cursor c) {
        String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
        if (path != null) {
          File songFile = new File(path);
          if (songFile.exists() && songFile.isFile()) {
              String artistname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
              String albumname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
              String songname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
              // A local file has no stream URL, so an empty string is passed.
              String urlpath = "";
              StreamStarterActivity.startActivity(this, path, songname, artistname, albumname, urlpath, mSongList,
                   mPosition);
              return;
          }
        }
        Toast.makeText(this, getResources().getString(R.string.ERR_FILE_NOT_EXIST),Toast.LENGTH_LONG).show();
    }
    
    /**
     * Opens the tag editor for the track at the cursor's row, after checking that its file exists;
     * otherwise it shows the same error toast as playSong.
     */
    private void tagSong(Cursor c) {
       
        String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
        if (path != null) {
          File songFile = new File(path);
          if (songFile.exists() && songFile.isFile()) {
              
              String artistname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
              String albumname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
           
              String songname = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
              Intent intent = new Intent(this, EditId3Activity.class);
              intent.putExtra("filename", path);
              // These extras come from the fields set by onItemClick; the cursor supplies only the
              // file path.
              intent.putExtra("title",Util.convertGBK(mSongName));
              intent.putExtra("artist",Util.convertGBK(mArtistName));
              intent.putExtra("album",Util.convertGBK(mAlbumName));
              Uri uriSong = ContentUris
                  .withAppendedId(Media.EXTERNAL_CONTENT_URI, mSelectedItem);
              String songUri = uriSong.toString();
              intent.putExtra("uri", songUri);
              startActivity(intent);
              
              return;
          }
        }
        Toast.makeText(this, getResources().getString(R.string.ERR_FILE_NOT_EXIST),Toast.LENGTH_LONG).show();
    }
    
    /**
     * Shares a text message naming the track through a chooser; if no app can handle the intent, a
     * short toast is shown.
     */
    private void shareSong(Cursor c) {
        Intent shareCon = new Intent(Intent.ACTION_SEND);

        int nId = c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID));
        shareCon.setType("text/*");
        shareCon.putExtra(Intent.EXTRA_SUBJECT,
                "A wonderful Song from your friend");
        String tempName;
        // This local variable hides the field of the same name, so the field keeps its value; the
        // title is converted and inserted twice into the message.
        String mSongName;
        int titleColumn = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
        tempName = c.getString(titleColumn);
        mSongName = Util.convertGBK(tempName);
        shareCon
                .putExtra(
                        Intent.EXTRA_TEXT,
                        "Hi, sweetie, I am enjoying a wonderful song \""
                                + mSongName
                                + "\" from MP3 Music Download, an excellent tool worth a shot! You won't be disappointed after using it! Download Mp3 Music download and Search \""
                                + mSongName
                                + "\" in search former and download it totally free. Mp3 Music download Link: https://market.android.com/details?id=" + getApplication().getPackageName());

        try {
            startActivity(Intent.createChooser(shareCon, "Share via"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to share", Toast.LENGTH_SHORT).show();
        }
    }
      
    /**
     * Builds dialogs by id; Activity keeps each dialog after it is first built, so anything
     * computed here stays until removeDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id)
        {
            case MENU_STANDARD:
            {
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.ACTION)
                    .setItems(R.array.DOWNLOADED_MENU, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        Cursor c = null;
                            switch(which)
                            {
                                case 0:
                                {
                                    // The cursor actions re-query the single track by appending
                                    // its id to the external media URI; an empty result leaves
                                    // through the break inside try, and finally still closes the
                                    // cursor.
                                    if(mSelectedItem != -1)
                                    {
                                        c = getContentResolver().query(Uri.parse(Media.EXTERNAL_CONTENT_URI+ "/" + mSelectedItem),null,null,null,null);
                                        if(c != null)
                                        {   
                                            try
                                            {   
                                                c.moveToFirst();
                                                if(c.isAfterLast()) break;
                                                playSong(c);
                                            }
                                            finally
                                            {
                                                c.close();
                                            }
                                        }
                                    }
                                }
                                break;
                                case 1:
								{
									// Removing it first forces a rebuild, so the confirmation
									// names the track now selected rather than one cached from an
									// earlier delete.
									removeDialog(DIALOG_DELETE_YESNO);
									showDialog(DIALOG_DELETE_YESNO); 
								}
								break;
                                case 2:
                                {
                                    
                                    // This dialog is not removed, so later clicks reuse it and
                                    // ring_button_type keeps the last choice.
                                    showDialog(DIALOG_RING_PICKER);

                                }
                                break;
                                case 3:
                                {
                                    if(mSelectedItem != -1)
                                    {
                                        c = getContentResolver().query(Uri.parse(Media.EXTERNAL_CONTENT_URI+ "/" + mSelectedItem),null,null,null,null);
                                        if(c != null)
                                        {   
                                            try
                                            {   
                                                c.moveToFirst();
                                                if(c.isAfterLast()) break;
                                                shareSong(c);
                                            }
                                            finally
                                            {
                                                c.close();
                                            }
                                        }
                                    }
                                }
                                break;
                                case 4:
								{
									// Opens the trimming editor with the clicked file's path as
									// the intent data.
									Intent i = new Intent(
											SongsActivity.this,
											RingdroidEditActivity.class);
											
										i.setData(Uri
											.parse(mFilePath));
									startActivity(i);
								}
								break;
		
								case 5:
								{
									if(mSelectedItem != -1)
									{
										c = getContentResolver().query(Uri.parse(Media.EXTERNAL_CONTENT_URI+ "/" + mSelectedItem),null,null,null,null);
										if(c != null)
										{   
											try
											{   
												c.moveToFirst();
												if(c.isAfterLast()) break;
												tagSong(c);
											}
											finally
											{
												c.close();
											}
										}
									}
								}
								break;

								default:
									break;
                            }
                        }
                    })
                    .create();
            }
			case DIALOG_DELETE_YESNO:
			{
				// Builds the delete confirmation from the track's title; it returns null when the
				// query fails, finds no row or the title is null.
				Cursor c  = getContentResolver().query(Uri.parse(Media.EXTERNAL_CONTENT_URI+ "/" + mSelectedItem),null,null,null,null);
				if(c == null) return null;
				String strRecord=null;
				try
				{
					c.moveToFirst();
					if(c.isAfterLast()) return null;
					strRecord = c.getString(c.getColumnIndex(Media.TITLE));
				}
				finally
				{
					c.close();
				}
				if(strRecord == null) return null;

				LayoutInflater factory = LayoutInflater.from(SongsActivity.this);
				final View titleView = factory.inflate(R.layout.delsong_msg,null);
				TextView tv = (TextView)titleView.findViewById(R.id.Title);
				// The custom title is the track title followed by the DELETE_SONG string.
				tv.setText(strRecord+ getString(R.string.DELETE_SONG));

                return new AlertDialog.Builder(SongsActivity.this)
                      .setIcon(android.R.drawable.ic_dialog_alert)
					  .setCustomTitle(titleView)
                      .setPositiveButton(R.string.ALERT_OK, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whichButton) {
						
						// Confirming deletes both the file and the media store row for the
						// selected track.
						deleteSong(mSelectedItem);
				      }
                      })
                      .setNegativeButton(R.string.ALERT_CANCEL, new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                          }
                      })
                      .create();
			}
			
			case DIALOG_RING_PICKER:
				{
                 // The first item is checked at first, which matches ring_button_type's default of
                 // 0 on first use.
                 AlertDialog dialog=new AlertDialog.Builder(SongsActivity.this)
                  .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title)
                  .setSingleChoiceItems(R.array.ring_types, 0,
                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                       ring_button_type = whichButton;
                   }
                 })
                 .setPositiveButton(R.string.alertdialog_ok,
                     new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                         int whichButton) {

                      // The checked item picks the RingtoneManager type; any index above 1 falls
                      // through to alarm.
                      int type = RingtoneManager.TYPE_RINGTONE;

                      if (ring_button_type == 0) {
                          type = RingtoneManager.TYPE_RINGTONE;
                      } else if (ring_button_type == 1) {
                          type = RingtoneManager.TYPE_NOTIFICATION;
                      } else {
                          type = RingtoneManager.TYPE_ALARM;
                      }

					try{
							Cursor c = null;
							String strRing = null;
							String strRingTitle = null;
							if(mSelectedItem != -1)
							{
								c  = getContentResolver().query(Uri.parse(Media.EXTERNAL_CONTENT_URI+ "/" + mSelectedItem),null,null,null,null);
								if(c == null) return;
								try
								{   
									c.moveToFirst();
									if(c.isAfterLast()) return;
									strRing = c.getString(c.getColumnIndex(Media.DATA));
									strRingTitle = c.getString(c.getColumnIndex(Media.TITLE));
								}
								finally
								{
									c.close();
								}
								if(strRing == null) return;
							}																									
							
							
							// Ringtone.insertRingtone is given the track's path and title; only
							// when it returns a URI does that URI become the default for the
							// chosen type, followed by a confirmation toast.
							Uri uri = Ringtone.insertRingtone(getContentResolver(),strRing,strRingTitle);
							if(uri != null)
							{
								RingtoneManager.setActualDefaultRingtoneUri(SongsActivity.this,type,uri);
								Toast.makeText(SongsActivity.this,strRingTitle+" set ok",Toast.LENGTH_SHORT).show();
								
							}
                          }
                          catch(Exception e)
                          {
                               e.printStackTrace();
                          }  

                    }
                 })
                 .setNegativeButton(R.string.alertdialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                 })    
                 .create();
			return dialog;
            }
            default:
                break;
        }
        return null;
    }

	/**
	 * Deletes the selected track's file from storage, then its media store row.
	 */
	private void deleteSong(int nItemID)
	{
		Cursor c  = getContentResolver().query(Uri.parse(Media.EXTERNAL_CONTENT_URI+ "/" + mSelectedItem),null,null,null,null);
        if(c == null) return;
		try
		{   
			c.moveToFirst();
			if(c.isAfterLast()) return;
			String strFile = c.getString(c.getColumnIndex(Media.DATA));
			File fFile = new File(strFile);
			if(fFile.exists() && fFile.isFile())
			{
				// If the immediate delete fails, deleteOnExit asks for another attempt when the
				// virtual machine exits.
				if(fFile.delete() == false)fFile.deleteOnExit();
			}
			// The row delete uses nItemID, which the confirmation dialog passes as mSelectedItem,
			// so the row removed is the one queried above.
			Uri uri = Uri.parse(Media.EXTERNAL_CONTENT_URI+ "/" + nItemID);
			ContentResolver resolver = getContentResolver();
			resolver.delete(uri,null,null);
		}
		finally
		{
			c.close();
		}
	}


}
