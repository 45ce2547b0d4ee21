/*
 * Runs song searches through SearchSongTask and fills a list from its callbacks: SST_OnBegin
 * clears the list and the pager, SST_OnDataReady adds each row, SST_OnPagerReady enables Prev and
 * Next by whether each link exists, and SST_OnFinished reports an error or an empty result. Paging
 * starts a new task with the current pager's link and the page number one lower or higher. A
 * tapped row opens a menu that streams the song in StreamStarterActivity, queues it in the
 * download provider, or loads its lyric or album with their own tasks. Picking an album song
 * starts a fresh search for its name.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsatia.mpull.data.DownloadQueue;
import com.telsatia.mpull.task.AlbumTask;
import com.telsatia.mpull.task.LyricTask;
import com.telsatia.mpull.task.SearchPage;
import com.telsatia.mpull.task.SearchResult;
import com.telsatia.mpull.task.SearchSongTask;

import java.util.ArrayList;

/**
 * Searches songs on the web a page at a time. A tapped result offers preview, download, lyric and
 * album.
 */
public class SearchActivity extends Activity implements SearchSongTask.Listener {

	/**
	 * Extra that carries a keyword for startSearch; when it is present, onCreate runs a search at
	 * once.
	 */
	private static final String P_KEYWORD = "keyword";

	private EditText mKeyword;
	private ArrayAdapter<SearchResult> mAdapter;
	private SearchPage mPager = new SearchPage();
	private View mPrevBtn;
	private View mNextBtn;
	private TextView mPageNo;
	/**
	 * Page shown in the page label; search sets it before its task runs, and every
	 * SST_OnPagerReady call shows it.
	 */
	private int mPage = 1;
	/**
	 * The running search task, or null once SST_OnFinished has run; at most one is kept.
	 */
	private SearchSongTask mTask = null;

	public static void startActivity(Context ctx) {
		ctx.startActivity(new Intent(ctx, SearchActivity.class));
	}

