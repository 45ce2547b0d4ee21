/*
 * Acts on broadcast intents by their exact action string, and does nothing for any other action.
 * The wake-up action starts DownloadService. The open and list actions read the first row of the
 * intent's data URI and launch either a viewer for that row's file or the download list screen.
 * The move action copies each row with status 200 into the Downloaded provider, inserting or
 * updating by its uri, then deletes that row from DownloadQueue by _id and posts a completion
 * notification. The main cursor is closed in a finally block.
 */
package com.telsatia.mpull.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.telsatia.mpull.DownloadActivity;
import com.telsatia.mpull.R;
import com.telsatia.mpull.data.DownloadQueue;
import com.telsatia.mpull.data.Downloaded;
import com.telsatia.mpull.task.CategoryTask;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver{
	
	/** Broadcast
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Cursor cursor = null;
				
		if (intent.getAction().equals("muzilla.intent.action.DOWNLOAD_WAKEUP")){
			// Download wake_up
			context.startService(new Intent(context, DownloadService.class));
		
		} else if (intent.getAction().equals("muzilla.intent.action.DOWNLOAD_OPEN") ||
				   intent.getAction().equals("muzilla.intent.action.DOWNLOAD_LIST")) {
			// Open the file or the download list
			cursor = context.getContentResolver().query(intent.getData(), null, null, null, null);				
			// A null or empty cursor launches nothing.
			if (cursor != null) {
			    try {
			        if (cursor.moveToFirst()) {
			        	if (intent.getAction().equals("muzilla.intent.action.DOWNLOAD_OPEN")){
			        		// Play file
			        		int filenameColumn  = cursor.getColumnIndexOrThrow("_data");
							int mimetypeColumn  = cursor.getColumnIndexOrThrow("mimetype");
							String filename = cursor.getString(filenameColumn);
							cursor.getString(cursor.getColumnIndexOrThrow("title"));
							cursor.getString(cursor.getColumnIndexOrThrow("album"));
							cursor.getString(cursor.getColumnIndexOrThrow("artist"));
							cursor.getString(cursor.getColumnIndexOrThrow("lyric"));
							String mimetype = cursor.getString(mimetypeColumn);
							Uri path = Uri.parse(filename);
							// A plain path such as /music/a.mp3 has no scheme and becomes a file
							// URI, while a value that already has a scheme, such as content:, is
							// used as is.
							if (path.getScheme() == null) {
								path = Uri.fromFile(new File(filename));
							}
							Intent activityIntent = new Intent(Intent.ACTION_VIEW);
							activityIntent.setDataAndType(path, mimetype);
							// NEW_TASK is required because a receiver's context is not an
							// activity.
							activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								// If no app can view this MIME type, nothing opens and the
								// broadcast ends quietly.
								context.startActivity(activityIntent);
							} catch (ActivityNotFoundException ex) {
								// No viewer available; ignore
							}
			        		
			        	}else{
			        		// List
			        		Intent activityIntent = new Intent(Intent.ACTION_VIEW);
			        		
							// CLEAR_TOP brings an existing DownloadActivity forward and closes any
							// activities above it.
							activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The package argument comes from DownloadActivity's Java package and
							// the class argument from its full class name.
							activityIntent.setClassName(DownloadActivity.class.getPackage().getName(), DownloadActivity.class.getName());
							context.startActivity (activityIntent);
			        	}			        	
			        }
			    } finally {
			        cursor.close();
			    }
			}					
			
		} else if (intent.getAction().equals("muzilla.intent.action.DOWNLOAD_MOVE")) {
			// Move finished downloads from the queue into the downloaded table
			CategoryTask task = new CategoryTask(null);
			task.execute(context);
			
	    	NotificationManager notificationMgr = (NotificationManager)
	    			context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Only rows with status 200 are moved; other rows stay in the source.
			cursor = context.getContentResolver().
				query(intent.getData(), null, "status=200", null, null);
			
			if (cursor != null) {
			    try {
			        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body
			        // never runs.
			        cursor.moveToFirst();
			        while (!cursor.isAfterLast()) {
			        	ContentValues values = new ContentValues();
			        	
			        	String uri = cursor.getString(cursor.getColumnIndex("uri"));
			        	values.put("uri", uri);
			        	String data = cursor.getString(cursor.getColumnIndex("_data"));
			        	values.put("_data", data);
			        	values.put("mimetype", cursor.getString(cursor.getColumnIndex("mimetype")));
			        	values.put("lastmod", cursor.getLong(cursor.getColumnIndex("lastmod")));
			        	values.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
			        	values.put("album", cursor.getString(cursor.getColumnIndex("album")));
			        	values.put("lyric", cursor.getString(cursor.getColumnIndex("lyric")));
			        	String title = cursor.getString(cursor.getColumnIndex("title"));
			        	values.put("title", title);
			        	
			        	// sqlEscapeString quotes the value and doubles its single quotes, so a uri
			        	// containing O'Neil is written as 'O''Neil'; String.valueOf turns a null
			        	// uri into the text "null".
			        	Cursor cur = context.getContentResolver().
			        		query(Downloaded.CONTENT_URI, null, "uri=" + DatabaseUtils.sqlEscapeString(String.valueOf(uri)), null, null);
			    		if (cur != null) {
			        		cur.moveToFirst();
			        		// With no matching uri the row is inserted; otherwise every Downloaded
			        		// row with that uri is updated, so repeated moves do not add
			        		// duplicates.
			        		if (cur.isAfterLast()){
			        			cur.close();
			        			context.getContentResolver().insert(Downloaded.CONTENT_URI, values);
			        		}else{
			        			cur.close();
			        			context.getContentResolver().update(Downloaded.CONTENT_URI, values, "uri=" + DatabaseUtils.sqlEscapeString(String.valueOf(uri)), null);			        			
			        		}
				    		// The queue row is deleted only when the Downloaded lookup returned a
				    		// cursor; if it returned null, the row stays queued and no
				    		// notification is posted.
				    		context.getContentResolver().delete(
				    				ContentUris.withAppendedId(DownloadQueue.CONTENT_URI,
				    				cursor.getLong(cursor.getColumnIndexOrThrow("_id"))), null, null);			    		
				    		
				    		// Download-complete notification, titled with the song
					    	if (notificationMgr != null) {
					    		Notification notification = new Notification();
					    		notification.icon = android.R.drawable.stat_sys_download_done;
					    		// AUTO_CANCEL removes the notification when the user taps it.
					    		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
					    		String complete = context.getResources().
					    				getString(R.string.notification_download_complete);
					    		// Ticker text is the resource string, a colon, then the song
					    		// title.
					    		notification.tickerText = complete + ": " + title;
					    		notification.extras.putString(Notification.EXTRA_TITLE, title);
					    		notification.extras.putString(Notification.EXTRA_TEXT, complete);
					    		// The uri's hash is used as the notification id, so a second
					    		// completion for the same uri replaces the earlier notification.
					    		notificationMgr.notify(uri.hashCode(), notification);
					    		
					    		cursor.getString(cursor.getColumnIndexOrThrow("_data"));
					    		cursor.getString(cursor.getColumnIndexOrThrow("title"));
					    		cursor.getString(cursor.getColumnIndexOrThrow("album"));
					    		cursor.getString(cursor.getColumnIndexOrThrow("artist"));
					    		cursor.getString(cursor.getColumnIndexOrThrow("lyric"));
					    	}
			        	}
				    		
			        	// Advances whether or not the row was moved, so each row is visited
			        	// exactly once.
			        	cursor.moveToNext();
			        }
			    } finally {
			        cursor.close();
			    }
			}
		} 
	}
}
