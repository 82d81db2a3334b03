package com.talvavan.raltenix;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class HistoryCleanupIntentService extends IntentService {
    private static final String ACTION_DELETE_BY_DAYS = "com.talvavan.raltenix.action.DELETE_BY_DAYS";
    private static final String ACTION_DELETE_ALL = "com.talvavan.raltenix.action.DELETE_ALL";

    private static final String EXTRA_DAYS = "com.talvavan.raltenix.extra.DAYS";
    private static final String TAG = "HistoryCleanupService";

    public HistoryCleanupIntentService() {
        super("HistoryCleanupIntentService");
    }

    /**
     * Starts this service to perform action DELETE_ALL. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startDeleteAll(Context context) {
        Intent intent = new Intent(context, HistoryCleanupIntentService.class);
        intent.setAction(ACTION_DELETE_ALL);
        // From Android O onward the background-start limits apply, so the start goes through
        // ServicesStarterService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServicesStarterService.start(context.getApplicationContext(), intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Starts this service to perform action DELETE_BY_DAYS
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startDeleteByDays(Context context, int days) {
        Intent intent = new Intent(context, HistoryCleanupIntentService.class);
        intent.setAction(ACTION_DELETE_BY_DAYS);
        intent.putExtra(EXTRA_DAYS, days);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServicesStarterService.start(context.getApplicationContext(), intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            handleAction(getApplicationContext(), intent);
        }
    }

    /**
     * Handle action DELETE_ALL in the provided background thread with the provided
     * parameters.
     */
    private static void deleteAllHistory(Context context) {
        try {
            Log.i(TAG, "Start deleting all history");

            AlertDatabase db = new AlertDatabase(context.getApplicationContext());
            db.open();
            db.clearAlerts();
            db.close();

            FileCache fileCache = new FileCache(context.getApplicationContext());
            fileCache.clear();

            Log.i(TAG, "Done deleting all history");
        } catch (Throwable t) {
            Log.e(TAG, "Error deleting all " + t.toString());
        }
        // The broadcast is sent even after a failure, so that listeners refresh their lists.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvavan.raltenix.AlertService.NEW_ALERT_RECEIVED"));
    }

    /**
     * Handle action DELETE_BY_DAYS in the provided background thread with the provided
     * parameters.
     */
    private static void deleteHistoryByDays(Context context, int days) {
        try {
            Log.i(TAG, "Start deleting " + days + " days history");

            FileCache fileCache = new FileCache(context.getApplicationContext());
            AlertDatabase db = new AlertDatabase(context.getApplicationContext());
            db.open();

            // days is clamped to the range 1 to 366. Files are deleted before the database rows,
            // because their keys come from those rows.
            if (days < 1) days = 1;
            if (days > 366) days = 366;
            fileCache.deleteFiles(db.getAlertKeys(days));
            db.deleteAlertsOlderThanDays(days);
            db.close();

            Log.i(TAG, "Done deleting " + days + " days history");
        } catch (Throwable t) {
            Log.e(TAG, "Error deleting by days " + t.toString());
        }
        // The broadcast is sent even after a failure, so that listeners refresh their lists.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvavan.raltenix.AlertService.NEW_ALERT_RECEIVED"));
    }


    static void handleAction(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_DELETE_BY_DAYS.equals(action)) {
            // A missing extra defaults to 1 day.
            final int days = intent.getIntExtra(EXTRA_DAYS, 1);
            deleteHistoryByDays(context, days);
        } else if (ACTION_DELETE_ALL.equals(action)) {
            deleteAllHistory(context);
        }
    }
}
