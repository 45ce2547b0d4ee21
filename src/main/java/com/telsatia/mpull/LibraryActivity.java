/*
 * Shows a fixed list of seven library entries and turns a tapped row into a launch of another
 * screen with a category code. Row 0 opens SongsActivity with code 40, rows 1 to 5 open
 * CategoryActivity with codes 41 to 45, and row 6 opens MyDownloadsActivity with 46. onCreate
 * binds the list field to a SimpleAdapter and sets the click listener, then fills the rows.
 * onResume clears a first-import flag in preferences once the SD card is mounted.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.telsatia.mpull.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryActivity extends Activity {
	
	/**
	 * Set to this in onCreate and used by the click listener to start activities.
	 */
	Context mContext;	
	SimpleAdapter mLibraryListAdapter;
	ListView mLibraryListView;
	
	AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			
			// Positions at or past the row count are ignored.
			final int count = mLibraryList.size();
			
			if(position < count) {
				
				if(position == 0) {
					// These position checks must follow the order in which populateLibraryListView
					// adds rows. For example, Genres is the fourth row added, so position 3 sends
					// code 43. Reordering rows without these checks opens the wrong screen.
					Intent new_intent = new Intent(mContext, SongsActivity.class);
					new_intent.putExtra("bundle_category_code", 40);
					// The All Songs entry is the only one that also passes an empty row title.
					new_intent.putExtra("bundle_row_title", "");
					mContext.startActivity(new_intent);
				}
				if(position == 1) {
					Intent new_intent = new Intent(mContext, CategoryActivity.class);
					new_intent.putExtra("bundle_category_code", 41);
					mContext.startActivity(new_intent);
				}
				if(position == 2) {
					Intent new_intent = new Intent(mContext, CategoryActivity.class);
					new_intent.putExtra("bundle_category_code", 42);
					mContext.startActivity(new_intent);
				}
				if(position == 3) {
					Intent new_intent = new Intent(mContext, CategoryActivity.class);
					new_intent.putExtra("bundle_category_code", 43);
					mContext.startActivity(new_intent);
				}
				if(position == 4) {
					Intent new_intent = new Intent(mContext, CategoryActivity.class);
					new_intent.putExtra("bundle_category_code", 44);
					mContext.startActivity(new_intent);
				}
				if(position == 5) {
					Intent new_intent = new Intent(mContext, CategoryActivity.class);
					new_intent.putExtra("bundle_category_code", 45);
					mContext.startActivity(new_intent);
				}
				if(position == 6) {
					Intent new_intent = new Intent(mContext, MyDownloadsActivity.class);
					new_intent.putExtra("bundle_category_code", 46);
					mContext.startActivity(new_intent);
				}
			}
		}	
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mContext = this;
		
		setContentView(R.layout.library);
		
		AdsView.createAdWhirl(this); 
		
		setTitle(getString(R.string.title_library));
		mLibraryListView = (ListView) findViewById( R.id.lv_library );
		
		// mLibraryList is built by its field initializer, which runs before onCreate, so it is not
		// null here even though it is declared lower down.
		mLibraryListAdapter = new SimpleAdapter(
				this,
				mLibraryList,
				R.layout.library_row,
				new String[]{ "key_row_title" },
				new int[]{ R.id.row_title }
			);
		
		mLibraryListView.setAdapter(mLibraryListAdapter);
		mLibraryListView.setOnItemClickListener(OnItemClickListener);		
		
		// Rows are added after the adapter is attached, so notifyDataSetChanged updates the
		// visible list.
		populateLibraryListView();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
        SharedPreferences _settings =
        	getSharedPreferences("prefs_gml", MODE_PRIVATE);
        // A missing key reads as true. The flag is cleared only when the SD card is mounted, so
        // the check repeats on every resume until then.
        boolean first_import = _settings.getBoolean("is_first_import", true);
        if (first_import && Util.isSdCardMounted(this)) {
        	first_import = false;
        	SharedPreferences.Editor _editor = _settings.edit();
        	_editor.putBoolean("is_first_import", first_import);
        	_editor.commit();
        }

	}
	
	final ArrayList<HashMap<String, Object>> mLibraryList
		= new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Rows are appended without clearing the list first. Only onCreate calls this, so each
	 * activity instance gets seven rows, and a second call would duplicate them.
	 */
	void populateLibraryListView() {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("key_row_title", "All Songs");
		mLibraryList.add(map);
		
		map = new HashMap<String, Object>();
		map.put("key_row_title", "Artists");
		mLibraryList.add(map);
		
		map = new HashMap<String, Object>();
		map.put("key_row_title", "Albums");
		mLibraryList.add(map);
		
		map = new HashMap<String, Object>();
		map.put("key_row_title", "Genres");
		mLibraryList.add(map);
		
		map = new HashMap<String, Object>();
		map.put("key_row_title", "Folders");
		mLibraryList.add(map);
		
		map = new HashMap<String, Object>();
		map.put("key_row_title", "Playlists");
		mLibraryList.add(map);
		
		map = new HashMap<String, Object>();
		map.put("key_row_title", "MyDownloads");
		mLibraryList.add(map);
		
		mLibraryListAdapter.notifyDataSetChanged();
	}
	
}
