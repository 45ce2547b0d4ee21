/*
 * Shows the home screen, which has no title bar, an ad view and four buttons that open search,
 * open the library, send a share message or ask for a rating. Dialogs use the older
 * showDialog/onCreateDialog pair: a click passes an int id, and onCreateDialog builds the matching
 * dialog on first use. The rate button uses id 10001, and the share and exit dialogs use the
 * constants declared here. The Back key is intercepted, so leaving the screen goes through the
 * exit confirmation.
 */
package com.telsatia.mpull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telsatia.mpull.utils.Util;

public class HomeActivity extends Activity {

    public static final int DLG_RATEME = 51000;	
    /**
     * DLG_SHARE and DLG_CONFIRM_EXIT are ids that onCreateDialog switches on.
     */
    public static final int DLG_SHARE = 52000;
    public static final int DLG_CONFIRM_EXIT = 53000;
    
    private static final String P_SONG = "song";
    private static final String P_ARTIST = "artist";
    private static final String P_ALBUM = "album";
    private static final String P_SONGURL = "url";
    private static final String P_LYRICURL = "lyricurl";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        
        setContentView(R.layout.home);
        
        AdsView.createAdWhirl(this); 

        TextView btnSearch = (TextView) findViewById(R.id.btn_search);   
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchActivity.startActivity(HomeActivity.this);
			}
		});
        
        TextView btnLibrary = (TextView) findViewById(R.id.btn_library);   
		btnLibrary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, LibraryActivity.class);
				startActivity(intent);
			}
		});
		
		TextView btnShare = (TextView) findViewById(R.id.btn_share);   
		btnShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// The package name from getApplication makes the link point at the installed
					// app. Browser.sendString offers the text to apps that can send it. Any
					// exception is swallowed, so a failed send leaves the screen unchanged.
					String msg="Featuring a powerful searching function, "+getString(R.string.app_name)+" provides you" +
						" millions of high-quality songs.You can either enjoy them or get free downloads.Therefore I highly" +
						" recommend it to you, sincerely hope you will love it. You can download it from market url http://market.android.com/" +
						"details?id="+getApplication().getPackageName();
					Browser.sendString(HomeActivity.this, msg);
				}
				catch(Exception ex){}
			}
		});
		
		TextView btnRating = (TextView) findViewById(R.id.btn_rating);   
		btnRating.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// 10001 is the rate-me case in onCreateDialog. The Activity creates that dialog
				// once and reuses it when it is shown again.
				showDialog(10001);				
			}
		});
		
		Util.runRating(2, this);
		
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	
		// An id with no case leaves this null, which tells the Activity there is no dialog for
		// that id.
		Dialog dialog = null;
		
		switch(id){
		case 10000:
			
			// Id 10000 is built by Util rather than here.
			dialog=Util.createDownloadDialog(this);
			
			break;
			
		case 10001:
						
			dialog = new AlertDialog.Builder(this)
			.setTitle("Rate me in market")
			.setMessage("If you like Music Player Paradise, please rate it in Android Market. Thanks a lot.")
			.setPositiveButton("Rate me", new DialogInterface.OnClickListener() {
						
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The flag is saved before the store is opened, so it stays set even if no app
					// can handle the market URI.
					Util.setBoolKey("USER_RATING_DONE");
					
					// Launch Market with this app's id
	                try {

			                // The id here comes from the Java package of this class, while the
			                // share messages use the application package name.
			                Uri uri = Uri.parse("market://details?id=" + HomeActivity.class.getPackage().getName());

			                // If no app handles the market: scheme, startActivity throws and the
			                // catch below drops the error.
			                startActivity(new Intent(Intent.ACTION_VIEW, uri));

			        } catch (Exception e) {

			        } 
				
				}

			})

			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						
				// Later only dismisses the dialog and leaves the rating flag unset.
				public void onClick(DialogInterface dialog, int whichButton) {
				}

			})
			.setCancelable(true)
			.create();
			  
			break;			
			
		case DLG_SHARE:
			
			dialog = new AlertDialog.Builder(this)
			.setTitle("Share to friends")
			.setMessage("If you like Music Player Paradise, you can share app to your friends. Thanks a lot.")
			.setPositiveButton("Share to", new DialogInterface.OnClickListener() {
						
				public void onClick(DialogInterface dialog, int whichButton) {
					try{
						// The app name is inserted twice, once in the text and once before the
						// link.
						String msg="Featuring a powerful searching function, "+getString(R.string.app_name)+" provides you" +
							" millions of high-quality songs. You can either enjoy them online or get free downloads." +
							"Experience an auditory feast ringht now! "+getString(R.string.app_name)+
							" Link:https://market.android.com/details?id="+getApplication().getPackageName();
						Browser.sendString(HomeActivity.this, msg);
					}
					catch(Exception ex){}

				}

			})

			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						
				public void onClick(DialogInterface dialog, int whichButton) {
				}

			})
			.setCancelable(true)
			.create();
			  
			break;			
			
		case DLG_CONFIRM_EXIT:
		
			dialog = new AlertDialog.Builder(this)
	    		.setTitle(R.string.quit)
	    		.setIcon(android.R.drawable.ic_dialog_info)
	    		.setMessage(R.string.confirm_quit)
	    		.setPositiveButton(R.string.dialog_btn_ok,
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					// Confirming closes only this activity.
	    					finish();
	    				}
	    			}
	    		)
	    		.setNegativeButton(R.string.dialog_btn_cancel,
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    				}
	    			}
	    		)
	    		.setCancelable(true)
	    		.create();
	    		
			break;
			
		default:
			
			break;
		}
		return dialog;
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes Back, so the default finish does not run. The screen closes only
		// through OK in the exit dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			showDialog( HomeActivity.DLG_CONFIRM_EXIT );

			return true;
		}
		
		// All other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