	public static void startSearch(Context ctx, String keyword) {
		Intent intent = new Intent(ctx, SearchActivity.class);
		intent.putExtra(P_KEYWORD, keyword);
		ctx.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		AdsView.createAdWhirl(this);

		mKeyword = (EditText) findViewById(R.id.Keyword);
		mPrevBtn = findViewById(R.id.PrevBtn);
		mNextBtn = findViewById(R.id.NextBtn);
		mPageNo = (TextView) findViewById(R.id.PageNo);

		mAdapter = new ArrayAdapter<SearchResult>(this, R.layout.search_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row the list passes back is reused; otherwise one is inflated against parent
				// without being attached to it.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.search_item, parent, false);
				SearchResult sr = getItem(position);
				((TextView) row.findViewById(R.id.Song)).setText(sr.mSong);
				((TextView) row.findViewById(R.id.Artist)).setText(sr.mArtist);
				((TextView) row.findViewById(R.id.Album)).setText(sr.mAlbum);
				((TextView) row.findViewById(R.id.Size)).setText(sr.mSize);
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.SearchContent);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showActions(mAdapter.getItem(position));
			}
		});

		findViewById(R.id.SearchBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are dropped, so a keyword of only spaces counts as empty and
				// shows a hint instead of searching.
				String keyword = mKeyword.getText().toString().trim();
				if (keyword.length() == 0) {
					Toast.makeText(SearchActivity.this, R.string.dialog_search_msg, Toast.LENGTH_SHORT).show();
				} else {
					search(SearchSongTask.CMD_KEYWORD, keyword, 1);
				}
			}
		});
		mPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The paging buttons are enabled only while the matching link is non-null; e.g. on
				// page 3, Prev asks for page 2.
				search(SearchSongTask.CMD_URL, mPager.mPrevLink, mPage - 1);
			}
		});
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(SearchSongTask.CMD_URL, mPager.mNextLink, mPage + 1);
			}
		});
		// Sets up the pager state before any search: the label shows page 1 and the buttons follow
		// the empty pager's links.
		SST_OnPagerReady(mPager);

		String keyword = getIntent().getStringExtra(P_KEYWORD);
		if (keyword != null) {
			mKeyword.setText(keyword);
			// Running the click handler reuses its trim and empty check for a keyword that came
			// from startSearch.
			findViewById(R.id.SearchBtn).performClick();
		}
	}

	@Override
	public void onDestroy() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Any running task is cancelled before the next one starts, so only the newest search is held
	 * in mTask.
	 */
	private void search(String cmd, String arg, int page) {
		if (mTask != null) {
			mTask.cancel(true);
		}
		mPage = page;
		mTask = new SearchSongTask(this);
		mTask.execute(cmd, arg);
	}

	@Override
	public void SST_OnBegin() {
		mAdapter.clear();
		// A fresh pager resets the buttons, so they follow an empty pager until the task reports
		// the new one.
		SST_OnPagerReady(new SearchPage());
	}

	@Override
	public void SST_OnDataReady(SearchResult result) {
		mAdapter.add(result);
	}

	@Override
	public void SST_OnPagerReady(SearchPage pager) {
		mPager = pager;
		mPrevBtn.setEnabled(pager.mPrevLink != null);
		mNextBtn.setEnabled(pager.mNextLink != null);
		mPageNo.setText(String.valueOf(mPage));
	}

	@Override
	public void SST_OnFinished(boolean error) {
		// Cleared first so that a later search does not cancel a task that has already ended.
		mTask = null;
		if (error) {
			Toast.makeText(this, R.string.toast_network_error_wifi_on, Toast.LENGTH_LONG).show();
		} else if (mAdapter.getCount() == 0) {
			Toast.makeText(this, R.string.dialog_no_result_msg_wifi_on, Toast.LENGTH_LONG).show();
		}
	}

	/** R.array.SEARCH_MENU: 0 preview, 1 download, 2 lyric, 3 album. */
	void showActions(final SearchResult sr) {
		new AlertDialog.Builder(this)
			.setTitle(sr.mSong)
			.setItems(R.array.SEARCH_MENU, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Preview passes an empty path, so the player streams mSongURL. It also passes
					// an empty id list, so the player's previous and next buttons do nothing.
					if (which == 0) {
						StreamStarterActivity.startActivity(SearchActivity.this, "", sr.mSong, sr.mArtist,
								sr.mAlbum, sr.mSongURL, new long[0], 0);
					} else if (which == 1) {
						download(sr);
					} else if (which == 2) {
						showLyric(sr);
					} else {
						showAlbum(sr);
					}
				}
			})
			.show();
	}

	void download(SearchResult sr) {
		ContentValues values = new ContentValues();
		values.put("uri", sr.mSongURL);
		values.put("title", sr.mSong);
		values.put("artist", sr.mArtist);
		values.put("album", sr.mAlbum);
		values.put("lyric", sr.mLyricURL);
		// The row takes the queue's default status 0, which the queue screen shows as waiting. The
		// wakeup broadcast follows the insert, so the row already exists when the broadcast is
		// handled.
		getContentResolver().insert(DownloadQueue.CONTENT_URI, values);
		sendBroadcast(new Intent("muzilla.intent.action.DOWNLOAD_WAKEUP"));
		Toast.makeText(this, R.string.INFO_DOWNLOAD_STARTED, Toast.LENGTH_SHORT).show();
	}

	void showLyric(final SearchResult sr) {
		// A result without a lyric link gets the message at once, without starting a task.
		if (sr.mLyricURL == null) {
			Toast.makeText(this, R.string.no_lyric, Toast.LENGTH_SHORT).show();
			return;
		}
		new LyricTask(new LyricTask.Listener() {
			public void LT_OnBegin() {
			}

			public void LT_OnReady(String lyric) {
				new AlertDialog.Builder(SearchActivity.this).setTitle(sr.mSong).setMessage(lyric)
					.setPositiveButton(R.string.dialog_btn_ok, null).show();
			}

			public void LT_OnEnd(boolean bFailed) {
				if (bFailed) {
					Toast.makeText(SearchActivity.this, R.string.no_lyric, Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(sr.mLyricURL);
	}

	void showAlbum(final SearchResult sr) {
		final ArrayList<String> songs = new ArrayList<String>();
		// One-slot array so the listener can store the cover it gets; it stays null if no art
		// arrives.
		final Bitmap[] cover = new Bitmap[1];
		new AlbumTask(new AlbumTask.Listener() {
			public void AT_OnBegin() {
			}

			public void AT_OnAlbumArtReady(Bitmap bmp) {
				cover[0] = bmp;
			}

			public void AT_OnAlbumSongReady(String songName) {
				songs.add(songName);
			}

			public void AT_OnEnd(boolean bFailed) {
				// Only an empty song list counts as no result; a failed task that still delivered
				// songs shows them.
				if (songs.isEmpty()) {
					Toast.makeText(SearchActivity.this, R.string.dialog_no_result_msg_wifi_on, Toast.LENGTH_LONG).show();
					return;
				}
				final String[] items = songs.toArray(new String[songs.size()]);
				new AlertDialog.Builder(SearchActivity.this)
					.setTitle(sr.mAlbum)
					.setIcon(new BitmapDrawable(getResources(), cover[0]))
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Picking a song opens a new search screen with that song's name as
							// the keyword.
							startSearch(SearchActivity.this, items[which]);
						}
					})
					.show();
			}
		}).execute(sr.mAlbumURL);
	}
}
