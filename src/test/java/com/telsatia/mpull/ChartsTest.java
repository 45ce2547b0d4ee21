/*
 * Drives the chart screens end to end. The chart index opens a song list by a URL extra, a ranking
 * screen loads its songs in the background, and tapping a song starts a search for its title. Rows
 * are read only after waitFor has seen the load end, since the fetch runs off the main thread.
 */
package com.telsatia.mpull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ChartsTest extends AppCase {

	@Test
	public void aChartListsItsSongsAndATapSearchesOne() throws Exception {
		ChartsActivity charts = start(ChartsActivity.class, new Intent());
		ListView names = (ListView) charts.findViewById(R.id.lv_library);
		// The index lists ten charts, and the fourth (index 3) passes its feed address in the "u"
		// extra that the song list reads.
		assertEquals(10, names.getCount());
		tap(names, 3);
		Intent chart = nextStarted();
		assertEquals("http://music.sogou.com/song/newdj_1.html?w=02013000&dr=1", chart.getStringExtra("u"));

		Chartlist100 list = start(Chartlist100.class, chart);
		ListView songs = (ListView) list.findViewById(R.id.popular);
		// Loading is asynchronous, so the count is polled, and once the three songs arrive the
		// centre text must be hidden.
		waitFor(() -> songs.getCount() == 3);
		assertEquals(View.GONE, list.findViewById(R.id.center_text).getVisibility());
		// Rows are rank|title|artist; the second song has no artist, so its field is empty.
		assertEquals("1. |Rain Dance|DJ Pulse, 2. |Bass Line|, 3. |Deep Floor|DJ Pulse", rows(songs, R.id.Rank, R.id.Title, R.id.Artist));
		tap(songs, 2);
		Intent search = nextStarted();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Deep Floor", search.getStringExtra("keyword"));
	}

	/**
	 * Opens a ranking from a bare activity the way the app does and follows the started intent. It
	 * then waits for the progress bar to hide, which marks the end of loading whether or not it
	 * succeeded.
	 */
	private RankingActivity ranking(String url) throws InterruptedException {
		RankingActivity.startActivity(start(Activity.class, new Intent()), "Top", url);
		RankingActivity ranking = follow(RankingActivity.class);
		waitFor(() -> ranking.findViewById(R.id.LoadingProg).getVisibility() == View.GONE);
		assertEquals("Top", ((TextView) ranking.findViewById(R.id.ViewTitle)).getText().toString());
		return ranking;
	}

	@Test
	public void aRankingTurnedWhileLoadingListsItsSongsAndATapSearchesOne() throws Exception {
		// the fetch waits until the screen has turned
		List<Runnable> fetches = new ArrayList<Runnable>();
		// The queued fetches run by hand only after recreate(), so the results must reach the new
		// instance and not the destroyed one.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		RankingActivity.startActivity(start(Activity.class, new Intent()), "Top", "http://music.sogou.com/song/newtop.json");
		ActivityController<RankingActivity> turned = Robolectric.buildActivity(RankingActivity.class, nextStarted()).setup().recreate();
		fetches.forEach(Runnable::run);
		RankingActivity ranking = turned.get();
		waitFor(() -> ranking.findViewById(R.id.LoadingProg).getVisibility() == View.GONE);
		assertEquals("Morning Light|Anna Reed, Open Sky|Anna Reed, 月亮代表我的心|邓丽君, Rain Dance|DJ Pulse",
				rows(ranking.getListView(), R.id.Title, R.id.Artist));
		tap(ranking.getListView(), 2);
		assertEquals("月亮代表我的心", nextStarted().getStringExtra("keyword"));
		ranking.findViewById(R.id.BackBtn).performClick();
		assertTrue(ranking.isFinishing());
	}

	@Test
	public void aBadItemEndsTheRankingAndAFailedLoadListsNothing() throws Exception {
		assertEquals("Rain Dance|DJ Pulse", rows(ranking("http://music.sogou.com/song/newdj_1.json").getListView(),
				R.id.Title, R.id.Artist));
		// This address yields no songs, and the screen must stay open with an empty list instead
		// of finishing.
		RankingActivity missing = ranking("http://music.sogou.com/song/nochart.jsn");
		assertEquals(0, missing.getListView().getCount());
		assertFalse(missing.isFinishing());
	}
}
