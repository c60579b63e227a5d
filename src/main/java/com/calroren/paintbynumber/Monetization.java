/*
 * Offers a locked feature behind a three-button dialog. The message depends on the requested
 * FEATURES value. Cancel reports processCancel, the watch-video button hands the activity and
 * callback to AdsManager.show, and the buy button reports processCancel before opening the
 * proVersion URI. The IFeatureProcess callback is how the caller learns the outcome.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class Monetization {
	
	enum FEATURES{
		MORE_COLORS,
		SEND_ZIP
	}
	
	static private final String proVersion = "market://details?id=com.calroren.paintbynumberpro";
	
	/**
	 * Callbacks receive the activity that showed the dialog; processOk is never called in this
	 * class, so any success report has to come from AdsManager.
	 */
	public interface IFeatureProcess {
		void processOk(final Activity context);
		void processCancel(final Activity context);
	}
	
	public static void show(final Activity activity, final FEATURES feature, final IFeatureProcess featureProcess) {
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(activity);
        int msgID=0;
        switch (feature) {
        case MORE_COLORS:
        	msgID=R.string.more_colors_message;
        	break;
        case SEND_ZIP:
        	msgID=R.string.send_zip_message;
        	break;
		} 
		builder.setMessage(msgID);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
         	   public void onClick(DialogInterface dialog, int which) {
         		  featureProcess.processCancel(activity);
            }

        });
        builder.setPositiveButton(R.string.watch_video, new DialogInterface.OnClickListener() {
     	   public void onClick(DialogInterface dialog, int which) {
			   AdsManager.show(activity, FEATURES.MORE_COLORS, featureProcess);
      }

        });
        builder.setNeutralButton(R.string.buy_pro, new DialogInterface.OnClickListener() {
      	   public void onClick(DialogInterface dialog, int which) {
      		  featureProcess.processCancel(activity);
      		  // The caller is told the feature was cancelled before the view intent on the
      		  // proVersion URI is launched as a new task.
      		  Intent intent = new Intent(Intent.ACTION_VIEW);
      	    	  intent.setData(Uri.parse(proVersion));
      	    	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
      	    	  try{ //just in case Market not avaiable
      	    		  activity.startActivity(intent);
      	    	  }catch (Exception e){ }
      	           
         }

         });
     
        builder.show();
	} 
	

}
