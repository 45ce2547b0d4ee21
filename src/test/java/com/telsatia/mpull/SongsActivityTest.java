package com.telsatia.mpull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.mpull.editor.RingdroidEditActivity;
import com.telsatia.mpull.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SongsActivityTest extends AppCase {

	private SongsActivity songs;
	private ListView list;

	@Before
	public void allSongs() throws Exception {
		Host.seed(app);
		// The test below expects this category code to show all songs under the title "Library ->
		// All Songs".
		songs = start(SongsActivity.class, new Intent().putExtra("bundle_category_code", 40));
		list = (ListView) songs.findViewById(R.id.lv_song);
	}

	private String row() {
		return rows(list, R.id.tv_song_name, R.id.tv_artist_name, R.id.tv_album_name, R.id.tv_length);
	}

	/** Taps a song and picks an item of its action menu. */
	private void action(int song, int which) {
		tap(list, song);
		choose(which);
	}

	private String path(int song) {
		Cursor c = (Cursor) list.getItemAtPosition(song);
		return c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
	}

	@Test
	public void listsSongsOverAMinuteWithTheirLengths() {
		// The 30-second Clip is left out. Lengths come from seconds: 185 s shows as 3:05 and 240 s
		// as 4:00. The fourth title is stored as GBK misread as Latin-1 but shows as Chinese.
		assertEquals("Morning Light|Anna Reed|Open Sky|3:05, Night Drive|Kenji Mori|Tokyo Lines|3:35, "
				+ "Open Sky|Anna Reed|Open Sky|3:21, 月亮代表我的心|Teresa|Light Exquisite Feeling|4:00", row());
		assertEquals("Library -> All Songs", songs.getTitle());

		ContentValues hour = new ContentValues();
		// 3725000 ms is 3725 s, which is one hour, two minutes and five seconds, shown as 1:02:05.
		hour.put(MediaStore.Audio.Media.DURATION, 3725000);
		app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, hour, "title = ?", new String[] { "Night Drive" });
		// The screen is started again so that the list reads the updated duration.
		songs = start(SongsActivity.class, new Intent().putExtra("bundle_category_code", 40));
		list = (ListView) songs.findViewById(R.id.lv_song);
		assertTrue(row().contains(", Night Drive|Kenji Mori|Tokyo Lines|1:02:05, "));
	}

	/** Deletes a song through its menu; returns what the confirmation asked. */
	private String delete(int song) {
		action(song, 1);
		String asked = ((TextView) dialog().findViewById(R.id.Title)).getText().toString();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that the work queued by the confirmation runs before the caller
		// checks the result.
		ShadowLooper.idleMainLooper();
		return asked;
	}

	@Test
	public void eachDeleteNamesItsSongAndPlayTakesTheListShown() {
		String path = path(0);
		assertEquals("Morning Light will be deleted.", delete(0));
		assertFalse(new File(path).exists());
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { path }, null);
		assertEquals(0, c.getCount());

		// With Morning Light gone, row 0 is now Night Drive. After this delete two rows remain,
		// and playing row 1 passes the ids of both rows.
		assertEquals("Night Drive will be deleted.", delete(0));
		action(1, 0);
		Intent play = nextStarted();
		assertEquals(path(1), play.getStringExtra("path"));
		assertArrayEquals(new long[] { list.getItemIdAtPosition(0), list.getItemIdAtPosition(1) },
				play.getLongArrayExtra("ids"));
		// the screen manages no cursor that it closed, which a return to it would requery
		for (Cursor managed : shadowOf(songs).getManagedCursors()) {
			assertFalse(managed.isClosed());
		}
	}

	@Test
	public void setAsNotificationSetsTheDefaultSound() {
		// Row 2 is Open Sky. Action 2 opens a choice of sound type, where item 1 is the
		// notification, and then a confirmation.
		action(2, 2);
		choose(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Open Sky set ok", ShadowToast.getTextOfLatestToast());
		// Only the notification default is set, so the alarm default stays null.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(path(2), c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
		assertEquals(1, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void shareEditAndTagOpenTheirScreens() {
		// Action 3 shares through a chooser whose wrapped send intent quotes the title.
		action(0, 3);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\"Morning Light\""));

		action(0, 4);
		follow(RingdroidEditActivity.class);

		// Row 3 holds the misread GBK title, and the tag editor receives it converted back to
		// Chinese.
		action(3, 5);
		Intent tag = nextStarted();
		assertEquals(EditId3Activity.class.getName(), tag.getComponent().getClassName());
		assertArrayEquals(new String[] { path(3), "月亮代表我的心", "Teresa" }, new String[] {
				tag.getStringExtra("filename"), tag.getStringExtra("title"), tag.getStringExtra("artist") });
	}

	@Test
	public void aSongWhoseFileIsGoneIsReported() {
		// The file is removed but its row is kept, so play is refused: no intent starts and a
		// toast explains why.
		new File(path(0)).delete();
		action(0, 0);
		assertNull(nextStarted());
		assertEquals("The file does not exist.", ShadowToast.getTextOfLatestToast());
	}
}
