/*
 * Shows one library category (artists, albums, genres, folders or playlists), chosen by the
 * integer extra bundle_category_code, and opens SongsActivity for the tapped row. Artist, album
 * and folder rows come from in-memory lists of maps that CategoryTask keeps in static fields.
 * Genre and playlist rows come from MediaStore cursors. onCreate either starts CategoryTask behind
 * a progress dialog and waits for CT_OnEnd, or reuses the lists at once when CategoryTask.bReady
 * is set; both paths copy the lists before calling initList. initList picks the adapter and title,
 * and onItemClick reads the same category code to pass the row's id and title on.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telsatia.mpull.task.CategoryTask;
import com.telsatia.mpull.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryActivity extends Activity implements
		AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder,
		CategoryTask.Listener {

	ListView mCategoryListView;
	/**
	 * Cursor adapter for genres (43) and playlists (45). Only one of the two is built per
	 * activity, and it is the fallback adapter in initList and the cursor source in onItemClick.
	 */
	SimpleCursorAdapter mCategoryListAdapter;
	SimpleAdapter mCategoryListAlbumAdapter;
	SimpleAdapter mCategoryListArtistAdapter;
	SimpleAdapter mCategoryListFolderAdapter;

	/**
	 * Set in initList from the extras, and branched on by onItemClick and setViewValue. Codes 41,
	 * 42 and 44 are list-backed; 43 and 45 are cursor-backed.
	 */
	int mCategoryCode;
	String mPressedPlaylistName;
	private StringBuilder titleSuffix;

	private CategoryTask mCategoryTask = null;
	private final int DIALOG_PROGRESS = 0;

	/**
	 * These hold references to CategoryTask's static lists, not copies. The list adapters read
	 * these exact lists, and onItemClick indexes them by row position.
	 */
	ArrayList<HashMap<String, Object>> mArtistsList;
	ArrayList<HashMap<String, Object>> mAlbumsList;

	ArrayList<HashMap<String, Object>> mFoldersList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		AdsView.createAdWhirl(this);
		setTitle(getString(R.string.title_library));

		mCategoryListView = (ListView) findViewById(R.id.lv_category);
		mCategoryListView.setOnItemClickListener(this);		

		// bReady is static, so once the lists are loaded, later instances of this activity skip
		// the dialog and the task.
		if(!CategoryTask.bReady)
		{
			showDialog(DIALOG_PROGRESS);
			mCategoryTask = new CategoryTask(this);
			// The list is built only when CT_OnEnd is called back, so mCategoryListView stays
			// without an adapter until then.
			mCategoryTask.execute(this);	
		}
		else
		{
			// The lists must be assigned before initList, because the adapters are built over
			// these fields.
			mArtistsList = CategoryTask.mArtistsList;
			mAlbumsList = CategoryTask.mAlbumsList;
			mFoldersList	= CategoryTask.mFoldersList;

			initList();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		Log.e("CategoryActivity", "onSaveInstanceState");
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the adapter and title for the current category and attaches the adapter. When the
	 * activity was started without extras, nothing is built and the list stays empty.
	 */
	protected void initList()
	{
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// A missing key yields 40, which matches none of the branches below.
			mCategoryCode = extras.getInt("bundle_category_code", 40);
			Log.e("CategoryActivity", "category is: " + mCategoryCode);

			Cursor cursor = null;

			if (mCategoryCode == 41) {
				String[] cols = new String[] { "artist", "count" };
				titleSuffix = new StringBuilder(" -> Artists");

				// The map keys "artist" and "count" fill row_title and children_number, in that
				// order.
				mCategoryListArtistAdapter = new SimpleAdapter(this,
						mArtistsList, R.layout.category_row, cols, new int[] {
								R.id.row_title, R.id.children_number });

				// Both columns, the count included, go through Util.convertGBK. Returning true
				// stops SimpleAdapter from binding the value itself.
				mCategoryListArtistAdapter
						.setViewBinder(new SimpleAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Object data,
									String textRepresentation) {
								TextView autoTextView = (TextView) view;
								autoTextView.setText(Util
										.convertGBK(textRepresentation));
								return true;
							}
						});
			}

			if (mCategoryCode == 42) {
				String[] cols = new String[] { "album", "count" };
				titleSuffix = new StringBuilder(" -> Albums");

				mCategoryListAlbumAdapter = new SimpleAdapter(this,
						mAlbumsList, R.layout.category_row, cols, new int[] {
								R.id.row_title, R.id.children_number });

				mCategoryListAlbumAdapter
						.setViewBinder(new SimpleAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Object data,
									String textRepresentation) {
								TextView autoTextView = (TextView) view;
								autoTextView.setText(Util
										.convertGBK(textRepresentation));
								return true;
							}
						});
			}

			if (mCategoryCode == 43) {
				// Genres with an empty name are filtered out, and rows come back sorted by name.
				StringBuilder where = new StringBuilder();
				where.append(Audio.Genres.NAME + " != ''");
				String whereclause = where.toString();

				String[] cols = new String[] { Audio.Genres._ID,
						Audio.Genres.NAME };
				// The order of the managedQuery projection matters, because onItemClick reads
				// column 0 as the id and column 1 as the title. _ID must therefore stay first in
				// cols.
				cursor = managedQuery(Audio.Genres.EXTERNAL_CONTENT_URI, cols,
						whereclause, null, Audio.Genres.NAME);

				// The _id column feeds the member count shown in the row
				String[] cols1 = new String[] { Audio.Genres.NAME, Audio.Genres._ID };
				titleSuffix = new StringBuilder(" -> Genres");

				// cols1 maps NAME to row_title and _ID to children_number. setViewValue then
				// replaces the _ID cell with a member count.
				mCategoryListAdapter = new SimpleCursorAdapter(this,
						R.layout.category_row, cursor, cols1, new int[] {
								R.id.row_title, R.id.children_number });
				mCategoryListAdapter.setViewBinder(this);
			}

			if (mCategoryCode == 44) {
				String[] cols = new String[] { "directory", "count" };
				titleSuffix = new StringBuilder(" -> Folders");

				mCategoryListFolderAdapter = new SimpleAdapter(this,
						mFoldersList, R.layout.category_row, cols, new int[] {
								R.id.row_title, R.id.children_number });

				mCategoryListFolderAdapter
						.setViewBinder(new SimpleAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Object data,
									String textRepresentation) {
								TextView autoTextView = (TextView) view;
								autoTextView.setText(Util
										.convertGBK(textRepresentation));
								return true;
							}
						});
			}

			if (mCategoryCode == 45) {
				StringBuilder where = new StringBuilder();
				where.append(Audio.Playlists.NAME + " != ''");
				String whereclause = where.toString();

				String[] cols = new String[] { Audio.Playlists._ID,
						Audio.Playlists.NAME };
				// This has the same shape as the genre query, and onItemClick relies on the
				// _ID-first projection here too.
				cursor = managedQuery(Audio.Playlists.EXTERNAL_CONTENT_URI,
						cols, whereclause, null, Audio.Playlists.NAME);

				// The _id column feeds the member count shown in the row
				String[] cols1 = new String[] { Audio.Playlists.NAME, Audio.Playlists._ID };
				titleSuffix = new StringBuilder(" -> Playlists");
				mCategoryListAdapter = new SimpleCursorAdapter(this,
						R.layout.category_row, cursor, cols1, new int[] {
								R.id.row_title, R.id.children_number });
				mCategoryListAdapter.setViewBinder(this);
			}

			// Prefixes the library title: for code 42 the title becomes the title_library string
			// followed by " -> Albums".
			titleSuffix
			.insert(0, getString(R.string.title_library));

			setTitle(titleSuffix.toString()); 
			// The cursor is non-null only for codes 43 and 45. Managing it ties its lifecycle to
			// the activity.
			if (cursor != null) {
				startManagingCursor(cursor);
			}
			if (mCategoryCode == 41) {
				mCategoryListView.setAdapter(mCategoryListArtistAdapter);
			}else if (mCategoryCode == 42) {
				mCategoryListView.setAdapter(mCategoryListAlbumAdapter);
			}else if (mCategoryCode == 44) {
				mCategoryListView.setAdapter(mCategoryListFolderAdapter);
			} else {
				// Any code other than 41, 42 or 44 falls through to the cursor adapter.
				mCategoryListView.setAdapter(mCategoryListAdapter);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mCategoryIntent = new Intent(this, SongsActivity.class);

		// rowID stays 0 for list-backed categories; only cursor rows carry a MediaStore id.
		int rowID = 0;
		String rowTitle;

		if (mCategoryCode == 41) {
			rowTitle = mArtistsList.get(position).get("artist").toString();
		} else if (mCategoryCode == 42) {
			rowTitle = mAlbumsList.get(position).get("album").toString();
		} else if (mCategoryCode == 44) {
			rowTitle = mFoldersList.get(position).get("directory").toString();
		} else {
			// getItem returns the adapter's cursor moved to this row. Its column indices therefore
			// follow the query projection (_ID, NAME), not cols1.
			rowID = ((Cursor) mCategoryListAdapter.getItem(position)).getInt(0);
			rowTitle = ((Cursor) mCategoryListAdapter.getItem(position))
					.getString(1);
		}

		// These three extras carry everything this screen knows about the tapped row.
		mCategoryIntent.putExtra("bundle_category_code", mCategoryCode);
		mCategoryIntent.putExtra("bundle_row_id", rowID);
		mCategoryIntent.putExtra("bundle_row_title", rowTitle);

		startActivity(mCategoryIntent);
	}

	/**
	 * Cursor binder for genres and playlists. For the _ID column it runs one extra query per bound
	 * row and shows how many members last longer than 60000 ms, that is one minute. The name
	 * column is shown GBK-converted; both return true, so the default binding leaves them as set.
	 */
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		TextView autoTextView = (TextView) view;
		// Projection for the member queries. Only the row count is used, so the columns chosen do
		// not change the number shown.
		String[] mXArtistCols = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST_ID,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM };
		if (mCategoryCode == 43) {
			// setViewValue runs once per mapped column, so each bound genre row makes one member
			// query while it is being bound.
			int genre_idx = cursor.getColumnIndex(Audio.Genres._ID);
			if (genre_idx == columnIndex) {
				StringBuilder where = new StringBuilder();
				where.append(Audio.Media.DURATION
						+ ">" + 60000);
			
				// For example, a genre whose members last 45 s, 90 s and 240 s shows 2, because
				// only durations over 60000 ms pass the filter.
				Cursor genre_cursor_mems = getContentResolver().query(
						Audio.Genres.Members.getContentUri("external",
								cursor.getInt(genre_idx)),
								mXArtistCols, where.toString(), null, null);

				int count = 0;
				// A null cursor from the resolver shows 0.
				if (genre_cursor_mems != null) {
					count = genre_cursor_mems.getCount();
				}
				autoTextView.setText(String.valueOf(count));
				if (genre_cursor_mems != null) {
					genre_cursor_mems.close();
					genre_cursor_mems.deactivate();
				}
				return true;
			}

			int genre_name_idx = cursor.getColumnIndex(Audio.Genres.NAME);
			if (genre_name_idx == columnIndex) {
				autoTextView
						.setText(Util.convertGBK(cursor.getString(genre_name_idx)));
				return true;
			}
		}
		
		if (mCategoryCode == 45) {
			// Playlists use the same count rule, but query the playlist's members instead.
			int playlist_idx = cursor.getColumnIndex(Audio.Playlists._ID);
			if (playlist_idx == columnIndex) {
				StringBuilder where = new StringBuilder();
				where.append(Audio.Media.DURATION
						+ ">" + 60000);
				
				Cursor genre_cursor_mems = getContentResolver().query(
						Audio.Playlists.Members.getContentUri("external",
								cursor.getInt(playlist_idx)),
								mXArtistCols, where.toString(), null, null);

				int count = 0;
				if (genre_cursor_mems != null) {
					count = genre_cursor_mems.getCount();
				}
				autoTextView.setText(String.valueOf(count));
				if (genre_cursor_mems != null) {
					genre_cursor_mems.close();
					genre_cursor_mems.deactivate();
				}
				return true;
			}

			int genre_name_idx = cursor.getColumnIndex(Audio.Playlists.NAME);
			if (genre_name_idx == columnIndex) {
				autoTextView
						.setText(Util.convertGBK(cursor.getString(genre_name_idx)));
				return true;
			}
		}
		// Returning false for any other column lets SimpleCursorAdapter bind it with its default
		// behaviour.
		return false;
	}

	@Override
	public void CT_OnBegin() {
	}

	@Override
	public void CT_OnEnd(boolean bError) {
		// bError is not checked; the static lists are taken as they stand.
		dismissDialog(DIALOG_PROGRESS);

		mArtistsList = CategoryTask.mArtistsList;
		mAlbumsList = CategoryTask.mAlbumsList;
		mFoldersList	= CategoryTask.mFoldersList;

		initList();
	}

	@Override
	public void CT_OnCategoryReady() {
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			// Built on the first showDialog(DIALOG_PROGRESS). The last argument makes the progress
			// indeterminate.
			dialog = ProgressDialog.show(this, "Category", "Reading data...",
					true);
			break;
		}
		return dialog;
	}

}
