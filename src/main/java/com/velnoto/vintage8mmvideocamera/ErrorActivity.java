/*
 * Shows a crash dialog built around the crash_report string in the app's private preferences, or a
 * fixed fallback text if none is stored. Yes builds an ACTION_SEND mail intent whose body joins
 * getDeviceName with that report and opens a chooser, showing a toast if no activity can take it.
 * Either button then finishes the activity.
 */
package com.velnoto.vintage8mmvideocamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences preferences = getSharedPreferences("Vintage8mmPreferences", MODE_PRIVATE);
		final String error = preferences.getString("crash_report", "No details available");
		
	    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    dialog.setTitle("The App Crashed");
	    dialog.setMessage("We're incredibly sorry, but our app has just crashed. We will fix this as soon as possible.\n\nSend crash report to developer?");
	    final Activity activity = this;
	    dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		Intent email = new Intent();
	    		email.setAction(Intent.ACTION_SEND);
	    		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@vintagecam.example" });
	    		email.putExtra(Intent.EXTRA_SUBJECT, "Hey Alex, your app screwed up!");
	    		email.putExtra(Intent.EXTRA_TEXT, "Vintage 8mm Video Camera 2.4\n\nPhone: " + getDeviceName() + "\n\nDetails: \n\n" + error);
	    		email.setType("message/rfc822");
	    		try {
	    			startActivity(Intent.createChooser(email, "Send mail..."));
	    		} catch (ActivityNotFoundException ex) {
					Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
	    		// Runs after the chooser has started or the toast has shown, so the activity
	    		// closes in both cases.
	    		finish();
	    	}
	    });
	    dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		finish();
	    	}
	    });

	    android.app.AlertDialog alertDialog = dialog.create();
        alertDialog.show();
	}
	
    /**
     * When the model already starts with the manufacturer, only the capitalized model is returned
     * so the name is not doubled. Otherwise the two are joined: manufacturer "acme" with model
     * "X1" gives "Acme X1".
     */
    public String getDeviceName() {
    	String manufacturer = Build.MANUFACTURER;
    	String model = Build.MODEL;
    	if (model.startsWith(manufacturer)) {
    		return capitalize(model);
    	} else {
    		return capitalize(manufacturer) + " " + model;
    	}
    }

    /**
     * Uppercases only the first character; null or empty gives "", and a string that already
     * starts uppercase comes back unchanged.
     */
    private String capitalize(String s) {
    	if (s == null || s.length() == 0) {
    		return "";
    	}
    	char first = s.charAt(0);
    	if (Character.isUpperCase(first)) {
    		return s;
    	} else {
    		return Character.toUpperCase(first) + s.substring(1);
    	}
    }
}
