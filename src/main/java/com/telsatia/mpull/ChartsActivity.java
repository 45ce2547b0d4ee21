/*
 * Shows a fixed menu of ten music charts and opens Chartlist100 for the tapped one.
 * populateLibraryListView fills mLibraryList with one title per chart. The click listener maps the
 * row position to a fixed chart page string, so the row order in both places must match. onResume
 * also clears a first-import flag in shared preferences, but only once the SD card is mounted.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.telsatia.mpull.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartsActivity extends Activity {
	/**
	 * Backing list for the SimpleAdapter. Each map holds only key_row_title, which is bound to
	 * row_title.
	 */
	final ArrayList<HashMap<String, Object>> mLibraryList = new ArrayList<HashMap<String, Object>>();	
	Context mContext;

	ListView mLibraryListView;
	SimpleAdapter mLibraryListAdapter;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mContext = this;
		
		setContentView(R.layout.chart);
		AdsView.createAdWhirl(this);
		
		setTitle(getString(R.string.title_chart));
	
		mLibraryListView = (ListView) findViewById(R.id.lv_library);
		
		mLibraryListAdapter = new SimpleAdapter(this, mLibraryList,
				R.layout.chart_row, new String[] { "key_row_title" },
				new int[] { R.id.row_title });

		mLibraryListView.setAdapter(mLibraryListAdapter);
		// The adapter is attached before populateLibraryListView fills the list, so the rows show
		// up through that method's notifyDataSetChanged.
		mLibraryListView.setOnItemClickListener(OnItemClickListener);
		populateLibraryListView();		
	}

	AdapterView.OnItemClickListener OnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			int count = mLibraryList.size();
			
			// Each index from 0 to 9 has its own branch. A row added without a matching branch
			// here would do nothing when tapped.
			if (position < count) {
				if(position == 0)	{
				  // Position 0 pairs with the first title added, chart_name_top100, and each later
				  // branch pairs with the next title in populateLibraryListView.
				  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/newtop.html?w=02013000");
				}
				if(position == 1)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/topsong_1.html?w=02013000&dr=1");
				}
				if(position == 2)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/newnew_1.html?w=02013000&dr=1");
					}
				if(position == 3)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/newdj_1.html?w=02013000&dr=1");
					}
				if(position == 4)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/chinesep_1.html?w=02013000&dr=1");
					}
				if(position == 5)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/enpop_1.html?w=02013000&dr=1");
					}
				if(position == 6)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/jkpop_1.html?w=02013000&dr=1");
					}
				if(position == 7)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/webbillboardp_1.html?w=02013000&dr=1");
					}
				if(position == 8)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/ukp_1.html?w=02013000&dr=1");
					}
				if(position == 9)	{
					  Chartlist100.startActivity(ChartsActivity.this, "http://music.sogou.com/song/oriconp_1.html?w=02013000&dr=1");
					}
					
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();


		// The flag defaults to true, so the check runs whenever the flag has not yet been stored
		// as false.
		SharedPreferences settings = getSharedPreferences("prefs_gml",
				MODE_PRIVATE);
		boolean is_first_import = settings.getBoolean(
				"is_first_import", true);
		if (is_first_import) {
			boolean isSDCardMounted = Util.isSdCardMounted(this);
			// Without a mounted card the flag stays true, and the check repeats on every resume.
			if (isSDCardMounted) {
				// Specify that we have checked for first import to prevent
				// further checks the next time the Music app is run.
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("is_first_import", false);
				// commit writes synchronously and returns a success flag, which is ignored here.
				editor.commit();
			}
		}
	}
	
	void populateLibraryListView() {	
		// The order of rows here sets the position each click branch uses: top100, song100,
		// newest, dj, zg, om, rh, bb, uk, jp, at indexes 0 to 9.
		HashMap<String, Object> row_map = new HashMap<String, Object>();
		row_map.put("key_row_title", getString(R.string.chart_name_top100));
		mLibraryList.add(row_map);

		HashMap<String, Object> row_map1 = new HashMap<String, Object>();
		row_map1.put("key_row_title", getString(R.string.chart_name_song100));
		mLibraryList.add(row_map1);
		
		HashMap<String, Object> row_map2 = new HashMap<String, Object>();
		row_map2.put("key_row_title", getString(R.string.chart_name_newest));
		mLibraryList.add(row_map2);
		
		HashMap<String, Object> row_map3 = new HashMap<String, Object>();
		row_map3.put("key_row_title", getString(R.string.chart_name_dj));
		mLibraryList.add(row_map3);
		
		HashMap<String, Object> row_map4 = new HashMap<String, Object>();
		row_map4.put("key_row_title", getString(R.string.chart_name_zg));
		mLibraryList.add(row_map4);
		
		HashMap<String, Object> row_map5 = new HashMap<String, Object>();
		row_map5.put("key_row_title", getString(R.string.chart_name_om));
		mLibraryList.add(row_map5);
		
		HashMap<String, Object> row_map6 = new HashMap<String, Object>();
		row_map6.put("key_row_title", getString(R.string.chart_name_rh));
		mLibraryList.add(row_map6);
		
		HashMap<String, Object> row_map7 = new HashMap<String, Object>();
		row_map7.put("key_row_title", getString(R.string.chart_name_bb));
		mLibraryList.add(row_map7);
		
		HashMap<String, Object> row_map8 = new HashMap<String, Object>();
		row_map8.put("key_row_title", getString(R.string.chart_name_uk));
		mLibraryList.add(row_map8);
		
		HashMap<String, Object> row_map9 = new HashMap<String, Object>();
		row_map9.put("key_row_title", getString(R.string.chart_name_jp));
		mLibraryList.add(row_map9);
		
		// Needed because the adapter was attached before these rows existed.
		mLibraryListAdapter.notifyDataSetChanged();
	}


}
