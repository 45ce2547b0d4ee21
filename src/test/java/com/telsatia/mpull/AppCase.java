package com.telsatia.mpull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.mpull.data.DownloadQueue;
import com.telsatia.mpull.data.Downloaded;
import com.telsatia.mpull.data.History;
import com.telsatia.mpull.host.Host;
import com.telsatia.mpull.task.CategoryTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

/** Runs each test in Robolectric with the host's stand-ins set up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected Application app;

	@Before
	public void hostUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.setUp();
		// The static flag outlives each test's application, so it is reset here.
		CategoryTask.bReady = false;
		// the app's databases outlive a test: they stay where the first test's SD card was
		for (Uri table : new Uri[] { DownloadQueue.CONTENT_URI, Downloaded.CONTENT_URI, History.CONTENT_URI }) {
			app.getContentResolver().delete(table, null, null);
		}
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> cls) {
		Intent intent = nextStarted();
		// The message shows the intent when a different activity was started.
		assertTrue(String.valueOf(intent), intent.getComponent().getClassName().equals(cls.getName()));
		return start(cls, intent);
	}

	protected Intent nextStarted() {
		// Each call takes the intent off the queue, so the next call sees the one after it.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Lets the main looper and the background tasks run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s, before the last check fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// One more idle, so main-thread work posted by the last background step runs before the
		// check.
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps an item of the latest dialog's list. */
	protected static void choose(int which) {
		ShadowAlertDialog d = shadowOf(dialog());
		d.clickOnItem(which);
		// Idles so the click's handler has run before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	/** The texts of a list's rows: fields joined by '|', rows by ", ". */
	protected static String rows(ListView list, int... ids) {
		// Lays out the rows; without this the list has no children for getChildAt.
		shadowOf(list).populateItems();
		StringJoiner rows = new StringJoiner(", ");
		for (int i = 0; i < list.getChildCount(); i++) {
			StringJoiner row = new StringJoiner("|");
			for (int id : ids) {
				row.add(((TextView) list.getChildAt(i).findViewById(id)).getText());
			}
			rows.add(row.toString());
		}
		return rows.toString();
	}

	protected static void tap(ListView list, int position) {
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}
}
