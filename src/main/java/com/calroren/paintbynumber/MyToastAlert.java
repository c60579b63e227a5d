/*
 * Shows a tip dialog that closes itself about eight seconds after opening. If the preference under
 * chkShowAgainKey is already true, the constructor returns at once and nothing is shown. Tapping
 * the title forwards to the optional listener. Toggling the checkbox writes its state back to the
 * default preferences immediately.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class MyToastAlert {
	
	/**
	 * Two-phase flag for the timer runnable: false means the wait has not started, and true means
	 * the next run dismisses the dialog.
	 */
	private boolean durationExpired = false;
	private AlertDialog alert = null;
	
	
	public MyToastAlert(final Activity activity, final int tagID, final String chkShowAgainKey, final View.OnClickListener listener) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		if (prefs.getBoolean(chkShowAgainKey, false))
			return;
		
	    //Create the dialog but don't show it yet
	    
		View layout = activity.getLayoutInflater().inflate(R.layout.my_toast_alarm, null);
    	TextView title=layout.findViewById(R.id.title);
    	title.setText(tagID);
    	title.setClickable(true);
    	title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Errors thrown by the listener are swallowed so that the tap cannot crash the
				// dialog.
				try{
					if (listener!=null){
						listener.onClick(v);
					}
				}catch (Throwable e){					
				}
			}
		});
    	
    	CheckBox chkShowAgain=layout.findViewById(R.id.dontshow);
    	chkShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putBoolean(chkShowAgainKey, isChecked);
					ed.apply();
			}
		});
    	
		try {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
			alertbox.setView(layout).setCancelable(true);
			alert = alertbox.create();
			alert.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

			// Showing a dialog on a finishing activity is skipped, so the dialog is built but
			// never shown.
			if (activity.isFinishing() ){
				return;
			}
			alert.show();

			final Handler popupHandler = new Handler();
			// The first run sets the flag and reposts itself after 8000 ms; that second run
			// dismisses the alert and resets the flag.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (!durationExpired) {
							// wait 8 Sec 
							durationExpired = true;
							popupHandler.postDelayed(this, 8000);
						} else {
							// Close the window
							alert.dismiss();
							popupHandler.removeCallbacks(this);
							durationExpired = false;
						}
					} catch (Throwable e){
						
					}
				}
			});

		} catch (Throwable e) {

		}

	}
}
