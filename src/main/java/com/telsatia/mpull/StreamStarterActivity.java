/*
 * Plays one song with MediaPlayer and shows its title, artist, album, times and album art. play
 * always tears down the previous player and art task through stop before it builds a new player.
 * It starts AlbumArtTask only after playback has begun. The intent's id list and position let step
 * walk to neighbouring media store rows, and stop also runs on destroy so no player outlives the
 * screen.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsatia.mpull.task.AlbumArtTask;
import com.telsatia.mpull.utils.Util;

/**
 * Plays a local file, or streams a URL when the path is empty. Previous and next walk the media
 * ids it was given.
 */
public class StreamStarterActivity extends Activity implements AlbumArtTask.Listener {

	private static final String P_PATH = "path";
	private static final String P_SONG = "song";
	private static final String P_ARTIST = "artist";
	private static final String P_ALBUM = "album";
	private static final String P_URL = "url";
	private static final String P_IDS = "ids";
	private static final String P_POSITION = "position";

	private MediaPlayer mPlayer = null;
	private AlbumArtTask mArtTask = null;
	/**
	 * Media store ids that previous and next walk through; when this is null or empty, step does
	 * nothing.
	 */
	private long[] mIds;
	/**
	 * Index into mIds of the song playing; it changes only when step finds the row.
	 */
	private int mPosition;

	public static void startActivity(Context ctx, String path, String song, String artist, String album,
			String url, long[] ids, int position) {
		Intent intent = new Intent(ctx, StreamStarterActivity.class);
		intent.putExtra(P_PATH, path);
		intent.putExtra(P_SONG, song);
		intent.putExtra(P_ARTIST, artist);
		intent.putExtra(P_ALBUM, album);
		intent.putExtra(P_URL, url);
		intent.putExtra(P_IDS, ids);
		intent.putExtra(P_POSITION, position);
		ctx.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		AdsView.createAdWhirl(this);

		Intent intent = getIntent();
		mIds = intent.getLongArrayExtra(P_IDS);
		mPosition = intent.getIntExtra(P_POSITION, 0);

		findViewById(R.id.PlayBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mPlayer is null after a failed start, so the play and pause buttons then do
				// nothing.
				if (mPlayer != null) {
					mPlayer.start();
				}
			}
		});
		findViewById(R.id.PauseBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPlayer != null && mPlayer.isPlaying()) {
					mPlayer.pause();
					// Refreshes the current-time label at the point where playback paused.
					setTime(R.id.CurrentTime, mPlayer.getCurrentPosition());
				}
			}
		});
		findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(-1);
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(1);
			}
		});

		String path = intent.getStringExtra(P_PATH);
		// An empty or missing path means streaming, and the URL extra becomes the data source.
		play(path == null || path.length() == 0 ? intent.getStringExtra(P_URL) : path,
				intent.getStringExtra(P_SONG), intent.getStringExtra(P_ARTIST), intent.getStringExtra(P_ALBUM));
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	/** Moves through the id list and plays that media store row. */
	private void step(int delta) {
		// Example: with ids {7, 9, 12} at position 1, step(1) gives 2 and plays row 12. step(-1)
		// at position 0 gives -1 and returns.
		int position = mPosition + delta;
		if (mIds == null || position < 0 || position >= mIds.length) {
			return;
		}
		Cursor c = getContentResolver().query(
				Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mIds[position]), null, null, null, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				// Updated only once the row exists, so a missing id leaves the position where it
				// was.
				mPosition = position;
				play(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
						c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
			}
		} finally {
			c.close();
		}
	}

	private void play(String source, String song, String artist, String album) {
		// The old player is released and the old art task cancelled first, so this screen never
		// holds two players.
		stop();
		// The converted artist and album are both shown on screen and passed to AlbumArtTask.
		artist = Util.convertGBK(artist);
		album = Util.convertGBK(album);
		((TextView) findViewById(R.id.SongTitle)).setText(Util.convertGBK(song));
		((TextView) findViewById(R.id.Artist)).setText(artist);
		((TextView) findViewById(R.id.Album)).setText(album);
		((ImageView) findViewById(R.id.AlbumArt)).setImageDrawable(null);
		((TextView) findViewById(R.id.CurrentTime)).setText("");
		((TextView) findViewById(R.id.TotalTime)).setText("");

		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(source);
			mPlayer.prepare();
			mPlayer.start();
			setTime(R.id.CurrentTime, 0);
			setTime(R.id.TotalTime, mPlayer.getDuration());
		} catch (Exception e) {
			// A failure in setting the source, preparing or starting releases the player and
			// returns before the art task starts.
			mPlayer.release();
			mPlayer = null;
			Toast.makeText(this, R.string.fail_to_start_stream, Toast.LENGTH_LONG).show();
			return;
		}

		mArtTask = new AlbumArtTask(this, this);
		mArtTask.execute(artist, album);
	}

	private void stop() {
		if (mArtTask != null) {
			mArtTask.cancel(true);
			mArtTask = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void setTime(int viewId, int ms) {
		// Milliseconds are cut to whole seconds, e.g. 125400 ms to 125; the format resource picks
		// which of the passed values it shows.
		int secs = ms / 1000;
		((TextView) findViewById(viewId)).setText(getString(R.string.durationformatshort, secs / 3600, secs / 60,
				(secs / 60) % 60, secs, secs % 60));
	}

	@Override
	public void AAT_OnBegin() {
	}

	@Override
	public void AAT_OnReady(Bitmap bmp) {
		((ImageView) findViewById(R.id.AlbumArt)).setImageBitmap(bmp);
	}

	@Override
	public void AAT_OnFinished(boolean bFailed) {
		// Cleared so stop does not cancel a task that has already ended.
		mArtTask = null;
	}
}
