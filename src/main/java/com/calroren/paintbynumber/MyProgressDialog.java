/*
 * Shows one non-cancelable progress dialog held in a static field. setText changes its message
 * while it is shown, and hide dismisses it; both do nothing once no dialog is held.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class MyProgressDialog {

	static Dialog mDialog;
	
	public static void show(final Activity activity, int tagID){
		// Each call replaces the held reference, so hide and setText act only on the latest
		// dialog.
		mDialog=new Dialog(activity);
		mDialog.setContentView(R.layout.progress);
		TextView tv= mDialog.findViewById(R.id.progress_msg); 
		tv.setText(tagID);
		mDialog.setCancelable(false);
		mDialog.show();
    }
    
	public static void hide(){
		try{
			if (mDialog!=null){
				mDialog.dismiss();
			}
			mDialog=null;
		}catch(Throwable tr){
			
		}
		
    } 

	public static void setText(String text){
		try{
			if (mDialog!=null){
				TextView tv= mDialog.findViewById(R.id.progress_msg); 
				tv.setText(text);
			}
		}catch(Throwable tr){
			
		}
	}
}
