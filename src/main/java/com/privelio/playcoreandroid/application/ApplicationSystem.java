/*
 * Shows a modal delete confirmation dialog and passes the user's choice to the native layer. load
 * must store the Activity first. showDeleteDialog then builds the dialog on that Activity's UI
 * thread, using texts from TranslateSystem, and each button sends its own code to
 * PizzaBoyNative.onAlertClosed.
 */
package com.privelio.playcoreandroid.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.privelio.pizzaboy.PizzaBoyNative;
import com.privelio.playcoreandroid.translate.TranslateSystem;

public class ApplicationSystem
{
	/**
	 * Set by load; while it is null, showDeleteDialog does nothing.
	 */
	public static Activity context = null;
	
	public static void load(Activity con)
	{
		context = con;
	}
	
	public static void showDeleteDialog()
	{
		if( context != null )
		{
			// Dialogs must be built and shown on the UI thread, so the work is posted there
			// whichever thread calls this.
			context.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder deleteDialog = new AlertDialog.Builder(context);
					deleteDialog.setTitle(TranslateSystem.areYouSure);
					deleteDialog.setMessage(TranslateSystem.deleteBoxText);
					// Back presses and outside taps can't close the dialog, so every close goes
					// through a button: confirming sends 0 and cancelling sends 1.
					deleteDialog.setCancelable(false);
					deleteDialog.setPositiveButton(TranslateSystem.deleteBoxYes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PizzaBoyNative.onAlertClosed( 0 );
						} 
					});
					deleteDialog.setNegativeButton(TranslateSystem.deleteBoxCancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PizzaBoyNative.onAlertClosed( 1 );
						} 
					});
	
					deleteDialog.create().show();
				}
			});
		}
	} 
}
