/*
 * Shows an MP3 file's title, artist, album and genre, lets the user edit them, and writes the
 * edits back to the file's ID3 tag and to its media store row. onCreate takes the filename, title,
 * artist, album and content uri from the launching intent. It reads only the genre from the file
 * itself, then fills the read-only labels and the edit fields. Pressing save starts a
 * WriteTagsTask: onPreExecute copies the edited text on the UI thread, and doInBackground writes
 * the tags with jaudiotagger. onPostExecute then updates the media store row at mUri and refreshes
 * the views, or shows an error toast.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class EditId3Activity extends Activity {
    TextView tv_filename;
    TextView tv_title;
    TextView tv_artist;
    TextView tv_album;
    TextView tv_genre;
    EditText et_title;
    EditText et_artist;
    EditText et_album;
    EditText et_genre;
    Button bt_save;
    String mOldFilename;
    String mOldTitle = null;
    String mOldArtist = null;
    String mOldAlbum = null;
    /**
     * Starts as "unknown" and keeps that value when the file has no ID3 tag or the read fails,
     * since readId3Tags overwrites it only after a successful read.
     */
    String mOldGenre = "unknown";
    String mUri = null;
    /**
     * onPostExecute clears and nulls this when the task ends, whether the write succeeded or not.
     */
    WeakReference<WriteTagsTask> mWriteTagsTask;

    Handler mHandler = new Handler();

    /**
     * Runs one save. onPreExecute and onPostExecute run on the UI thread, and writeId3Tags runs on
     * a worker thread between them.
     */
    class WriteTagsTask extends AsyncTask<Void, Void, Boolean> {
	ProgressDialog parseDialog;

	String newSongName;
	String newArtistName;
	String newAlbumName;
	String newGenre;
	String filePath;

	@Override
	protected void onPreExecute() {
	    parseDialog = new ProgressDialog(EditId3Activity.this);
	    parseDialog.setTitle(R.string.dialog_write_id3_tags);
	    parseDialog.setMessage(getString(R.string.dialog_msg_write_tags));
	    parseDialog.setIndeterminate(true);
	    // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it on
	    // either branch.
	    parseDialog.setCancelable(false);
	    parseDialog.show();

	    // The values are copied here on the UI thread because doInBackground must not touch the
	    // views; later typing does not change what this save writes.
	    filePath = mOldFilename;
	    newSongName = et_title.getText().toString();
	    newArtistName = et_artist.getText().toString();
	    newAlbumName = et_album.getText().toString();
	    newGenre = et_genre.getText().toString();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
	    return writeId3Tags();
	}

	@Override
	protected void onPostExecute(Boolean success) {
	    if ( success == true ) {

		// The media store row gets the new title, artist and album; the genre is written only to
		// the file's tag.
		UpdateMp3File(filePath, newSongName, newArtistName, newAlbumName);

		if ( newSongName != null ) {
		    tv_title.setText(newSongName);
		    et_title.setText(newSongName);
		}
		if ( newArtistName != null ) {
		    tv_artist.setText(newArtistName);
		    et_artist.setText(newArtistName);
		}
		if ( newAlbumName != null ) {
		    tv_album.setText(newAlbumName);
		    et_album.setText(newAlbumName);
		}
		if ( newGenre != null ) {
		    tv_genre.setText(newGenre);
		    et_genre.setText(newGenre);
		}
	    } else {
		Toast.makeText(EditId3Activity.this, R.string.write_error, Toast.LENGTH_LONG).show();
	    }

	    if (parseDialog != null && parseDialog.isShowing()) {
		parseDialog.dismiss();
	    }
	    if (mWriteTagsTask != null) {
		mWriteTagsTask.clear();
		mWriteTagsTask = null;
	    }
	}

	/*
	 * Write ID3 tags; a failed read or write is reported as failure
	 */
	boolean writeId3Tags() {
	    try {
		// A standard genre is kept as the name typed, not as its ID3 number
		TagOptionSingleton.getInstance().setWriteMp3GenresAsText(true);
		/* Read the file */
		AudioFile audioFile = AudioFileIO.read(new File(filePath));
		/* Retrieve the tag */
		Tag tag = audioFile.getTag();
		/* NULL here means there is no tag yet */
		if ( tag == null ) {
		    /* Create new ID3V2_4 tag */
		    ID3v24Tag id3v2tag = new ID3v24Tag();
		    // With no tag in the file, a fresh ID3v2.4 tag is built with addField and attached
		    // before the commit.
		    id3v2tag.addField(FieldKey.TITLE, newSongName);
		    id3v2tag.addField(FieldKey.ARTIST, newArtistName);
		    id3v2tag.addField(FieldKey.ALBUM, newAlbumName);
		    id3v2tag.addField(FieldKey.GENRE, newGenre);

		    /* Set it as the tag for the file */
		    audioFile.setTag(id3v2tag);
		    /* Now save it back to the file */
		    audioFile.commit();
		} else {
		    // An existing tag keeps its own type, and setField replaces the value held for each
		    // key.
		    tag.setField(FieldKey.TITLE, newSongName);
		    tag.setField(FieldKey.ARTIST, newArtistName);
		    tag.setField(FieldKey.ALBUM, newAlbumName);
		    tag.setField(FieldKey.GENRE, newGenre);
		    audioFile.commit();
		}
	    } catch(Exception e) {
		// Any exception thrown while reading, setting a field or committing ends up here, so
		// onPostExecute shows the error toast instead of updating anything.
		return false;
	    }

	    return true;
	}
    }

    /**
     * Updates the row named by the uri that came with the intent, not a row looked up from path.
     */
    void UpdateMp3File(String path, String title, String artist, String album){
	ContentValues values = new ContentValues();
	values.put(MediaStore.MediaColumns.DATA, path);
	values.put(MediaStore.Audio.AudioColumns.TITLE, title);
	values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mpeg");

	values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
	values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
	values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

	MediaStore.Audio.Media.getContentUriForPath(path);
	ContentResolver resolver = getContentResolver();
	// The null selection and arguments mean only the row the uri identifies is updated.
	resolver.update(Uri.parse(mUri), values, null, null);
    }

    /*
     * On Create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.id3_edit);

	AdsView.createAdWhirl(this);

	Intent searchIntent= getIntent();
	// A missing extra comes back as null, and the matching label and field below are then left as
	// the layout sets them.
	mOldFilename = searchIntent.getStringExtra("filename");
	mOldTitle = searchIntent.getStringExtra("title");
	mOldArtist = searchIntent.getStringExtra("artist");
	mOldAlbum = searchIntent.getStringExtra("album");
	mUri = searchIntent.getStringExtra("uri");

	// This must run before the genre views are filled below, because it is the only source of
	// mOldGenre.
	readId3Tags(mOldFilename);

	tv_filename = (TextView)findViewById(R.id.id3_old_filename);
	tv_title = (TextView)findViewById(R.id.id3_old_title);
	tv_artist = (TextView)findViewById(R.id.id3_old_artist);
	tv_album = (TextView)findViewById(R.id.id3_old_album);
	tv_genre = (TextView)findViewById(R.id.id3_old_genre);
	et_title = (EditText)findViewById(R.id.et_title);
	et_artist = (EditText)findViewById(R.id.et_artist);
	et_album = (EditText)findViewById(R.id.et_album);
	et_genre = (EditText)findViewById(R.id.et_genre);

	if ( mOldFilename != null ) {
	    tv_filename.setText(mOldFilename);
	}

	if ( mOldTitle != null ) {
	    tv_title.setText(mOldTitle);
	    et_title.setText(mOldTitle);
	}

	if ( mOldArtist != null ) {
	    tv_artist.setText(mOldArtist);
	    et_artist.setText(mOldArtist);
	}

	if ( mOldAlbum != null ) {
	    tv_album.setText(mOldAlbum);
	    et_album.setText(mOldAlbum);
	}

	if ( mOldGenre != null) {
	    tv_genre.setText(mOldGenre);
	    et_genre.setText(mOldGenre);
	}

	bt_save = (Button)findViewById(R.id.btn_save);
	bt_save.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    // write ID3 tags
		    mWriteTagsTask = new WeakReference<WriteTagsTask>(new WriteTagsTask());
		    mWriteTagsTask.get().execute();
		}
	    });
    }

    /**
     * Reads the file as an MP3File. A non-MP3 file fails the cast, and that exception, like any
     * other, is swallowed, leaving mOldGenre unchanged.
     */
    void readId3Tags(String path) {
	StringBuffer buffer = new StringBuffer();

	try {
	    MP3File mp3file = (MP3File)AudioFileIO.read(new File(path));

	    String mins =  ((MP3AudioHeader)mp3file.getAudioHeader()).getTrackLengthAsString();
	    boolean V1 = mp3file.hasID3v1Tag();
	    boolean V2 = mp3file.hasID3v2Tag();

	    // When a file has both tag versions, the v2 tag is read and the v1 tag is ignored.
	    if ( V2 ) {
		ID3v24Tag v24tag = mp3file.getID3v2TagAsv24();
		// Values are trimmed and lowercased, so a genre of " Rock " becomes "rock". Only the genre
		// is stored on the activity.
		String title = v24tag.getFirst("TIT2").trim().toLowerCase();
		String artist = v24tag.getFirst("TPE1").trim().toLowerCase();
		String album = v24tag.getFirst("TALB").trim().toLowerCase();
		String genre = v24tag.getFirst("TCON").trim().toLowerCase();

		mOldGenre = genre;
	    } else if ( V1 ) {
		// In this branch the file has only a v1 tag, which is why getTag can be cast to ID3v1Tag.
		ID3v1Tag v1tag = (ID3v1Tag) mp3file.getTag();
		String title = v1tag.getFirstTitle().trim().toLowerCase();
		String artist = v1tag.getFirst(FieldKey.ARTIST).trim().toLowerCase();
		String album = v1tag.getFirst(FieldKey.ALBUM).trim().toLowerCase();
		String genre = v1tag.getFirstGenre().trim().toLowerCase();

		mOldGenre = genre;
	    }

	} catch (Exception e) {
	}
    }
}
