/*
 * Shows a ranked list of songs for one chart and starts a search for a song when its row is
 * tapped. Callers open it through the static startActivity, which stores the chart URL under the
 * extra key P_URL. onCreate reads that key and runs SgChartTask with it. The task reports each
 * entry through SST_OnDataReady, which hides the center_text placeholder and appends an MP3Info to
 * MP3Adapter, so rows appear one by one as they arrive.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.mpull.task.SearchPage;
import com.telsatia.mpull.task.SearchResult;
import com.telsatia.mpull.task.SgChartTask;

import java.util.ArrayList;

import org.json.JSONArray;

public class Chartlist100 extends Activity implements
		SgChartTask.Listener {
	
	JSONArray mFeedentries;	
	static final int FEED_TOPTRACK = 1;
		
	ListView mTypesList;
	MP3Adapter mTrackAdapter;

	ArrayAdapter<String> mAdapter;
	ArrayList<String> mStrings = new ArrayList<String>();
	
	int mFeedType = 0;
	
	SgChartTask mTask = null;
	private static final String P_URL = "u";
	 
	/**
	 * onCreate reads the extra set here, and the url string is passed on to the task unchanged.
	 */
	public static void startActivity(Context ctx, String url) {
		Intent intent = new Intent(ctx, Chartlist100.class);
		intent.putExtra(P_URL, url);
		ctx.startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popular);
		AdsView.createAdWhirl(this);
        
        mTypesList = (ListView) findViewById(R.id.popular);
        
        mTrackAdapter = new MP3Adapter(this);
        mTypesList.setAdapter(mTrackAdapter);
        
        
        mTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				try {
					MP3Info mp3 = mTrackAdapter.getItem(position);
					
					// The search uses the song name alone; the artist is not passed.
					SearchActivity.startSearch(Chartlist100.this, mp3.name);
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
        
        mTask = new SgChartTask(this);
        // The task arguments are a fixed "2" and the chart URL.
        mTask.execute("2", getIntent().getExtras().getString(P_URL));
	}
	
    @Override
    public void onDestroy() {
    	// A task that has not finished is cancelled with interruption when the screen is
    	// destroyed, so loading does not carry on after it.
    	if (mTask!=null && mTask.getStatus()!=AsyncTask.Status.FINISHED) {
    		mTask.cancel(true);
    	}
    	
        super.onDestroy();
    }

	@Override
	public void SST_OnBegin() {
	}

	@Override
	public void SST_OnDataReady(SearchResult sr) {
		// The placeholder is hidden on the first entry; later calls find it already GONE.
		if (findViewById(R.id.center_text).getVisibility()!=View.GONE ) {
			findViewById(R.id.center_text).setVisibility(View.GONE);
		}
		
		
		if (mTrackAdapter!=null) {
			Log.e("Music", "mAdapter.add : " + sr.mSong);
			
			// Each entry becomes one row, and only the song and artist are kept.
			MP3Info song = new MP3Info();
			song.name		= sr.mSong;
			song.artist	= sr.mArtist;
			
			mTrackAdapter.add(song);
		}     
	}

	@Override
	public void SST_OnPagerReady(SearchPage pager) {
	}

	@Override
	public void SST_OnFinished(boolean bError) {
	}
	
	 public class MP3Info {    
		 public String name 		= "";
		 public String artist	= "";
	 }
	
	
	/**
	 * Holds entries in arrival order, so a row's position in the list is the rank it shows.
	 */
	class MP3Adapter extends BaseAdapter {    
	    private LayoutInflater mInflater;
	    
	    private ArrayList<MP3Info> mMp3Title = new ArrayList<MP3Info>();    
	    
	    public MP3Adapter(Context c) {    
	        mInflater = LayoutInflater.from(c);	
	    }    
	    
	    public int getCount() {    
	        return mMp3Title.size();    
	    }    
	    
	    public MP3Info getItem(int position) {    
	        return mMp3Title.get(position);    
	    }    
	    
	    public long getItemId(int position) {    
	        return position;    
	    }    
	    
	    public View getView(int position, View convertView, ViewGroup parent) {    
	    	// Rows are recycled, so every field, including the hidden image, is set again on each
	    	// call.
	    	View row = convertView; 
	        if (row == null) {    
	        	row = getLayoutInflater().inflate(R.layout.toptracks_item, null);
	        }   
	        MP3Info mp3 = mMp3Title.get(position);    
	        
	        
	        row.findViewById(R.id.Image).setVisibility(View.GONE);
			TextView rank = (TextView)row.findViewById(R.id.Rank);            
			// Ranks are one-based: position 0 shows "1. ".
			rank.setText((position +1)+ ". ");
            
			TextView titleLabel = (TextView)row.findViewById(R.id.Title);
			titleLabel.setText(mp3.name);
			TextView artistLabel = (TextView) row.findViewById(R.id.Artist);		
			artistLabel.setText(mp3.artist);
            
	        return row;    
	    }    
	    
	    /**
	     * notifyDataSetChanged makes the ListView redraw with the new row at once.
	     */
	    public void add(MP3Info mp3) {    
	        mMp3Title.add(mp3);  
	        notifyDataSetChanged();
	    }
	    
	}

}
