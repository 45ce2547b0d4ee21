/*
 * Checks the tag editor. It opens on a media store song and its file and shows the current tags.
 * On save it writes the tags to the file in a background task, then updates the media store row.
 * Each test opens the editor itself, so a test can spoil the file before opening.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.telsatia.mpull.host.Host;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class EditId3ActivityTest extends AppCase {

	private Uri row;
	private File file;
	private EditId3Activity editor;

	@Before
	public void openEditor() throws Exception {
		// The returned id is appended to the audio URI so the row can be read back. The song's
		// file is expected under Music, in a folder named after the album and a file named after
		// the title.
		long id = Host.addSong(app, "Morning Light", "Anna Reed", "Open Sky", 185);
		row = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
		file = new File(android.os.Environment.getExternalStorageDirectory(), "Music/Open Sky/Morning Light.mp3");
	}

	private void open() {
		editor = start(EditId3Activity.class, new Intent().putExtra("filename", file.getPath())
				.putExtra("title", "Morning Light").putExtra("artist", "Anna Reed").putExtra("album", "Open Sky")
				.putExtra("uri", row.toString()));
	}

	private String text(int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	private void save(String title, String artist, String album, String genre) throws Exception {
		((TextView) editor.findViewById(R.id.et_title)).setText(title);
		((TextView) editor.findViewById(R.id.et_artist)).setText(artist);
		((TextView) editor.findViewById(R.id.et_album)).setText(album);
		((TextView) editor.findViewById(R.id.et_genre)).setText(genre);
		editor.findViewById(R.id.btn_save).performClick();
		// Saving runs in a task whose field goes null when it ends, whether the write worked or
		// not.
		waitFor(() -> editor.mWriteTagsTask == null);
	}

	private String rowTitle() {
		Cursor c = app.getContentResolver().query(row, null, null, null, null);
		c.moveToFirst();
		return c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)) + "|"
				+ c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
	}

	@Test
	public void showsTheTagsAndSaveWritesTheFileAndTheRow() throws Exception {
		open();
		assertEquals(file.getPath(), text(R.id.id3_old_filename));
		assertEquals("Morning Light|Anna Reed|Open Sky|city pop", text(R.id.id3_old_title) + "|"
				+ text(R.id.id3_old_artist) + "|" + text(R.id.id3_old_album) + "|" + text(R.id.id3_old_genre));

		save("Dawn", "Anna Reed", "First Light", "Jazz");
		Tag tag = AudioFileIO.read(file).getTag();
		assertEquals("Dawn|First Light|Jazz", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ALBUM)
				+ "|" + tag.getFirst(FieldKey.GENRE));
		assertEquals("Dawn|First Light", rowTitle());
		assertEquals("Dawn", text(R.id.id3_old_title));
		// Reopening rereads the file, and the genre written as Jazz comes back in lower case.
		open();
		assertEquals("jazz", text(R.id.id3_old_genre));
	}

	@Test
	public void aFailedWriteChangesNeitherTheLabelsNorTheRow() throws Exception {
		// Replacing the file with bytes that are not audio makes the tag write fail.
		Files.write(file.toPath(), "not an mp3".getBytes());
		open();
		save("Dawn", "Anna Reed", "First Light", "Folk");
		assertEquals("Could not write the file.", ShadowToast.getTextOfLatestToast());
		assertEquals("Morning Light", text(R.id.id3_old_title));
		// After the failure, neither the old-title label nor the media store row takes the new
		// values.
		assertEquals("Morning Light|Open Sky", rowTitle());
	}
}
