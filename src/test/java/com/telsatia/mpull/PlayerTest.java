/*
 * Runs the player screen on local songs and on streamed addresses. It checks the shown title and
 * length, whether the media player is playing, the album art colour and the error toast. playing()
 * and art() read the activity's private fields mPlayer and mArtTask by reflection, so renaming
 * those fields breaks these tests.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.mpull.host.Host;
import com.telsatia.mpull.task.AlbumArtTask;
import com.telsatia.mpull.host.WebSites;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

public class PlayerTest extends AppCase {

	private StreamStarterActivity player;

	private boolean playing() {
		MediaPlayer mp = ReflectionHelpers.getField(player, "mPlayer");
		return mp != null && mp.isPlaying();
	}

	private String shown() {
		return ((TextView) player.findViewById(R.id.SongTitle)).getText() + "|"
				+ ((TextView) player.findViewById(R.id.TotalTime)).getText();
	}

	private void click(int button) {
		player.findViewById(button).performClick();
	}

	/** The colour of the album art shown, once its task has ended; 0 for none. */
	private int art() throws InterruptedException {
		// The art task clears its field when done, and after that the image view holds the final
		// art or nothing.
		waitFor(() -> ReflectionHelpers.getField(player, "mArtTask") == null);
		BitmapDrawable art = (BitmapDrawable) ((ImageView) player.findViewById(R.id.AlbumArt)).getDrawable();
		if (art == null) {
			return 0;
		}
		Bitmap bmp = art.getBitmap();
		// The image is four fifths as wide as it is tall: a height of 50 gives 50 / 5 * 4 = 40.
		// The extra height below the cover holds the reflection.
		assertEquals(bmp.getHeight() / 5 * 4, bmp.getWidth());
		return bmp.getPixel(0, 0);
	}

	private void stream(String url, String artist, String album) {
		// Launched as a search result would be, with an empty first argument, the title Song, and
		// an empty id list at position 0.
		StreamStarterActivity.startActivity(start(android.app.Activity.class, new Intent()), "", "Song", artist, album,
				url, new long[0], 0);
		player = follow(StreamStarterActivity.class);
	}

	@Test
	public void playsALocalSongAndStepsThroughItsList() throws Exception {
		Host.seed(app);
		SongsActivity songs = start(SongsActivity.class, new Intent().putExtra("bundle_category_code", 40));
		ListView list = (ListView) songs.findViewById(R.id.lv_song);
		// the device's player can't open the last song's file
		Cursor broken = (Cursor) list.getItemAtPosition(3);
		// Opening the fourth song's file is made to throw an IOException in the media player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getString(broken.getColumnIndex(MediaStore.Audio.Media.DATA))),
				new IOException("unreadable"));
		tap(list, 1);
		// Tapping a song opens a list dialog, and its first item plays the song.
		choose(0);
		player = follow(StreamStarterActivity.class);
		assertEquals("Night Drive|3:35", shown());
		assertTrue(playing());
		click(R.id.PauseBtn);
		assertFalse(playing());
		click(R.id.PlayBtn);
		assertTrue(playing());

		click(R.id.btn_next);
		assertEquals("Open Sky|3:21", shown());
		assertTrue(playing());
		click(R.id.btn_next);
		// The unreadable song still shows its title, but no length or current time, and nothing
		// plays.
		assertEquals("月亮代表我的心|", shown());
		assertEquals("", ((TextView) player.findViewById(R.id.CurrentTime)).getText().toString());
		assertFalse(playing());
		click(R.id.btn_previous);
		click(R.id.btn_previous);
		click(R.id.btn_previous);
		assertEquals("Morning Light|3:05", shown());
		// Pressing previous at the first song stays there instead of wrapping.
		click(R.id.btn_previous);
		assertEquals("Morning Light|3:05", shown());
		// The expected colour is the one WebSites.coverColor gives the first song's album.
		assertEquals(WebSites.coverColor("Open Sky"), art());
	}

	@Test
	public void streamsASearchResultOrSaysItCannot() throws Exception {
		stream("http://mp3.sogou.com/down.so?id=4", "邓丽君", "淡淡幽情");
		assertTrue(playing());
		assertEquals("Song|1:04", shown());
		assertEquals(WebSites.coverColor("淡淡幽情"), art());

		stream("http://mp3.sogou.com/down.so?id=999", "Anna Reed", "Open Sky");
		assertFalse(playing());
		assertEquals("Could not play this song.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void artFallsBackToTheArtistThenToNone() throws Exception {
		stream("http://mp3.sogou.com/down.so?id=1", "Anna Reed", "Live Album");
		// With no cover for the album, the artist's cover is used; with neither, the view stays
		// empty.
		assertEquals(WebSites.coverColor("Anna Reed"), art());
		stream("http://mp3.sogou.com/down.so?id=1", "Nobody", "Live Album");
		assertEquals(0, art());
	}

	/**
	 * Native graphics make the Bitmap pixel writes and reads real.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theReflectionMirrorsTheBottomQuarter() {
		// A 40 by 40 cover, blue except its bottom ten rows, one quarter, which are painted red.
		Bitmap cover = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.BLUE);
		for (int y = 30; y < 40; y++) {
			for (int x = 0; x < 40; x++) {
				cover.setPixel(x, y, Color.RED);
			}
		}
		new AlbumArtTask(app, null);
		Bitmap reflected = ReflectionHelpers.callStaticMethod(AlbumArtTask.class, "createReflectedImage",
				ReflectionHelpers.ClassParameter.from(Bitmap.class, cover));
		// Row 44 lies four rows below the cover, inside the reflection. It must come from the red
		// rows, so red outweighs blue.
		int mirrored = reflected.getPixel(0, 40 + 4);
		assertTrue(Integer.toHexString(mirrored), Color.red(mirrored) > Color.blue(mirrored));
	}
}
