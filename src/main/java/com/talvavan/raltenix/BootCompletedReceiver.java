/*
 * Starts AlertService only when the auto_startup preference is true (default false), through
 * ServicesStarterService on API 26 and above and startService below. Any Throwable is swallowed,
 * so onReceive never throws.
 */
package com.talvavan.raltenix;

import android.preference.PreferenceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class BootCompletedReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {

    	try {
    		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean startUp= prefs.getBoolean("auto_startup", false);
			
			if (startUp)
			{
				Intent serviceIntent= new Intent(context, AlertService.class);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				
					ServicesStarterService.start(context, serviceIntent);
				}
				else {
					
					context.startService(serviceIntent);
				}
			}
			
    	} catch (Throwable t) {}
    }
}
