/*
 * Shows a ranking list of song and artist rows that RankingTask fetches from a URL passed in the
 * launch Intent. The task reports through three callbacks: RT_OnBegin shows header progress,
 * RT_OnReady appends one row to MyAdapter, and RT_OnFinished hides progress and clears mTask. A
 * non-null mTask marks a fetch in progress, and it decides whether the adapter is kept across a
 * configuration change. Tapping a row starts a search for that song name.
 */
package com.telsatia.mpull;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsatia.mpull.task.RankingTask;
import com.telsatia.mpull.utils.HeaderViewHelper;

import java.util.LinkedList;
import java.util.List;

public class RankingActivity extends ListActivity implements RankingTask.Listener {

	private static final String P_RANKNAME = "rname";
	private static final String P_RANKURL = "rurl";
	
	private HeaderViewHelper mHeaderView = null;
	private MyAdapter mAdapter = null;
	private RankingTask  mTask = null;

	/**
	 * Both extras are read back in onCreate: the name becomes the header title and the URL is the
	 * task argument.
	 */
	public static void startActivity(Context ctx, String rankName, String rankURL) {
		
		Intent intent = new Intent(ctx, RankingActivity.class);
		intent.putExtra(P_RANKNAME, rankName);
		intent.putExtra(P_RANKURL, rankURL);
		ctx.startActivity(intent);
		
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	

        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.ranking);
        						
		AdsView.createQWAd(this);
        
        // The extras are expected from startActivity above.
        Bundle bundle = getIntent().getExtras();
        
        mHeaderView = new HeaderViewHelper(this);
        mHeaderView.setTitle( bundle.getString(P_RANKNAME) );
    	mHeaderView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();				
				
			}
		});
    	        
    	// After a configuration change, the previous adapter comes back only when its task had
    	// fetched all rows. In that case no new task is started.
    	mAdapter = (MyAdapter) getLastNonConfigurationInstance();
        
        if(mAdapter == null) {
    		mAdapter = new MyAdapter(this);
    		setListAdapter(mAdapter);

    		mTask = new RankingTask (this);
    		// mTask stays non-null until RT_OnFinished or onDestroy clears it.
    		mTask.execute( bundle.getString(P_RANKURL) );
    	}
        else {
        	// The retained adapter still points at the destroyed activity, and getView inflates
        	// rows from mActivity, so it is moved to this one.
        	mAdapter.mActivity = this;
        	setListAdapter( mAdapter );
        }
        
    }
   
    /**
     * 在设备的方向变化过程，该Activity将会被销毁并重新创建，通过本方法，返回要保留的对象.
     */
    @Override
    public Object onRetainNonConfigurationInstance() { 
    	// A task still running is cancelled at destroy, so its partial rows are not kept
    	return mTask == null ? mAdapter : null;
    }
   

	
    @Override     
    public void onDestroy() { 
    	
    	// Cancels a running fetch. Clearing mAdapter below makes later RT_OnReady calls skip
    	// adding rows.
    	if(mTask != null) {
    		mTask.cancel(true);
    		mTask = null;
    	}
    	getListView().setAdapter(null);
    	mAdapter = null;
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// getItem returns null for a position with no song, and that null is passed on unchanged.
    	if(mAdapter != null)
    	    	SearchActivity.startSearch(this, mAdapter.getItem(position));
    }	
	
	
	
	@Override
	public void RT_OnBegin() {
		
		mHeaderView.showProgress();
	}
	@Override
	public void RT_OnFinished(boolean bError) {
		
		// Runs with or without an error. Either way the fetch counts as done, so the adapter can
		// be retained.
		mTask = null;
		mHeaderView.hideProgress();
	}
	@Override
	public void RT_OnReady(String trackName, String artist) {

		if (mAdapter != null)
			mAdapter.add(trackName, artist);
	}
	
	

private static   class MyAdapter  extends BaseAdapter {
		
		/**
		 * Caches the two TextViews in the row view's tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView mTVSong;
			TextView mTVArtist;	
		}
/***************************************** data member **********************************************/		
		
		private List<String> mArtists =  new LinkedList<String>();
		/**
		 * mSongs and mArtists are parallel lists. add appends to both, so index i holds one row's
		 * song and artist, and getCount uses mSongs.
		 */
		private List<String> mSongs =  new LinkedList<String>();
		private RankingActivity mActivity = null;

				
/***************************************** implementation *************************************/		
		public MyAdapter(RankingActivity activity) {
			
			mActivity = activity;
		}

		@Override
		public int getCount() { 
			
			return mSongs.size(); 
		}

		@Override
		public String getItem(int position) { 
			
			String song = null;
			try {
				// An out-of-range index throws, which is caught and turned into null.
				song = mSongs.get(position);
			}
			catch(Exception ex) {
			}
			
			return song; 
		}

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;			
			if(convertView == null) {
				
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.ranking_item, parent, false);
								
				vh = new ViewHolder();
				vh.mTVArtist =(TextView)convertView.findViewById(R.id.Artist);
				vh.mTVSong = (TextView)convertView.findViewById(R.id.Title);
				
				convertView.setTag(vh);
			}
			
			// Read from the tag for both new and recycled views.
			vh = (ViewHolder)convertView.getTag();
			
			final String song =getItem(position);
			final String artist =mArtists.get(position);
			
			if(song != null){
				vh.mTVSong.setText(song);
				vh.mTVArtist.setText(artist);
			}
			
			return convertView;
		}
		
		public void  add(String song, String artist){
		
			mSongs.add(song);
			mArtists.add(artist);
			
			// Each call refreshes the list, so rows appear one by one as the task reports them.
			notifyDataSetChanged();
		}
			

	}
	
}
