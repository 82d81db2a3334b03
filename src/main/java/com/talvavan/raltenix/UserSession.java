/*
 * Keeps one process-wide login state and a count of the components using the session, all behind
 * the class lock. acquire and release must be called in pairs. When release brings the count to
 * zero, it starts deleting all history if the delete_all_on_exit preference is set, and it logs
 * out if a logout is pending.
 */
package com.talvavan.raltenix;

import android.preference.PreferenceManager;

import android.content.Context;
import android.util.Log;

public class UserSession
{
	static synchronized void acquire(String whoAmI)
	{
		// getInstance has no lock of its own and relies on every caller already holding the class
		// lock.
		getInstance().refCount++;
		Log.i("Session", String.format("New session %s - RefCount: %d", whoAmI, getInstance().refCount));
	}

	static synchronized void release(String whoAmI, Context context)
	{
		getInstance().refCount--;
		Log.i("Session", String.format("Remove session %s - RefCount: %d", whoAmI, getInstance().refCount));

		// The count isn't clamped, so an extra release drops it below zero and these zero checks
		// stay false.
		if (getInstance().refCount == 0 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("delete_all_on_exit", false))
		{
			HistoryCleanupIntentService.startDeleteAll(context);
		}
		
		if (getInstance().refCount == 0 && getInstance().pendingLogout)
		{
			// Re-entering the class lock that release already holds is allowed, so this call
			// doesn't block.
			logout();
		}		
	}

	static synchronized boolean isLoggedIn()
	{
		return getInstance().loggedIn;
	}

	static synchronized void login(String username, String authToken)
	{
		Log.i("Session", "Login");
		getInstance().userName = username;
		getInstance().authToken = authToken;
		getInstance().loggedIn = true;
	}

	static synchronized void logout()
	{
		Log.i("Session", "Logout");
		// Clears the name and token to empty strings, whereas before any login they are null.
		getInstance().userName = "";
		getInstance().authToken = "";
		getInstance().loggedIn = false;
	}
	
	private static UserSession instance;

	public static synchronized String getAuthToken()
	{
		return getInstance().authToken;
	}

	private static UserSession getInstance()
	{
		if (instance == null)
		{
			instance = new UserSession();
		}
		return instance;
	}

	public static synchronized String getUserName()
	{
		return getInstance().userName;
	}

	private String authToken;
	private int refCount = 0;
	private boolean loggedIn = false;
	private boolean pendingLogout = false;
	private String userName;
}
