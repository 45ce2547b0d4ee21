/*
 * Fetches a cover picture for an artist and album in the background, adds a fading mirror
 * reflection under it and hands it to a Listener on the UI thread. doInBackground first tries the
 * extralarge cover link from the album-info page. If that yields no bitmap, it falls back to the
 * artist-image page. The first bitmap that loads goes through createReflectedImage and is
 * delivered with publishProgress, so AAT_OnReady fires at most once, between AAT_OnBegin and
 * AAT_OnFinished. The display density read by the constructor sets how much that image is scaled.
 */
package com.telsatia.mpull.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.telsatia.mpull.utils.LastFMHelper;
import com.telsatia.mpull.utils.NetUtils;

public class AlbumArtTask extends AsyncTask<String, Bitmap, Integer>{

	/**
	 * Callbacks run on the UI thread, and AAT_OnReady receives the bitmap after it has been scaled
	 * and reflected.
	 */
	public static interface Listener {
		public void AAT_OnBegin ();
		public void AAT_OnReady(Bitmap bmp);
		public void AAT_OnFinished (boolean bFailed);
	};
	
	private Listener mListener = null;
	/**
	 * Static, so every instance shares the density of the most recently constructed task;
	 * createReflectedImage multiplies the source width and height by it.
	 */
	private static float mScale;
	
	@Override
	protected Integer doInBackground(String... params) {
		String aInfo;
		String strURL;
		Bitmap bmpAlbumArt;
		// params must hold the artist at index 0 and the album at index 1.
		final String  artist = params[0];
		final String  album = params[1];
		
		
		// loading album info
		strURL = LastFMHelper.getAlbumInfoURL(artist, album);
		aInfo = NetUtils.loadStringAsPC(strURL);
		
		strURL = parseLargeAlbumArtLink(aInfo);
		if (strURL != null) {
			bmpAlbumArt = NetUtils.loadBitmap(strURL);
			if (bmpAlbumArt != null) {
				publishProgress(createReflectedImage(bmpAlbumArt));
				// 1 marks success; onPostExecute turns any other value into a failed flag, so
				// reaching the final return 0 reports failure.
				return 1;
			}			
		}
		
		// loading artist info
		strURL = LastFMHelper.getArtistImageURL(artist);
		aInfo = NetUtils.loadStringAsPC(strURL);
		strURL = parseArtistImageLink(aInfo);
		if (strURL != null) {
			bmpAlbumArt = NetUtils.loadBitmap(strURL);
			if (bmpAlbumArt != null) {
				publishProgress(createReflectedImage(bmpAlbumArt));
				return 1;
			}	
			
		}
		
		
		
		
		return 0;
	}

	
	/**
	 * Returns the trimmed text between the extralarge image marker and the closing image tag, or
	 * null when the page did not load or that range is absent.
	 */
	private static String parseLargeAlbumArtLink (String aInfo){
		String strRet = null;
		
		if (aInfo == null){
			return null;
		} else {
			strRet = SearchSongTask.getRangeText(aInfo, "extralarge\">", "</image>");
		}
		
		if (strRet != null) {
			strRet = strRet.trim();
		}
		
		return strRet;
	}
	
	
	private static String parseArtistImageLink (String aInfo){
		String strRet = null;
		
		if (aInfo == null){
			return null;
		} else {
			// Two steps: first cut the block from the quoted extralarge marker to the closing size
			// tag, then take the text between the next '>' and '<' inside it.
			strRet = SearchSongTask.getRangeText(aInfo, "\"extralarge\"", "/size>");
		}
		
		if (strRet == null){
			return null;
		} else {
			strRet = SearchSongTask.getRangeText(strRet, ">", "<");
		}
		
		
		if (strRet != null) {
			strRet = strRet.trim();
		}
		
		return strRet;
	}
	
	private static Bitmap createReflectedImage(Bitmap originalImage){
		final int reflectionGap = 4;
		
		Bitmap scaledImage;
		Bitmap reflectionImage;
		Bitmap bitmapWithReflection;
		
		// get scaled image
		try {
			// Example: density 2.0 turns a 300x300 source into 600x600; the reflection then takes
			// height/4 = 150 rows and the result is 600x750. If scaling fails, the original bitmap
			// is returned with no reflection.
			scaledImage = Bitmap.createScaledBitmap(originalImage,
					(int)(originalImage.getWidth() * mScale), (int)(originalImage.getHeight() * mScale), true);
		} catch (Exception | OutOfMemoryError e) {
			return originalImage;
		}
		
		int width = scaledImage.getWidth();
		int height = scaledImage.getHeight();
		
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		
		// Flips the bottom quarter of the rows.
		reflectionImage = Bitmap.createBitmap(scaledImage, 0, height - height/4, width, height/4,
				matrix, false);
		
		try {
		// If this allocation fails, the scaled image is returned without a reflection.
		bitmapWithReflection = Bitmap.createBitmap(width, (height + height/4), Bitmap.Config.ARGB_8888);
		} catch (Exception | OutOfMemoryError e){
			return scaledImage;
		}

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(scaledImage, 0, 0, null);
		Paint defaultPaint = new Paint();
		// A Paint with default settings fills the strip between the image and its reflection.
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		// The gradient runs from alpha 0x70 at the top of the reflection down to full
		// transparency. Drawn in DST_IN mode, it keeps the pixels already on the canvas but scales
		// their alpha, so the mirror fades out toward the bottom.
		LinearGradient shader = new LinearGradient(0, scaledImage.getHeight(), 0, 
				bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, 
				Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 
				reflectionGap, paint); 

    	
		return bitmapWithReflection;
	}
	
	public AlbumArtTask(Context ctx, Listener l)
	{
		mListener = l;
	    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();    
	    // Only the density is read from the Context; the Context itself is not kept.
	    mScale = metrics.density;
	}
	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.AAT_OnBegin();
		}
	}
	
	@Override
	protected void onProgressUpdate(Bitmap... bmps) {
		if (mListener != null) {
			mListener.AAT_OnReady(bmps[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null) {
			mListener.AAT_OnFinished(result != 1);
		}
	}
	
	@Override
	protected void onCancelled() {
		// Dropping the listener stops any later callback from reaching it through this task.
		mListener = null;
	}
	
}
