/*
 * Checks the library screen and its category lists, which are filled from songs, genres and
 * playlists that Host adds to the media store. A row tap passes a category code on, and that code
 * decides which list the next screen builds.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.ListView;

import com.telsatia.mpull.host.Host;

import org.junit.Test;

import java.nio.charset.Charset;


public class LibraryTest extends AppCase {

	@Test
	public void libraryRowsOpenTheirScreensWithTheirCodes() {
		LibraryActivity library = start(LibraryActivity.class, new Intent());
		ListView list = (ListView) library.findViewById(R.id.lv_library);
		Class<?>[] screens = { SongsActivity.class, CategoryActivity.class, CategoryActivity.class,
				CategoryActivity.class, CategoryActivity.class, CategoryActivity.class, MyDownloadsActivity.class };
		// Row r sends code 40 + r. Row 0 opens the song list, rows 1 to 5 the category screen, and
		// row 6 the downloads.
		for (int row = 0; row < 7; row++) {
			tap(list, row);
			Intent intent = nextStarted();
			assertEquals(screens[row].getName(), intent.getComponent().getClassName());
			assertEquals(40 + row, intent.getIntExtra("bundle_category_code", 0));
		}
	}

	/** Each row's title and count, once the category screen shows them. */
	private String rows(CategoryActivity screen) throws InterruptedException {
		ListView list = (ListView) screen.findViewById(R.id.lv_category);
		// The adapter is set only once the category query finishes, so its presence marks the rows
		// as ready.
		waitFor(() -> list.getAdapter() != null);
		return rows(list, R.id.row_title, R.id.children_number);
	}

	private CategoryActivity category(int code) {
		return start(CategoryActivity.class, new Intent().putExtra("bundle_category_code", code));
	}

	@Test
	public void categoriesCountTheirSongsOverAMinute() throws Exception {
		Host.seed(app);
		String music = android.os.Environment.getExternalStorageDirectory() + "/Music/";
		// Each row is name|count. Code 44 names folders by their full path under the storage's
		// Music directory.
		assertEquals("Anna Reed|2, Kenji Mori|1, Teresa|1", rows(category(41)));
		assertEquals("Light Exquisite Feeling|1, Open Sky|2, Tokyo Lines|1", rows(category(42)));
		assertEquals(music + "Open Sky|2, " + music + "Tokyo Lines|1, " + music + "Light Exquisite Feeling|1",
				rows(category(44)));
		// The name is stored as GBK bytes read as Latin-1, the form Util.convertGBK turns back.
		// The screen must show the Chinese text, and a list with no songs counts 0.
		String gbk = new String("抒情".getBytes(Charset.forName("GBK")), Charset.forName("ISO-8859-1"));
		Host.addList(app, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, gbk);
		Host.addList(app, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, gbk);
		assertEquals("Pop|3, 抒情|0", rows(category(43)));
		assertEquals("Drive|2, 抒情|0", rows(category(45)));
	}

	@Test
	public void aTappedCategoryListsItsSongs() throws Exception {
		Host.seed(app);
		CategoryActivity artists = category(41);
		rows(artists);
		tap((ListView) artists.findViewById(R.id.lv_category), 1);
		Intent intent = nextStarted();
		assertEquals(SongsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(41, intent.getIntExtra("bundle_category_code", 0));
		// An artist row passes its title; a playlist row also passes its id.
		assertEquals("Kenji Mori", intent.getStringExtra("bundle_row_title"));

		CategoryActivity playlists = category(45);
		rows(playlists);
		tap((ListView) playlists.findViewById(R.id.lv_category), 0);
		intent = nextStarted();
		assertEquals(1, intent.getIntExtra("bundle_row_id", 0));
		assertEquals("Drive", intent.getStringExtra("bundle_row_title"));
	}
}
