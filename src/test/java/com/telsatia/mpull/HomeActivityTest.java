/*
 * Drives the start screen's buttons and the back key, and checks the rate-me prompt that
 * Util.runRating shows at start.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.telsatia.mpull.utils.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class HomeActivityTest extends AppCase {

	private HomeActivity home() {
		return start(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	private boolean rated() {
		// Mode 0 is MODE_PRIVATE, and the file and key are the ones Util uses for the rating flag.
		return app.getSharedPreferences("prefs_gml", 0).getBoolean("USER_RATING_DONE", false);
	}

	@Test
	public void searchAndLibraryOpenTheirScreens() {
		HomeActivity home = home();
		home.findViewById(R.id.btn_search).performClick();
		follow(SearchActivity.class);
		home.findViewById(R.id.btn_library).performClick();
		follow(LibraryActivity.class);
	}

	@Test
	public void shareSendsTheAppTextThroughAChooser() {
		home().findViewById(R.id.btn_share).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Music Pull provides you"));
	}

	@Test
	public void rateOpensTheMarketAndIsRemembered() {
		home().findViewById(R.id.btn_rating).performClick();
		// The positive button both opens the store page and sets the flag, so a user who has rated
		// is not asked again.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telsatia.mpull", market.getDataString());
		assertTrue(rated());
	}

	@Test
	public void backAsksBeforeQuitting() {
		HomeActivity home = home();
		// Back is consumed and only opens a dialog; the activity finishes once the dialog's
		// positive button is clicked.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = dialog();
		assertFalse(home.isFinishing());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(home.isFinishing());
	}

	@Test
	public void rateMeComesOnEverySecondStartUntilRated() {
		// The start count is kept in preferences across calls. Start 1 shows no dialog, and start
		// 2, a multiple of two, shows it.
		home();
		assertNull(ShadowDialog.getLatestDialog());
		home();
		assertTrue(dialog().isShowing());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowDialog.reset();
		// Start 3 is odd, so no prompt appears. setBoolKey can reach preferences only because
		// runRating already stored a context. Start 4 is even, but the flag now suppresses the
		// prompt.
		home();
		assertNull(ShadowDialog.getLatestDialog());
		Util.setBoolKey("USER_RATING_DONE");
		home();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
