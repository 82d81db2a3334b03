/*
 * Runs the main alert screen, which starts and stops the AlertService, shows live alerts and their
 * details, and draws a three-node connection status panel. The service talks to the screen through
 * broadcast receivers. They are created once in onCreate, listen only between onStart and onStop,
 * and write to the shared fields statusResId, serviceStatusResId and vpnStatusResId. checkStatus
 * then redraws the panel from those fields. Preferences and UserSession supply the server address
 * and credentials, read in a fixed order: loadAuthentication first, then loadSettings. Background
 * tasks stop the service, query server status and fetch the gate list, and only touch the UI after
 * their background step ends.
 */
package com.talvavan.raltenix;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.raltenix.support.AlertFilterFragment;
import app.raltenix.support.BackgroundTask;
import app.raltenix.support.DelimitedMap;

/**
 * Acts as the callback target of AlertListFragment, which reports selection changes through
 * onAlertChanged. Much state is static, so it outlives activity recreation on rotation.
 */
public class AlertListActivity extends AppCompatActivity implements AlertListFragment.AlertCallbacks {
	private static final String logTag = "AlertListActivity";
	/**
	 * Car plate from the last "Targa ricevuta" log message. checkStatus shows it on the status
	 * line instead of the status text while it is non-empty, and every non-authenticated status
	 * clears it back to "".
	 */
	private static String lastReceipt;
	// must be static to become persistent and retain the history
	private static ArrayList receipts = new ArrayList();
	/**
	 * Count of received car plates shown by checkStatus. It only grows in handleLogLine and is
	 * reset to 0 by StopServiceTask when that task resets state.
	 */
	private static int receiptCount = 0;
	/**
	 * Alert total shown by checkStatus. The status broadcast overwrites it with "total_alerts",
	 * and onNewIntent adds one to it.
	 */
	private static int alertCount = 0;
	/**
	 * Points at the most recently created activity. It is set in onCreate and never cleared in
	 * this class.
	 */
	public static AlertListActivity instance = null;

	/**
	 * Each receiver is built in onCreate, registered in onStart and unregistered in onStop, so
	 * service events that arrive while the activity is stopped are not handled here.
	 */
	private BroadcastReceiver connectedReceiver, statusReceiver, forbiddenReceiver, sslErrorReceiver, notAuthorizedReceiver, secureErrorReceiver, configChangedReceiver, newAlertReceiver, alertUpdateReceiver, logReceiver, messagesReceiver, connectivityReceiver, wrongServerIdReceiver;

	/**
	 * Enables the service switch on whichever fragment hosts it: the AlertFilterFragment when that
	 * is the entry under R.id.listFragment, otherwise the AlertListFragment. It returns at once
	 * when the current layout has no serviceSwitch view.
	 */
	private void updateConnectedState(boolean isConnected) {
		SwitchCompat serviceSwitch = findViewById(twoPane ? R.id.relax_switch : R.id.alertSwitch);
		if (serviceSwitch == null) {
			return;
		}
		Fragment statusFragment = getSupportFragmentManager().findFragmentById(R.id.listFragment);
		if (statusFragment instanceof AlertFilterFragment) {
			((AlertFilterFragment) statusFragment).setSwitchEnabled(true);
		} else {
			AlertListFragment alertListFragment = (AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list);
			if (alertListFragment != null) {
				alertListFragment.enableSwitch(true);
			}
		}
	}

	/**
	 * Handles a rejected login. It unchecks the switch, stops a running service without wiping the
	 * status, logs the user out and sets auth_error as the central status. It then calls
	 * loadAuthentication again, so a fresh login dialog appears when "always_ask_auth" is set.
	 */
	private void onAuthError() {
		// destroy the connection
		setServiceSwitchChecked(false);
		// show a toast
		Toast.makeText(getApplicationContext(), R.string.auth_error, Toast.LENGTH_LONG).show();
		// Passes false so that onServiceStopped keeps statusResId; the error status set just below
		// stays visible after the stop finishes.
		if (isServiceRunning(getApplicationContext())) {
			new StopServiceTask(false).executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
		}
		UserSession.logout();
		// log in the event log
		handleLogLine("CPS authentication error");
		statusResId = R.string.auth_error;
		checkStatus(findViewById(R.id.alertsList));
		// Runs after logout, so with "always_ask_auth" the session is empty and the password
		// dialog is shown; otherwise the stored credentials are reused.
		loadAuthentication();
	}

	/**
	 * Follows the same steps as onAuthError, but the session stays logged in and no new
	 * authentication is started.
	 */
	private void onSecureConnectionError() {
		// destroy the connection
		setServiceSwitchChecked(false);
		// show a toast
		Toast.makeText(getApplicationContext(), R.string.tls_error, Toast.LENGTH_LONG).show();
		if (isServiceRunning(getApplicationContext())) {
			new StopServiceTask(false).executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
		}
		// log in the event log
		handleLogLine("CPS secure connection error");
		statusResId = R.string.tls_error;
		checkStatus(findViewById(R.id.alertsList));
	}

	/**
	 * True only in landscape, where setupLayout chooses it. Then alert details open as a fragment
	 * beside the list instead of starting AlertDetailActivity.
	 */
	private boolean twoPane;

	/**
	 * Shortcut for sendVisuraRequest with no result handler, so a dialog request falls back to the
	 * built-in handler.
	 */
	public static void startVisuraRequest(Activity hostActivity, boolean showDialog, String carPlate, String visuraType) {
		sendVisuraRequest(hostActivity, showDialog, carPlate, visuraType, null);
	}

	/**
	 * Builds a CarPlateVisura request from preferences and the current session, then either shows
	 * the request dialog or sends the request directly. Settings apply in layers, and later layers
	 * override earlier ones: first the plain server settings, then the connection service host,
	 * then the alternate visura server.
	 */
	public static void sendVisuraRequest(Activity hostActivity, boolean showDialog, String carPlate, String visuraType, Handler resultHandler) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
		CarPlateVisura.VisuraRequest request = new CarPlateVisura.VisuraRequest();
		// Plain server settings; the port string goes through getIntPreference, so a blank or
		// non-numeric "http_port" gives 8080.
		request.host = prefs.getString("server_address", "").trim();
		request.port = getIntPreference(prefs, "http_port", 8080);
		request.secure = prefs.getBoolean("use_https", false);
		request.useServerSubdomain = prefs.getBoolean("use_connection_service", false);
		request.openPdfEnabled = prefs.getBoolean("auto_open_pdf", false);

		String authUser = UserSession.getUserName();
		String authToken = UserSession.getAuthToken();
		boolean useConnectionService = prefs.getBoolean("use_connection_service", false);
		String serverId = prefs.getString("server_id", "").trim();

		String cpsType = prefs.getString("connection_type", "cps");
		// With the connection service, the host is built from server_id and the port is forced to
		// 8999. HTTPS is used only when "connection_type" is "cps", which is also its default.
		if (useConnectionService) {
			request.secure = cpsType.equals("cps") ? true : false;
			serverId = prefs.getString("server_id", serverId).trim();
			request.serverId = serverId;
			request.host = "cps-" + serverId + ".relay.example";
			request.port = 8999;
		}

		// alternate visura server
		if (prefs.getBoolean("use_alternate_visura_server", false)) {
			// The alternate server applies only when its address is non-empty. It then replaces
			// host, port, credentials and HTTPS flag together, so the session user and token are
			// not used for it.
			String altHost = prefs.getString("alt_visura_server_address", "").trim();
			if (!altHost.isEmpty()) {
				request.host = altHost;
				request.port = getIntPreference(prefs, "alt_visura_http_port", 8080);
				authUser = prefs.getString("alt_visura_auth_username", "").trim();
				authToken = prefs.getString("alt_visura_auth_password", "").trim();
				request.secure = prefs.getBoolean("alt_visura_use_https", false);
				request.alternateServer = true;
			}
		}

