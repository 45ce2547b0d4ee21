/*
 * Downloads a JSON array of ranking entries and publishes each entry's song and artist to the
 * Listener in array order. The finished callback reports failure when the download or the parsing
 * fails.
 */
package com.telsatia.mpull.task;

import android.os.AsyncTask;

import com.telsatia.mpull.utils.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingTask extends AsyncTask<String, String, Integer>{
	
	public interface Listener {
		public void RT_OnBegin ();
		public void RT_OnReady(String song, String artist);
		public void RT_OnFinished (boolean bFailed);
	}
	private Listener mListener = null;	
	
	public RankingTask(Listener l)
	{
		mListener = l;
	}
	
	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.RT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(String... results) {
		if (mListener != null) {
			mListener.RT_OnReady(results[0], results[1]);
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null) {
			// Only 0 counts as failure.
			mListener.RT_OnFinished(result == 0);
		}
	}
	
	@Override
	protected void onCancelled() {
		mListener = null;
	}

	@Override
	protected Integer doInBackground(String... urls) {
		String reqURL = urls[0];
		String httpResp;
		JSONArray ja;
		JSONObject jo;
		
		httpResp = NetUtils.loadString(reqURL);
		if (httpResp == null){
			return 0;
		}
		
		try {
			ja = new JSONArray(httpResp);
			// Each element must be an object with the string fields 'song' and 'artist'. A parse
			// error stops the loop and returns 0, but entries already published stay delivered.
			for (int i = 0; i < ja.length(); i++){
				jo = ja.getJSONObject(i);
				publishProgress(jo.getString("song"), jo.getString("artist"));
				
			}

		} catch (Exception e){
			return 0;
		}
		
		return 1;
	}

}