		// The device's Settings.Secure ANDROID_ID is passed with the request.
		request.deviceId = Settings.Secure.getString(hostActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Credentials are "user:token" encoded as URL-safe Base64 without line breaks. For
		// example, user "a" and token "b" give the bytes of "a:b".
		String authData = authUser + ":" + authToken;
		byte[] data = Base64.encode(authData.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		request.basicCredentials = new String(data);
		request.carPlate = carPlate;
		request.activity = hostActivity;

		// choose the type of visura
		if (!visuraType.isEmpty()) {
			// An empty visuraType means the caller has no preference, so "default_visura_type" is
			// used, which may itself be empty.
			request.visuraType = visuraType;
		} else {
			request.visuraType = prefs.getString("default_visura_type", "").trim();
		}

		// Runs on the main looper, so it can show dialogs and touch fragments. It reads the result
		// from the message Bundle and is used only when the dialog path has no caller handler.
		Handler defaultHandler = new Handler(Looper.getMainLooper()) {
			private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {}

			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// Results for the "dtt2" type are ignored by this handler.
				if (visuraType.equals("dtt2")) {
					return;
				}
				// A missing "status" counts as "error", so a Bundle without that key shows the
				// error dialog. Its text falls back to visura_response_error when "message" is
				// absent.
				if ("error".equals(b.getString("status", "error"))) {
					try {
						new AlertDialog.Builder(hostActivity, R.style.AlertDialogTheme)
										.setTitle(R.string.visura_request)
										.setMessage(b.getString("message", hostActivity.getString(R.string.visura_response_error)))
										.setCancelable(false)
										.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> ignoreDialogClick(dialogInterface, i))
										.show();
					} catch (Throwable e) {
						Log.e(logTag, e.toString());
					}
				} else {
					// On success the result is stored as a local alert so that it shows in the
					// list like a camera alert.
					String carPlate = b.getString("carplate");
					// The current time in milliseconds is multiplied by 1000. The same value is
					// stored as the datetime and written in hex to the alert info after
					// "Visura_OCR" and the plate.
					Long now = new GregorianCalendar().getTimeInMillis() * 1000;
					String alertInfo = String.format("%s%s%08X", "Visura_OCR", carPlate, now);
					// ext_info is parsed with "|" and ";" as delimiters, and the result fields are
					// added on top. The list type is tagged VISURA_OCR and the attachment paths
					// are kept.
					DelimitedMap delim = new DelimitedMap("|", ";");
					delim.parse(b.getString("ext_info"));
					delim.put("LIST_TYPE", "VISURA_OCR");
					delim.put("VISURA_TYPE", b.getString("type"));
					delim.put("ATTACHMENT", b.getString("attachment"));
					delim.put("DRIVER_LICENSE_ATTACHMENT", b.getString("driver_license_attachment"));
					AlertDatabase database = new AlertDatabase(hostActivity.getApplicationContext());
					database.open();
					// The returned row id is used just below to select the new alert.
					long id = database.insertAlert("Visura_OCR", carPlate, now, "", alertInfo, delim.serialize());
					database.close();
					// Selection only works when the host activity can provide the alert_list
					// fragment; other hosts get the row stored without selecting it.
					if (hostActivity instanceof FragmentActivity) {
						AlertListFragment list = (AlertListFragment) ((FragmentActivity) hostActivity).getSupportFragmentManager().findFragmentById(R.id.alert_list);
						if (list != null) {
							list.selectAlert((int) id);
						}
					}
				}
			}
		};
		// Only the dialog path gets the recent plates, so the user can pick one. The list is
		// copied so later changes to the static receipts do not alter a request already shown.
		if (showDialog) {
			// add the vector of past receipts
			if (!receipts.isEmpty()) {
				request.cityList = new ArrayList();
				request.cityList.addAll(receipts);
			}
			// Uses the caller's handler when one is given, otherwise defaultHandler.
			CarPlateVisura.showVisuraDialog(request, resultHandler == null ? defaultHandler : resultHandler);
		} else {
			CarPlateVisura.requestVisura(request, resultHandler);
		}
	}

	/**
	 * Same error steps as onSecureConnectionError, with forbidden_access as the central status.
	 */
	private void onForbidden() {
		// destroy the connection
		setServiceSwitchChecked(false);
		// show a toast
		Toast.makeText(getApplicationContext(), R.string.forbidden_access_title, Toast.LENGTH_LONG).show();
		if (isServiceRunning(getApplicationContext())) {
			new StopServiceTask(false).executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
		}
		// log in the event log
		handleLogLine("CPS access forbidden");
		statusResId = R.string.forbidden_access;
		checkStatus(findViewById(R.id.alertsList));
	}

	/**
	 * Same error steps as onSecureConnectionError, with ssl_error as the central status.
	 */
	private void onSslError() {
		// destroy the connection
		setServiceSwitchChecked(false);
		// show a toast
		Toast.makeText(getApplicationContext(), R.string.ssl_error_text, Toast.LENGTH_LONG).show();
		if (isServiceRunning(getApplicationContext())) {
			new StopServiceTask(false).executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
		}
		// log in the event log
		handleLogLine("SSL invalid access");
		statusResId = R.string.ssl_error;
		checkStatus(findViewById(R.id.alertsList));
	}

	/**
	 * Same error steps as onSecureConnectionError. The toast text and the central status use the
	 * same connectivity_unavailable_text resource.
	 */
	private void onConnectivityUnavailable() {
		// destroy the connection
		setServiceSwitchChecked(false);
		// show a toast
		Toast.makeText(getApplicationContext(), R.string.connectivity_unavailable_text, Toast.LENGTH_LONG).show();
		if (isServiceRunning(getApplicationContext())) {
			new StopServiceTask(false).executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
		}
		// log in the event log
		handleLogLine("Internet connectivity unavailable");
		statusResId = R.string.connectivity_unavailable_text;
		checkStatus(findViewById(R.id.alertsList));
	}

	/**
	 * Copies one named column of the cursor's current row into the Bundle under the same key.
	 * getColumnIndexOrThrow throws when the column is missing, and onAlertChanged catches that.
	 */
	private void putLongColumn(Cursor cursor, Bundle bundle, String column_name) {
		bundle.putLong(column_name, cursor.getLong(cursor.getColumnIndexOrThrow(column_name)));
	}

	private void putStringColumn(Cursor cursor, Bundle bundle, String column_name) {
		bundle.putString(column_name, cursor.getString(cursor.getColumnIndexOrThrow(column_name)));
	}

	// connection status resources shown in the status view
	private int statusResId = -1;
	/**
	 * Resource ids of the text for the central, service and VPN nodes; -1 means "no status" and
	 * draws that node dimmed and off. checkStatus reads them, and the receivers and handleLogLine
	 * write them.
	 */
	private int serviceStatusResId = -1;
	private int vpnStatusResId = -1;
	/**
	 * Built in onCreate before any call to onNewIntent, which reads its size.
	 */
	private FileCache cache;
	/**
	 * Refreshed from cache.sizeBytes() in onCreate and on every onNewIntent, and shown by
	 * checkStatus through formatBytes.
	 */
	private long dataUsageBytes = 0;

	/**
	 * Divides by 1024 with integer truncation and stops at the first unit below 1024. For example,
	 * 1536 gives "1KB" and 5,000,000 gives 4882 KB, then "4MB".
	 */
	private String formatBytes(long size) {
		if (size < 1024) return size + "B";
		long kbytes = size / 1024;
		if (kbytes < 1024) return kbytes + "KB";
		long mbytes = kbytes / 1024;
		if (mbytes < 1024) return mbytes + "MB";
		long gbytes = mbytes / 1024;
		return gbytes + "GB";
	}

	/**
	 * Preference screens store numbers as strings, so the value is read as a string and parsed. A
	 * null, empty or unparsable value such as "abc" returns defaultValue, while "8443" returns
	 * 8443.
	 */
	static int getIntPreference(SharedPreferences prefs, String name, int defaultValue) {
		String v = prefs.getString(name, "");
		if (v == null) {
			return defaultValue;
		}
		if (v.isEmpty()) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v);
		} catch (Throwable e) {
			// ignore
		}
		return defaultValue;
	}

	/**
	 * Scans every running service for AlertService's class name. Nearly every start, stop and
	 * status-drawing decision in this class depends on this check.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AlertService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Connection settings filled by loadSettings. authToken here is the Base64 "user:password"
	 * string passed to the detail views, and authPassword holds the session token.
	 */
	private String serverAddress, authUser, authPassword, authToken;
	private String serverId;
	private boolean useConnectionService;
	private boolean useHttps;
	private int httpPort = 8080;
	private boolean alwaysAskAuth = false;
	private boolean pauseOnOpen;
	/**
	 * Days of history to keep, clamped to 1..366 in loadSettings and read by the cleanup timer
	 * each time it runs.
	 */
	private int keepDays = 1;
	private boolean deleteAllOnExit = false;
	/**
	 * Read from preferences in loadSettings; -1 is its default.
	 */
	public long ignoreLateAlertMinutes = -1;

	/**
	 * Started in onCreate with a 30 second delay and a 5 minute period, and cancelled in
	 * onDestroy. Its task runs on the timer's own thread.
	 */
	private Timer cleanupTimer = new Timer();

	public AlertDatabase alertDatabase;

	/**
	 * Reacts to the list selection. An id of "-1" clears the detail pane, the id already selected
	 * clears the selection, and any other id loads that alert row and shows it. The id arrives as
	 * a string and is parsed with Integer.parseInt.
	 */
	@Override
	public void onAlertChanged(String currentId) {
		int currentIndex = Integer.parseInt(currentId);
		if (currentIndex == -1) {
			// In landscape the detail pane goes back to the live list or the filter/status
			// fragment, depending on which was shown last; portrait has no side pane to replace.
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				if (showingAlertList) {
					LiveAlertFragment fragment = new LiveAlertFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, fragment).commit();
				} else {
					AlertFilterFragment fragment = getStatusFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, fragment).commit();
				}
			}
			selectedCarplate = "";
			selectedAlertId = -1;
		} else if (currentIndex == selectedAlertId) {
			// Selecting the same alert again toggles it off. clearSelection calls selectAlert(-1),
			// which ends up back here on the -1 branch.
			clearSelection();
		} else {
			// The Bundle carries the alert columns plus server address, port and encoded
			// credentials, so the detail view can fetch the alert's media itself.
			try {
				Cursor cursor = alertDatabase.getAlert(currentIndex);
				Bundle arguments = new Bundle();
				putLongColumn(cursor, arguments, "_id");
				putStringColumn(cursor, arguments, "camera_name");
				putStringColumn(cursor, arguments, "carplate");
				putLongColumn(cursor, arguments, "datetime_val");
				putStringColumn(cursor, arguments, "file_path");
				putStringColumn(cursor, arguments, "alert_type");
				arguments.putString("SERVER_ADDR", serverAddress);
				arguments.putInt("SERVER_PORT", httpPort);
				arguments.putString("AUTH", authToken);
				selectedCarplate = cursor.getString(cursor.getColumnIndexOrThrow("carplate"));
				cursor.close();
				// Two-pane layouts swap a details fragment into R.id.listFragment. Portrait starts
				// AlertDetailActivity through detailLauncher so its result can clear the
				// selection.
				if (twoPane) {
					Fragment fragment = new AlertDetailsFragment();
					fragment.setArguments(arguments);
					getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, fragment).commit();
				} else {
					Intent detailsIntent = new Intent(AlertListActivity.this, AlertDetailActivity.class);
					detailsIntent.putExtras(arguments);
					detailLauncher.launch(detailsIntent);
				}
				// Recorded only after the view opened without error; an exception leaves the
				// previous selection id in place.
				selectedAlertId = currentIndex;
			} catch (Throwable e) {
				Log.e(logTag, "Selection error " + e.toString());
			}
		}
	}

	/**
	 * When the detail activity finishes and the value checked against RESULT_OK matches, the list
	 * selection is cleared so the same alert can be opened again.
	 */
	ActivityResultLauncher detailLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object o) {
			ActivityResult result = (ActivityResult) o;
			if (result.getResultCode() == RESULT_OK) {
				AlertListFragment alertList = (AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list);
				if (alertList != null) {
					alertList.selectAlert(-1);
				}
			}
		}
	});

	/**
	 * Does nothing when the layout has no alert_list fragment.
	 */
	public void clearSelection() {
		AlertListFragment alertList = (AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list);
		if (alertList == null) {
			return;
		}
		alertList.selectAlert(-1);
	}

	/**
	 * Called only from onConfigurationChanged, just before recreate(). It loops while the value it
	 * checks is above zero.
	 */
	private static void popAllBackStack(FragmentManager fragmentManager) {
		while (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * The layout depends on orientation (two panes in landscape), so a real orientation change
	 * rebuilds the activity. Other configuration changes only update the stored value.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			popAllBackStack(getSupportFragmentManager());
			recreate();
		}
		orientation = newConfig.orientation;
	}

	/**
	 * Cleared and given the list title each time the gate list comes back.
	 */
	private ArrayList navTitles = new ArrayList();

	/**
	 * Reads the username and password fields from the inflated dialog_password layout, starts the
	 * session with them, and only then loads the settings that depend on it.
	 */
	private void onLoginConfirmed(DialogInterface dialog, int id) {
		Dialog dlg = (AlertDialog) dialog;
		EditText usernameInput = dlg.findViewById(R.id.username);
		EditText passwordInput = dlg.findViewById(R.id.password);
		UserSession.login(usernameInput.getText().toString(), passwordInput.getText().toString());
		loadSettings();
		dialog.cancel();
	}

	/**
	 * Cancelling the login closes the screen, because nothing can connect without credentials.
	 */
	private void onLoginCancelled(DialogInterface dialog, int id) {
		finish();
	}

	/**
	 * Sets up UserSession before loadSettings reads it. With "always_ask_auth" the user is
	 * prompted unless already logged in; otherwise the stored username and password are used at
	 * once. loadSettings runs after the dialog confirms, so settings are not loaded while the
	 * prompt is open.
	 */
	protected void loadAuthentication() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		alwaysAskAuth = prefs.getBoolean("always_ask_auth", false);
		if (alwaysAskAuth) {
			if (!UserSession.isLoggedIn()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				alertDialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_password, null));
				alertDialogBuilder.setPositiveButton("Login", (diag, id) -> onLoginConfirmed(diag, id)).setNegativeButton("Annulla", (diag, id) -> onLoginCancelled(diag, id)).show();
			} else {
				loadSettings();
			}
		} else {
			UserSession.login(prefs.getString("auth_username", "").trim(), prefs.getString("auth_password", "").trim());
			loadSettings();
		}
	}

	/**
	 * Copies connection settings from preferences and the session into fields, then builds
	 * authToken. The order matters because authUser and authPassword come from UserSession, which
	 * loadAuthentication fills first.
	 */
	protected void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		httpPort = getIntPreference(prefs, "http_port", 8080);
		serverAddress = prefs.getString("server_address", "").trim();
		useHttps = prefs.getBoolean("use_https", false);
		// auth settings have been loaded before this
		authUser = UserSession.getUserName();
		authPassword = UserSession.getAuthToken();
		serverId = prefs.getString("server_id", "").trim();
		useConnectionService = prefs.getBoolean("use_connection_service", false);
		// An invalid server id shows a toast and returns early. authToken, keepDays, pauseOnOpen
		// and the other later fields then keep their previous values, and no cleanup task is
		// started.
		if (useConnectionService) {
			// check that the server ID is valid
			if (!AlertService.isValidServerId(serverId)) {
				Toast.makeText(getApplicationContext(), R.string.constr_incorrect, Toast.LENGTH_SHORT).show();
				return;
			} else {
				useHttps = false;
				serverAddress = "cps-" + serverId + ".relay.example";
				httpPort = 8999;
			}
		}
		// Same "user:password", URL-safe, no-wrap Base64 encoding as sendVisuraRequest and
		// openCameraCapture.
		String authLong = authUser + ":" + authPassword;
		System.out.println("auth string: <hidden>");
		byte[] rawAuth = Base64.encode(authLong.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		authToken = new String(rawAuth);
		pauseOnOpen = prefs.getBoolean("notifications_pause_on_open", true);
		// Clamped so that keepDays always lies in 1..366 before the cleanup timer reads it; for
		// example 0 becomes 1 and 400 becomes 366.
		keepDays = getIntPreference(prefs, "keep_days", 1);
		if (keepDays < 1) {
			keepDays = 1;
		}
		if (keepDays > 366) {
			keepDays = 366;
		}
		deleteAllOnExit = prefs.getBoolean("delete_all_on_exit", false);
		ignoreLateAlertMinutes = Long.parseLong(prefs.getString("ignore_late_alert_time", "-1"));
		// The status refresh task is skipped when "camera_device_connection" is set.
		boolean cameraDevice = prefs.getBoolean("camera_device_connection", false);
		if (!cameraDevice) {
			new StatusRefreshTask().executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
		}
	}

	private String selectedCarplate;

	/**
	 * Fetches the gate list when a host is configured, otherwise opens the settings screen. With
	 * the connection service, testHost is built from server_id and is therefore never empty, so
	 * the settings screen only opens for a blank plain server address.
	 */
	public void connectOrConfigure() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String testHost = prefs.getString("server_address", "").trim();
		getIntPreference(prefs, "http_port", 8080);
		boolean connectionService = prefs.getBoolean("use_connection_service", false);
		String serverId = prefs.getString("server_id", "").trim();
		if (connectionService) {
			testHost = "cps-" + serverId + ".relay.example";
		}
		if (testHost.isEmpty()) {
			setServiceSwitchChecked(false);
			Intent startSettings = new Intent(this, SettingsActivity.class);
			startActivity(startSettings);
		} else {
			new GateFilterTask().executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
		}
	}

	/**
	 * Needs the camera permission, so it is only reached from onRequestPermissionsResult with code
	 * 7. It passes the server and freshly encoded credentials to the capture screen.
	 */
	void openCameraCapture() {
		String authData = authUser + ":" + authPassword;
		byte[] data = Base64.encode(authData.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		String authInfo = new String(data);
		Intent intent = new Intent(this, CameraCaptureActivity.class);
		intent.putExtra("server_address", serverAddress);
		intent.putExtra("http_port", httpPort);
		intent.putExtra("auth_info", authInfo);
		startActivity(intent);
	}

	/**
	 * Wraps the event in the same JSON shape that the service sends ("MSG", "TYPE", "TIMESTAMP",
	 * the last being milliseconds times 1000), so local events go through handleLogLine like
	 * service log lines.
	 */
	void logEvent(int eventType, String eventText) {
		// build a message in the JSON format of the log
		long ts = Calendar.getInstance().getTimeInMillis() * 1000;
		String text = "{\"MSG\":\"" + eventText + "\",\"TYPE\":" + Integer.toString(eventType) + ",\"TIMESTAMP\":" + ts + "}";
		handleLogLine(text);
	}

	/**
	 * Parses one JSON log line and updates the service and VPN node status from the text of its
	 * "MSG" field. It also records received plates and then redraws. A line that is not valid JSON
	 * is logged and dropped before any status changes.
	 */
	void handleLogLine(String line) {
		JSONObject ev = null;
		try {
			ev = new JSONObject(line);
		} catch (Exception ex) {
			Log.e("Error", ex.getMessage());
			return;
		}
		String msg = ev.optString("MSG");
		Log.d("LogInfo", msg);
		// check for errors
		if (msg.contains("SITE")) {
			// A "SITE" message marks the service authenticated and returns at once, so VPN and
			// plate parsing are skipped for that line.
			serviceStatusResId = R.string.authenticated;
			checkStatus(findViewById(R.id.alertsList));
			return;
		}
		// These checks are not exclusive; when a message matches several of them, the last match
		// decides the status.
		if (msg.contains("QUIT")) {
			serviceStatusResId = R.string.disconnected;
		}
		if (msg.contains("Connection closed")) {
			serviceStatusResId = R.string.connection_status_quit;
		}
		// "Login" with "FAILED" anywhere in the message means auth_error, and any other "Login"
		// message means authenticated.
		if (msg.contains("Login")) {
			if (msg.contains("FAILED")) {
				serviceStatusResId = R.string.auth_error;
			} else {
				serviceStatusResId = R.string.authenticated;
			}
		}
		// additional error checks
		if (msg.equals("VPN_STATUS")) {
			// VPN_STATUS lines carry "result" and "last_query". "ok" with last_query "ok" gives
			// authenticated, "ok" with last_query "error" gives unauthenticated, and "ok" with
			// anything else gives inaccessible. "not configured" with last_query "ok" gives
			// authenticated, and with anything else -1, which hides the node. Any other result
			// leaves the VPN status as it was.
			String vpnLastQuery = ev.optString("last_query");
			String vpnResult = ev.optString("result");
			if (vpnResult.equals("authentication error")) {
				vpnStatusResId = R.string.auth_error;
			} else if (vpnResult.equals("not configured")) {
				if (vpnLastQuery.equals("ok")) {
					vpnStatusResId = R.string.authenticated;
				} else {
					vpnStatusResId = -1;
				}
			} else if (vpnResult.equals("not connected")) {
				vpnStatusResId = R.string.connection_status_unauthenticated;
			} else if (vpnResult.equals("ok")) {
				if (vpnLastQuery.equals("ok")) {
					vpnStatusResId = R.string.authenticated;
				} else if (vpnLastQuery.equals("error")) {
					vpnStatusResId = R.string.connection_status_unauthenticated;
				} else {
					vpnStatusResId = R.string.inaccessible;
				}
			}
			Log.i("VPN_Status", vpnLastQuery + " " + vpnResult);
		}
		// check connection messages and change resource ID
		final String strReceipt = "Targa ricevuta: ";
		// A message such as "Targa ricevuta: AB123CD" stores "AB123CD" as lastReceipt, appends it
		// to the history and counts it. The history then drops its oldest entries until at most 20
		// remain.
		int receiptIndex = msg.indexOf(strReceipt);
		if (receiptIndex >= 0) {
			serviceStatusResId = R.string.authenticated;
			checkStatus(findViewById(R.id.alertsList));
			// store the car plate from the message
			AlertListActivity.lastReceipt = msg.substring(receiptIndex + strReceipt.length());
			AlertListActivity.receipts.add(lastReceipt);
			// keep only the last 20 car plates
			while (AlertListActivity.receipts.size() > 20) {
				AlertListActivity.receipts.remove(0);
			}
			AlertListActivity.receiptCount++;
		}
		// Always redraws at the end, even when no status changed.
		checkStatus(findViewById(R.id.alertsList));
	}

	/**
	 * Reloads the list and syncs the switch with whether AlertService is running. It returns early
	 * when the list fragment is absent, so the switch is not updated then.
	 */
	protected void refreshAlertList() {
		AlertListFragment fragment = (AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list);
		if (fragment == null) {
			return;
		}
		fragment.reloadAlerts();
		setServiceSwitchChecked(isServiceRunning(getApplicationContext()));
	}

	/**
	 * Dims a view to 0.7 alpha for "disabled" instead of disabling it; null views, absent from the
	 * current layout, are skipped.
	 */
	public void setViewEnabled(View view, boolean enabled) {
		if (view != null) {
			view.setAlpha(enabled ? 1.0f : 0.7f);
		}
	}

	/**
	 * Sets the service switch on the filter/status fragment when it is the entry under
	 * R.id.listFragment, otherwise on the list fragment; layouts without serviceSwitch are left
	 * untouched.
	 */
	public void setServiceSwitchChecked(boolean checked) {
		SwitchCompat serviceSwitch = findViewById(twoPane ? R.id.relax_switch : R.id.alertSwitch);
		if (serviceSwitch == null) {
			return;
		}
		Fragment statusFragment = getSupportFragmentManager().findFragmentById(R.id.listFragment);
		if (statusFragment instanceof AlertFilterFragment) {
			((AlertFilterFragment) statusFragment).setSwitchChecked(checked);
		} else {
			AlertListFragment alertListFragment = (AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list);
			if (alertListFragment != null) {
				alertListFragment.setSwitchChecked(checked);
			}
		}
	}

	/**
	 * -1 means no alert selected; onAlertChanged compares incoming ids with this to toggle a
	 * selection off.
	 */
	private long selectedAlertId = -1;

	/**
	 * Forwards an alert update to the details fragment only when the list exists and
	 * AlertDetailsFragment.hasActiveCount() is true and the side pane holds the details; otherwise
	 * the update is dropped.
	 */
	public void onAlertUpdated(int id, String info) {
		if (getSupportFragmentManager().findFragmentById(R.id.alert_list) == null) {
			return;
		}
		if (!com.talvavan.raltenix.AlertDetailsFragment.hasActiveCount()) {
			return;
		}
		// In portrait the details are in AlertDetailActivity, not in this side pane.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.listFragment);
		if (fragment instanceof AlertDetailsFragment)
			((AlertDetailsFragment) fragment).onAlertUpdated(id, info);
	}

	/**
	 * Redraws the status panel, the counters and the data usage from the shared status fields. A
	 * node counts as enabled only when AlertService is running and its status id is not -1.
	 */
	public void checkStatus(View view) {
		// Only an authenticated central status keeps the sub-statuses, and an unset service status
		// then shows as inactive. Any other central status resets the service and VPN nodes and
		// clears the last plate.
		if (statusResId == R.string.authenticated) {
			if (serviceStatusResId == -1) {
				serviceStatusResId = R.string.inactive;
			}
		} else {
			vpnStatusResId = -1;
			serviceStatusResId = -1;
			lastReceipt = "";
		}
		View statusView = ((AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list)).getCurrentView();
		ImageView centralNode = statusView.findViewById(R.id.statusImage);
		ImageView serviceNode = statusView.findViewById(R.id.networkImage1);
		ImageView vpnNode = statusView.findViewById(R.id.networkImage3);
		TextView centralText = statusView.findViewById(R.id.firstLineText);
		TextView centralCaption = statusView.findViewById(R.id.firstLineCaptionText);
		TextView serviceText = statusView.findViewById(R.id.networkText1);
		TextView serviceCaption = statusView.findViewById(R.id.networkCaptionText1);
		TextView vpnText = statusView.findViewById(R.id.networkText3);
		TextView vpnCaption = statusView.findViewById(R.id.networkCaptionText3);
		// Asked once per redraw; every node and the text colour depend on it.
		boolean serviceRunning = isServiceRunning(AlertListActivity.this);
		int colorId = R.color.formDisabledColor;
		if (serviceRunning) {
			colorId = R.color.formEnabledColor;
		}
		TextView statusText = findViewById(R.id.statusLineText);
		if (statusText != null) {
			// While a last plate is known it replaces the central status text, and with no status
			// at all the line reads service_idle.
			if (statusResId != -1) {
				if (lastReceipt.isEmpty()) {
					statusText.setText(getResources().getString(statusResId).toLowerCase());
				} else {
					statusText.setText(getResources().getString(R.string.last_receipt) + " " + lastReceipt);
				}
			} else {
				statusText.setText(getResources().getString(R.string.service_idle));
			}
			statusText.setTextColor(ContextCompat.getColor(this, colorId));
		}
		TextView receiptsText = findViewById(R.id.receiptsText);
		if (receiptsText != null) {
			receiptsText.setText(getResources().getString(R.string.receipts_count) + ": " + Integer.toString(receiptCount));
			receiptsText.setTextColor(ContextCompat.getColor(this, colorId));
		}
		TextView alertsText = findViewById(R.id.alertsText);
		if (alertsText != null) {
			alertsText.setText(getResources().getString(R.string.alerts_count) + ": " + Integer.toString(alertCount));
			alertsText.setTextColor(ContextCompat.getColor(this, colorId));
		}
		TextView usageText = findViewById(R.id.usageText);
		if (usageText != null) {
			usageText.setText(getResources().getString(R.string.data_usage_bytes) + ": " + formatBytes(dataUsageBytes));
			usageText.setTextColor(ContextCompat.getColor(this, colorId));
		}
		// For example, a running service with statusResId -1 draws the central node dimmed; a
		// stopped service dims every node whatever its status.
		boolean centralEnabled = serviceRunning && statusResId != -1;
		setViewEnabled(centralNode, centralEnabled);
		setViewEnabled(centralCaption, centralEnabled);
		setViewEnabled(centralText, centralEnabled);
		boolean serviceEnabled = serviceRunning && serviceStatusResId != -1;
		setViewEnabled(serviceNode, serviceEnabled);
		setViewEnabled(serviceCaption, serviceEnabled);
		setViewEnabled(serviceText, serviceEnabled);
		boolean vpnEnabled = serviceRunning && vpnStatusResId != -1;
		setViewEnabled(vpnNode, vpnEnabled);
		setViewEnabled(vpnCaption, vpnEnabled);
		setViewEnabled(vpnText, vpnEnabled);
		if (centralEnabled) {
			if (centralText != null) {
				centralText.setText(getResources().getString(statusResId).toLowerCase());
			}
			// Central image: authenticated shows on; connecting, inactive and waiting show wait;
			// any other status shows failed.
			if (statusResId == R.string.authenticated) {
				centralNode.setImageResource(R.drawable.status_on);
			} else if (statusResId != R.string.connection_status_connecting && statusResId != R.string.inactive && statusResId != R.string.connection_status_waiting) {
				centralNode.setImageResource(R.drawable.status_failed);
			} else {
				centralNode.setImageResource(R.drawable.status_wait);
			}
		} else {
			// When the node is disabled, forbidden, auth and TLS errors still show failed with
			// their text, so these errors stay visible after the service is stopped; everything
			// else shows off and inactive.
			if (statusResId != R.string.forbidden_access && statusResId != R.string.auth_error && statusResId != R.string.tls_error) {
				if (centralNode != null) {
					centralNode.setImageResource(R.drawable.status_off);
				}
				if (centralText != null) {
					centralText.setText(getResources().getString(R.string.inactive).toLowerCase());
				}
			} else {
				if (centralNode != null) {
					centralNode.setImageResource(R.drawable.status_failed);
				}
				if (centralText != null) {
					centralText.setText(getResources().getString(statusResId).toLowerCase());
				}
			}
		}
		if (serviceEnabled) {
			if (serviceText != null) {
				serviceText.setText(getResources().getString(serviceStatusResId).toLowerCase());
			}
			// Service image: authenticated shows on, disconnected or inactive shows wait, and any
			// other status shows failed.
			if (serviceStatusResId == R.string.authenticated) {
				serviceNode.setImageResource(R.drawable.status_on);
			} else if (serviceStatusResId != R.string.disconnected && serviceStatusResId != R.string.inactive) {
				serviceNode.setImageResource(R.drawable.status_failed);
			} else {
				serviceNode.setImageResource(R.drawable.status_wait);
			}
		} else {
			if (serviceNode != null) {
				serviceNode.setImageResource(R.drawable.status_off);
			}
			if (serviceText != null) {
				serviceText.setText(getResources().getString(R.string.inactive).toLowerCase());
			}
		}
		if (vpnEnabled) {
			if (vpnText != null) {
				vpnText.setText(getResources().getString(vpnStatusResId).toLowerCase());
			}
			// The VPN node has no wait state: anything but authenticated shows failed.
			if (vpnStatusResId == R.string.authenticated) {
				vpnNode.setImageResource(R.drawable.status_on);
			} else {
				vpnNode.setImageResource(R.drawable.status_failed);
			}
		} else {
			if (vpnNode != null) {
				vpnNode.setImageResource(R.drawable.status_off);
			}
			if (vpnText != null) {
				vpnText.setText(getResources().getString(R.string.inactive).toLowerCase());
			}
		}
	}

	/**
	 * Asks the system only when the permission is missing. When it is already granted,
	 * onRequestPermissionsResult is called directly with a granted result, so the caller's
	 * follow-up (for example opening the camera for code 7) runs in both cases.
	 */
	public void requestPermission(String permission, int code) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{permission}, code);
		} else {
			onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
		}
	}

	/**
	 * Handles an intent carrying an alert "_id", from a notification or forwarded by onCreate.
	 * When no details fragment is active the alert is selected; otherwise only the list is
	 * refreshed. Either way the alert counter goes up and the data usage is re-read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (getSupportFragmentManager().findFragmentById(R.id.alert_list) != null) {
			// A missing "_id" gives -1, which selects nothing.
			if (!com.talvavan.raltenix.AlertDetailsFragment.hasActiveCount()) {
				long alertId = intent.getLongExtra("_id", -1);
				Log.w("AlertList", "Opening notification: " + Long.toString(alertId));
				((AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list)).selectAlert((int) alertId);
				// With "notifications_pause_on_open" set, the same intent is sent again with its
				// action set to AUDIBLE_NOTIFY.
				if (pauseOnOpen) {
					intent.setAction("com.talvavan.raltenix.AlertService.AUDIBLE_NOTIFY");
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
			} else {
				// change the view to the list view
				refreshAlertList();
			}
		}
		// increment the local alerts count when a new alert is received
		alertCount++;
		// cache must already exist here, which is why onCreate builds it before forwarding the
		// launch intent to this method.
		dataUsageBytes = cache.sizeBytes();
	}

	/**
	 * Codes: 7 camera, 8 external storage, 9 and 10 location, 11 notifications. Code 11 and
	 * unknown codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			// Camera granted opens the capture screen; denied shows a toast.
			case 7:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openCameraCapture();
				} else {
					Toast.makeText(getApplicationContext(), R.string.toast_cameraPermissionNeeded, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			// When storage is denied the user is asked again; "yes" calls requestPermission with
			// code 8 once more, so this can repeat until the user grants it or answers "no".
			case 8: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// leave it and continue
					break;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				builder.setTitle(R.string.widescreen_required);
				builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int i) {
						requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 8);
					}
				});
				builder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int i) {
						dlg.cancel();
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			break;
			// Location results need no action either way.
			case 9:
			case 10:{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// leave it and continue
					return;
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	// refreshes the server status in the background
	private class StatusRefreshTask extends BackgroundTask {
		/**
		 * Refreshes the server status off the main thread. The application context is taken in
		 * onPreExecute on the calling thread before doInBackground uses it.
		 */
		Context appContext = null;

		@Override
		protected Object doInBackground(Object[] params) {
			return refreshStatus((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onRefreshFinished((Void) result);
		}

		@Override
		protected void onPreExecute() {
			appContext = AlertListActivity.this.getApplicationContext();
		}

		/**
		 * Any failure of the status refresh is swallowed, and the task always returns null; its
		 * post-execute step does nothing.
		 */
		protected Void refreshStatus(Void... voids) {
			try {
				AlertService.refreshServerStatus(appContext);
			} catch (Throwable throwable) {
				// ignore
			}
			return null;
		}

		protected void onRefreshFinished(Void result) {}
	}

	/**
	 * Shows a progress dialog, fetches the gate list off the main thread, then shows either an
	 * error dialog or a multi-choice gate filter dialog that saves "gates_filter" and notifies the
	 * service.
	 */
	private class GateFilterTask extends BackgroundTask  {
		// local stuff while performing
		private RalteNixDialog progressDialog;

		/**
		 * The progress dialog is created here so that showGates can dismiss it when the fetch
		 * completes.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = RalteNixDialog.create(
							AlertListActivity.this,
							AlertListActivity.this.getResources().getString(R.string.reloading_gates),
							AlertListActivity.this.getResources().getString(R.string.please_wait_while_loading),
							true,
							false
			);
		}

		private static void ignoreListClick(DialogInterface dialog, int which) {
			return;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchGates((Void[]) params);
		}

		// fetch the gates list from the service
		protected AlertService.GateInfo[] fetchGates(Void... voids) {
			// StrictMode is relaxed to permit all operations on the worker thread before the gate
			// fetch runs.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			return AlertService.fetchGatesList(AlertListActivity.this.getApplicationContext());
		}

		@Override
		protected void onPostExecute(Object result) {
			showGates((AlertService.GateInfo[]) result);
		}

		// show the gates filter dialog on the main thread
		protected void showGates(AlertService.GateInfo[] gates) {
			// close the progress dialog
			progressDialog.dismiss();
			// The progress dialog closes before the result is checked, so it goes away on every
			// outcome.
			navTitles.clear();
			navTitles.add(AlertListActivity.this.getResources().getString(R.string.alert_list_title));
			// A null or empty list shows no_gates_found. A list whose first entry is named "error"
			// is an error report, with the reason in the second entry: "authentication_failed" and
			// "password change required" get their own messages, and anything else gets the
			// generic one.
			if (gates != null && gates.length > 0) {
				super.onPostExecute(gates);
				// a first gate named "error" signals an error
				if (gates[0].name.equals("error") == true) {
					// format the error message depending upon the result
					int messageId = R.string.gates_error_text;
					if (gates.length >= 2) {
						if (gates[1].name.equals("authentication_failed")) {
							messageId = R.string.gates_auth_failed;
						} else if (gates[1].name.equals("password change required")) {
							messageId = R.string.password_change_required_error;
						} else {
							// use the default error message
						}
					}
					new AlertDialog.Builder(AlertListActivity.this, R.style.AlertDialogTheme).setTitle(R.string.gates_list).setMessage(AlertListActivity.this.getString(messageId)).setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> ignoreListClick(dialog, which)).show();
				} else {
					// build the list of gates
					List<CharSequence> gateItems = new ArrayList();
					// the first item selects all gates
					CharSequence firstItem = Html.fromHtml(AlertListActivity.this.getResources().getString(R.string.gate_all));
					gateItems.add(firstItem);
					// Item 0 is "All"; each gate follows with grey, struck-through text when
					// offline, so dialog index i matches gates[i - 1].
					for (AlertService.GateInfo gate : gates) {
						CharSequence nextItem;
						if (gate.online) {
							nextItem = Html.fromHtml("<span style='background-color: white; color: black;'>" + gate.name + "</span>");
						} else {
							nextItem = Html.fromHtml("<span style='background-color: white; color: gray; text-decoration: line-through;'>" + gate.name + "</span>");
						}
						gateItems.add(nextItem);
					}
					// show the dialog with multiple items. Compute which items are currently selected
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AlertListActivity.this);
					// "gates_filter" holds comma-separated gate names, and an empty value means
					// all gates.
					String currentFilter = prefs.getString("gates_filter", "").trim();
					String[] currentGates = currentFilter.split(",");
					// One more slot than gates, for "All". For example, gates A, B, C with filter
					// "A,C" give [false, true, false, true], while an empty filter gives all true.
					final boolean[] gatesChecks = new boolean[gates.length + 1];
					int index = 1;
					boolean selectAll = currentFilter.isEmpty() == true;
					for (AlertService.GateInfo gate : gates) {
						String gateName = gate.name;
						boolean checked = selectAll;
						if (!checked) {
							for (String name : currentGates) {
								if (name.equals(gateName)) {
									checked = true;
									break;
								}
							}
						}
						gatesChecks[index] = checked;
						index++;
					}
					// set All flag if no gates are currently selected
					gatesChecks[0] = selectAll;
					// allow changing the gates filter
					final CharSequence[] checkItems = gateItems.toArray(new CharSequence[gateItems.size()]);
					AlertDialog.Builder builder = new AlertDialog.Builder(AlertListActivity.this, R.style.AlertDialogTheme);
					// The toggle handler keeps "All" in step with the other items, the positive
					// button saves the filter, and the negative button only closes the dialog.
					builder.setTitle(R.string.gates_list).setMultiChoiceItems(checkItems, gatesChecks, (dialog, which, isChecked) -> onGateItemToggled(checkItems, gatesChecks, dialog, which, isChecked)).setPositiveButton(R.string.option_yes, (dialog, which) -> saveGateFilter(checkItems, prefs, dialog, which)).setNegativeButton(R.string.option_no, (dialog, which) -> cancelDialog(dialog, which));
					builder.create();
					builder.show();
				}
			} else {
				// show a message - no gates loaded
				new AlertDialog.Builder(AlertListActivity.this, R.style.AlertDialogTheme).setTitle(R.string.gates_list).setMessage(AlertListActivity.this.getString(R.string.no_gates_found)).setCancelable(false).setPositiveButton(R.string.button_ok, (dialog, which) -> ignoreListClick(dialog, which)).show();
			}
		}

		/**
		 * Checking "All" checks every gate and unchecking it clears them all, in both the array
		 * and the visible list. Touching any single gate only unchecks "All" in the list view.
		 */
		private static void onGateItemToggled(CharSequence[] checkItems, boolean[] gatesChecks, DialogInterface dialog, int which, boolean isChecked) {
			// the first item checks or unchecks all others
			if (which == 0) {
				int i = 1;
				if (isChecked == true) {
					for (; i < checkItems.length; ++i) {
						gatesChecks[i] = true;
						((AlertDialog) dialog).getListView().setItemChecked(i, true);
					}
				} else {
					for (; i < checkItems.length; ++i) {
						gatesChecks[i] = false;
						((AlertDialog) dialog).getListView().setItemChecked(i, false);
					}
				}
			} else {
				// in other cases disable the All flag
				((AlertDialog) dialog).getListView().setItemChecked(0, false);
			}
		}

		/**
		 * Builds the filter from the list view's checked positions. With "All" checked the filter
		 * is saved empty, meaning no filtering; otherwise the checked item texts are joined with
		 * commas, for example "A,C".
		 */
		private void saveGateFilter(CharSequence[] checkItems, SharedPreferences prefs, DialogInterface dialog, int which) {
			// construct a comma separated list of gates selected for filtering
			SparseBooleanArray selectedItems = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
			// check that the gate '0' has not been selected
			String newFilter = "";
			if (selectedItems.get(0) == false) {
				// create the filter list
				for (int i = 1; i < checkItems.length; ++i) {
					boolean checked = selectedItems.get(i);
					if (checked) {
						if (newFilter.isEmpty() == false) {
							newFilter += ",";
						}
						newFilter += checkItems[i];
					}
				}
			}
			// save it in the preferences
			SharedPreferences.Editor edit = prefs.edit();
			// commit() writes synchronously, so the service reads the new value when the config
			// broadcast below reaches it.
			edit.putString("gates_filter", newFilter);
			edit.commit();
			// notify the alert service that things have changed
			Intent broadcastIntent = new Intent("com.talvavan.raltenix.AlertService.SERVICE_CONFIG_CHANGED");
			// Sends the same SERVICE_CONFIG_CHANGED action that configChangedReceiver listens for,
			// so while started this activity also reloads its own authentication.
			LocalBroadcastManager.getInstance(AlertListActivity.this).sendBroadcast(broadcastIntent);
			// refresh the status text
			Fragment statusFragment = AlertListActivity.this.getSupportFragmentManager().findFragmentById(R.id.listFragment);
			// Whichever fragment hosts the filter display is refreshed: the filter/status fragment
			// when shown, otherwise the list's switch.
			if (statusFragment instanceof AlertFilterFragment) {
				((AlertFilterFragment) statusFragment).updateFilterView();
			} else {
				AlertListFragment listFragment = (AlertListFragment) AlertListActivity.this.getSupportFragmentManager().findFragmentById(R.id.alert_list);
				if (listFragment != null) {
					listFragment.refreshSwitch();
				}
			}
		}

		private static void cancelDialog(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}

	// executed in a background task
	// UI updates must happen in onPostExecute method
	class StopServiceTask extends BackgroundTask {
		/**
		 * Stops AlertService in the background while a "disconnecting" progress dialog is shown,
		 * then redraws status and list on the main thread.
		 */
		private RalteNixDialog progressDialog;
		/**
		 * When true, onServiceStopped wipes all statuses and counters. The error handlers pass
		 * false so the error status they set stays on screen.
		 */
		private boolean resetState;

		StopServiceTask() {
			progressDialog = null;
			resetState = true;
		}

		/**
		 * The argument is stored as resetState as given.
		 */
		StopServiceTask(boolean resetState) {
			progressDialog = null;
			this.resetState = resetState;
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = new RalteNixDialog(AlertListActivity.this);
				progressDialog.setMessage(AlertListActivity.this.getResources().getString(R.string.disconnecting));
				progressDialog.show();
			} catch (Throwable e) {
				Log.e(logTag, "StopServiceTask - Unable to find GUI elements(1)");
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return stopInBackground((Void[]) params);
		}

		/**
		 * AlertService.stop() runs first; stopService is called only when the service is still
		 * found running after it.
		 */
		protected Void stopInBackground(Void... params) {
			AlertService.stop();
			Intent serviceIntent = new Intent(AlertListActivity.this, AlertService.class);
			if (isServiceRunning(AlertListActivity.this)) {
				AlertListActivity.this.stopService(serviceIntent);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			onServiceStopped((Void) result);
		}

		// updates the form from the main thread
		protected void onServiceStopped(Void result) {
			// Reset state clears the plate and both counters along with all three status ids, so
			// the panel comes back idle.
			if (resetState) {
				statusResId = serviceStatusResId = vpnStatusResId = -1;
				lastReceipt = "";
				receiptCount = 0;
				alertCount = 0;
			}
			try {
				// close the progress dialog
				progressDialog.dismiss();
				// update the form
				checkStatus(findViewById(R.id.alertsList));
				refreshAlertList();
			} catch (Throwable e) {
				Log.e(logTag, "StopServiceTask - Unable to find GUI elements(2)");
			}
		}
	}

	/**
	 * Last orientation seen, -1 until onCreate sets it. onConfigurationChanged compares against
	 * it, and onAlertChanged uses it to choose the landscape pane behaviour.
	 */
	int orientation = -1;
	/**
	 * Records whether the side pane last showed the live list (true) or the filter/status fragment
	 * (false), so that clearing a selection restores the same one.
	 */
	private boolean showingAlertList = false;

	/**
	 * Toggles the service: starts it when it is not running, otherwise stops it through
	 * StopServiceTask. Returns true only when a start was issued, so the caller can set its switch
	 * to match.
	 */
	public boolean onStartClicked(View view) {
		Intent serviceIntent = new Intent(AlertListActivity.this, AlertService.class);
		// is it not started ?
		if (!isServiceRunning(AlertListActivity.this)) {
			// check connectivity before
			if (AlertService.isNetworkAvailable(getApplicationContext()) == true) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String host = "";
				String address = prefs.getString("server_address", "").trim();
				boolean connectionService = prefs.getBoolean("use_connection_service", false);
				// With the connection service, an invalid server id shows a toast and leaves host
				// empty. The empty-host branch below then opens settings as well.
				if (connectionService) {
					String testServerId = prefs.getString("server_id", "").trim();
					if (!AlertService.isValidServerId(testServerId)) {
						setServiceSwitchChecked(false);
						// show a toast
						Toast.makeText(getApplicationContext(), R.string.constr_incorrect, Toast.LENGTH_LONG).show();
					} else {
						host = testServerId;
					}
				} else {
					host = address;
				}
				// check that the address is not empty
				if (!host.isEmpty()) {
					// raise the waiting connection notification
					statusResId = R.string.connection_status_waiting;
					// statusResId is set to waiting first, so the redraw in refreshAlertList and
					// the logged event already show the pending connection.
					startService(serviceIntent);
					// log in event log
					logEvent(2, getResources().getString(R.string.connection_status_waiting));
					refreshAlertList();
					return true;
				} else {
					setServiceSwitchChecked(false);
					// if the address is empty open the settings activity
					Intent startSettings = new Intent(this, SettingsActivity.class);
					startActivity(startSettings);
					return false;
				}
			} else {
				// show a message
				Toast.makeText(getApplicationContext(), R.string.connectivity_unavailable_text, Toast.LENGTH_LONG).show();
				setServiceSwitchChecked(false);
				return false;
			}
		} else {
			// StopServiceTask() with no argument resets every status and counter.
			new StopServiceTask().executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Order matters: authentication and settings load first, then the cache and database that
	 * later steps use, then the receivers (registered later in onStart), then the layout. The
	 * launch intent is forwarded only after the layout exists, and permissions and the cleanup
	 * timer come last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			String encrypted = com.talvavan.raltenix.BackgroundTask.encrypt("CiccioBenzina");
			String decrypted = com.talvavan.raltenix.BackgroundTask.decrypt(encrypted);
			Log.i(logTag, "decrypted: " + decrypted);
		} catch (Throwable err) {
			Log.e(logTag, "Error trying to decrypt: " + com.talvavan.raltenix.BackgroundTask.describeThrowable(err));
		}
		// Set before anything else that runs in this method.
		instance = this;
		// Loads credentials and settings before the layout and database are built.
		loadAuthentication();
		cache = new FileCache(getApplicationContext());
		dataUsageBytes = cache.sizeBytes();
		alertDatabase = new AlertDatabase(getApplicationContext());
		// connect to the database
		alertDatabase.open();
		// Created once per activity instance; onStart and onStop register and unregister these
		// same objects.
		connectedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean connected = intent.getBooleanExtra("connected", false);
				updateConnectedState(connected);
			}
		};
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A disconnected status always applies and clears the last plate. Any other status
				// is logged only when it differs from the current one, so repeated notifications
				// do not flood the event log.
				int newStatusResourceId = intent.getIntExtra("status", -1);
				alertCount = intent.getIntExtra("total_alerts", 0);
				if (newStatusResourceId == R.string.disconnected) {
					AlertListActivity.this.statusResId = newStatusResourceId;
					lastReceipt = "";
				}
				if (AlertListActivity.this.statusResId != newStatusResourceId && newStatusResourceId != R.string.disconnected) {
					AlertListActivity.this.statusResId = newStatusResourceId;
					logEvent(2, getResources().getString(AlertListActivity.this.statusResId));
				}
				checkStatus(findViewById(R.id.alertsList));
			}
		};
		forbiddenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AlertListActivity.this.onForbidden();
			}
		};
		sslErrorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AlertListActivity.this.onSslError();
			}
		};
		notAuthorizedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AlertListActivity.this.onAuthError();
			}
		};
		secureErrorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AlertListActivity.this.onSecureConnectionError();
			}
		};
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AlertListActivity.this.onConnectivityUnavailable();
			}
		};
		// A settings change reloads credentials and settings; with "always_ask_auth" and no
		// session, this may bring up the login dialog again.
		configChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// reload the authentication string
				AlertListActivity.this.loadAuthentication();
				Log.i(getClass().getName(), "Config changed - log service restarted");
			}
		};
		newAlertReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AlertListActivity.this.refreshAlertList();
			}
		};
		alertUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int id = intent.getIntExtra("alert_id", -1);
				String info = intent.getStringExtra("alert_info");
				// Updates with a negative id or empty info are ignored.
				if (id >= 0 && !info.isEmpty()) {
					AlertListActivity.this.onAlertUpdated(id, info);
				}
			}
		};
		logReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String logMessage = intent.getStringExtra("log");
				AlertListActivity.this.handleLogLine(logMessage);
			}
		};
		messagesReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Takes the current message list from AlertService and hands it to the list
				// fragment, if present.
				ArrayList alerts = AlertService.copyMessages();
				AlertListFragment alertFragment = (AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list);
				if (alertFragment != null) {
					alertFragment.setAlerts(alerts);
				}
			}
		};
		// Same error steps as onSecureConnectionError, with constr_incorrect as the status.
		wrongServerIdReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// destroy the connection
				setServiceSwitchChecked(false);
				// show a toast
				Toast.makeText(getApplicationContext(), R.string.constr_incorrect, Toast.LENGTH_LONG).show();
				if (isServiceRunning(getApplicationContext())) {
					new StopServiceTask(false).executeOnExecutor(BackgroundTask.defaultExecutor, new Void[0]);
				}
				// log in the event log
				handleLogLine("Incorrect server ID");
				statusResId = R.string.constr_incorrect;
				checkStatus(findViewById(R.id.alertsList));
			}
		};
		// build the layout
		setupLayout(orientation = getResources().getConfiguration().orientation);
		// A launch intent carrying "_id" is treated like a notification tap and handled by
		// onNewIntent.
		final Intent intent = getIntent();
		if (intent.hasExtra("_id")) {
			onNewIntent(intent);
		}
		// check for the writing permission as required for file management
		if (Build.VERSION.SDK_INT < 29) {
			requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 8);
		}
		// Each request goes through requestPermission. Storage is asked only below API 29, and the
		// rest on every launch, with codes that onRequestPermissionsResult maps to its own
		// handling.
		requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 10);
		requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 9);
		// ask for permission to post notifications (it should be requested explicitly)
		requestPermission(Manifest.permission.POST_NOTIFICATIONS, 11);
		// after 30 seconds start cleanup every 5 minutes
		cleanupTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread every five minutes after an initial 30 seconds, using
				// the keepDays value current at each run.
				HistoryCleanupIntentService.startDeleteByDays(AlertListActivity.this.getApplicationContext(), AlertListActivity.this.keepDays);
			}
		}, TimeUnit.SECONDS.toMillis(30), TimeUnit.MINUTES.toMillis(5));
	}

	/**
	 * The QR item asks for the camera permission, which leads on to openCameraCapture. The visura
	 * item opens the request dialog for the selected plate, which may be empty or null when
	 * nothing was selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_qr:
				requestPermission(Manifest.permission.CAMERA, 7);
				return true;
			case R.id.action_settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_visus:
				startVisuraRequest(AlertListActivity.this, true, this.selectedCarplate, "");
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inflates the layout and configures it for the orientation: two panes with a status fragment
	 * in landscape, a single pane in portrait. It then sets up the toolbar, refreshes the list and
	 * tells the service the activity is ready.
	 */
	void setupLayout(int newOrientation) {
		setContentView(R.layout.activity_alerts);
		// Landscape turns on the list's choice mode and puts the filter/status fragment in the
		// side pane, reusing the existing one when present.
		if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			twoPane = true;
			((AlertListFragment) getSupportFragmentManager().findFragmentById(R.id.alert_list)).setChoiceModeEnabled(true);
			// refresh the status fragment on rotation
			AlertFilterFragment statusFragment = getStatusFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, statusFragment).commit();
		} else {
			twoPane = false;
		}
		Toolbar toolbar = findViewById(R.id.toolBar);
		Menu menu = toolbar.getMenu();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The QR item appears only with "register_ocr_service"; onPrepareOptionsMenu applies the
		// same rule to the options menu.
		boolean ocrSync = prefs.getBoolean("register_ocr_service", false);
		menu.findItem(R.id.action_qr).setVisible(ocrSync);
		toolbar.setOnMenuItemClickListener(toolbarMenuItem -> {
			onOptionsItemSelected(toolbarMenuItem);
			return true;
		});
		// Refreshing here syncs the switch with the service state as soon as the layout exists.
		refreshAlertList();

		orientation = newOrientation;
		// Called last, once the layout and orientation are set.
		AlertService.requestVpnCheck();
	}

	/**
	 * Shows live alerts in the side pane. The host comes from the plain address or, with the
	 * connection service, from server_id. An invalid id or an empty address opens settings
	 * instead, and the selection is cleared only when the live list is shown.
	 */
	public void showAlertsList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String host = prefs.getString("server_address", "").trim();
		boolean connectionService = prefs.getBoolean("use_connection_service", false);
		if (connectionService) {
			// The stored server_id is read here, with the previous field value as the fallback.
			serverId = prefs.getString("server_id", serverId).trim();
			if (!AlertService.isValidServerId(serverId)) {
				setServiceSwitchChecked(false);
				Intent startSettings = new Intent(this, SettingsActivity.class);
				startActivity(startSettings);
				return;
			} else {
				useHttps = true;
				host = "cps-" + serverId + ".relay.example";
			}
		}
		// check that the address is not empty
		if (!host.isEmpty()) {
			// Remembered so that onAlertChanged returns to this live list when a selection is
			// cleared in landscape.
			showingAlertList = true;
			Fragment listFragment = new LiveAlertFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, listFragment).commit();
			selectedCarplate = "";
			selectedAlertId = -1;
		} else {
			setServiceSwitchChecked(false);
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Reuses the existing filter/status fragment when it is already shown.
	 */
	public void showStatusFragment() {
		showingAlertList = false;
		AlertFilterFragment filterFragment = getStatusFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, filterFragment).commit();
	}

	/**
	 * Re-evaluated each time the menu is prepared, so a settings change to "register_ocr_service"
	 * takes effect on the next menu display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean ocrSync = prefs.getBoolean("register_ocr_service", false);
		menu.findItem(R.id.action_qr).setVisible(ocrSync);
		return true;
	}

	/**
	 * Refreshing on every resume re-syncs the list and switch after settings or detail screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshAlertList();
	}

	/**
	 * Acquires the session and registers the receivers created in onCreate. While the activity is
	 * visible it keeps the screen on, and when the service is already running it asks for a fresh
	 * status.
	 */
	@Override
	protected void onStart() {
		// onStop releases the session to match this acquire, so the two calls come in pairs.
		UserSession.acquire("AlertListActivity/Start");
		super.onStart();
		// register broadcast receivers to react to the service notifications
		LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(this);
		// Each receiver is matched to one AlertService action; onStop must unregister the same
		// set.
		localBroadcaster.registerReceiver(connectedReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.SERVICE_CONNECTED"));
		localBroadcaster.registerReceiver(statusReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.SERVICE_STATUS_NOTIFY"));
		localBroadcaster.registerReceiver(forbiddenReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.FORBIDDEN_RECEIVED"));
		localBroadcaster.registerReceiver(secureErrorReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.SECURE_CONNECTION_ERROR"));
		localBroadcaster.registerReceiver(notAuthorizedReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.NOT_AUTHORIZED_RECEIVED"));
		localBroadcaster.registerReceiver(configChangedReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.SERVICE_CONFIG_CHANGED"));
		localBroadcaster.registerReceiver(newAlertReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.NEW_ALERT_RECEIVED"));
		localBroadcaster.registerReceiver(alertUpdateReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.ALERT_UPDATE_RECEIVED"));
		localBroadcaster.registerReceiver(sslErrorReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.SSL_NOT_ALLOWED_RECEIVED"));
		localBroadcaster.registerReceiver(logReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.LOG_INFO_NOTIFY"));
		localBroadcaster.registerReceiver(messagesReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.BROADCAST_MESSAGES_NOTIFY"));
		localBroadcaster.registerReceiver(connectivityReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.CONNECTIVITY_UNAVAILABLE"));
		localBroadcaster.registerReceiver(wrongServerIdReceiver, new IntentFilter("com.talvavan.raltenix.AlertService.INCORRECT_SERVER_ID"));
		// prevent auto lock
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// ping current service status
		if (isServiceRunning(this)) {
			// log that the status is being requested
			logEvent(2, getResources().getString(R.string.authenticating));
			// The status request goes out after the receivers above are registered, so the reply
			// is not missed.
			Intent requestIntent = new Intent("com.talvavan.raltenix.AlertService.SERVICE_STATUS_REQUEST");
			LocalBroadcastManager.getInstance(this).sendBroadcast(requestIntent);
		}
	}

	/**
	 * Undoes onStart in the same order: releases the session, unregisters every receiver and
	 * clears the keep-screen-on flag.
	 */
	@Override
	protected void onStop() {
		// Paired with the acquire in onStart.
		UserSession.release("AlertsListActivity/Stop", getApplicationContext());

		LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(this);
		localBroadcaster.unregisterReceiver(this.connectedReceiver);
		localBroadcaster.unregisterReceiver(this.statusReceiver);
		localBroadcaster.unregisterReceiver(this.forbiddenReceiver);
		localBroadcaster.unregisterReceiver(this.secureErrorReceiver);
		localBroadcaster.unregisterReceiver(this.notAuthorizedReceiver);
		localBroadcaster.unregisterReceiver(this.configChangedReceiver);
		localBroadcaster.unregisterReceiver(this.newAlertReceiver);
		localBroadcaster.unregisterReceiver(this.alertUpdateReceiver);
		localBroadcaster.unregisterReceiver(this.sslErrorReceiver);
		localBroadcaster.unregisterReceiver(this.logReceiver);
		localBroadcaster.unregisterReceiver(this.messagesReceiver);
		localBroadcaster.unregisterReceiver(this.connectivityReceiver);
		localBroadcaster.unregisterReceiver(this.wrongServerIdReceiver);
		// cancel auto lock
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onStop();
	}

	/**
	 * Releases what onCreate started for this instance: the cleanup timer and the database.
	 */
	@Override
	protected void onDestroy() {
		cleanupTimer.cancel();
		alertDatabase.close();
		super.onDestroy();
	}

	/**
	 * The file path reaches showDeleteDialog as its alertFilePath argument, with this activity as the
	 * dialog host.
	 */
	void confirmDeleteAlert(int alertId, String alertFilePath) {
		showDeleteDialog(alertId, alertFilePath, this);
	}

	/**
	 * On confirmation, deletes the file at alertFilePath when the path is non-empty and the file
	 * exists, ignoring any failure. It then deletes the database row, clears the selection and
	 * reloads the list. "no" only closes the dialog.
	 */
	void showDeleteDialog(int alertId, String alertFilePath, Activity activity) {
		new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(R.string.title_confirm_delete).setMessage(R.string.message_confirm_delete).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// delete the file (if any)
				if (!alertFilePath.isEmpty()) {
					try {
						File schermo = new File(alertFilePath);
						if (schermo.exists()) {
							schermo.delete();
						}
					} catch (Throwable e) {

					}
				}
				// delete the alert
				alertDatabase.deleteAlert(alertId);
				// The selection is cleared after the row is gone, so the detail pane is not left
				// on a deleted alert.
				clearSelection();
				refreshAlertList();
			}
		}).setNegativeButton(R.string.option_no, null).show();
	}

	/**
	 * Stores the identifier in the database through saveMessageUuid and removes the matching
	 * message from the service's list; no file is touched here.
	 */
	public void deleteMessage(String messageUuid) {
		alertDatabase.saveMessageUuid(messageUuid);
		AlertService.removeMessage(messageUuid);
	}

	/**
	 * Only changes the stored alert type of that row; the row itself stays.
	 */
	public void updateAlertType(int id, String type) {
		alertDatabase.updateAlertType(id, type);
	}

	/**
	 * Returns the fragment already shown under R.id.listFragment when it is an
	 * AlertFilterFragment, otherwise a new one, so repeated swaps reuse a single instance.
	 */
	AlertFilterFragment getStatusFragment() {
		// reuse the status fragment if it is already shown
		Fragment statusFragment = getSupportFragmentManager().findFragmentById(R.id.listFragment);
		if (statusFragment instanceof AlertFilterFragment) {
			return ((AlertFilterFragment) statusFragment);
		}
		return new AlertFilterFragment();
	}
}
