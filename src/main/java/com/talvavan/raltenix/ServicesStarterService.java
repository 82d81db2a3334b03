package com.talvavan.raltenix;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

public class ServicesStarterService extends JobIntentService {
    /**
     * Job id 1 must stay the same for all work enqueued to this service.
     */
    public static void start(Context context, Intent intent) {
        enqueueWork(context, ServicesStarterService.class, 1, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        // An intent with no action starts its service (the alert service at boot) in the foreground.
        if (action == null) {
            ContextCompat.startForegroundService(this, intent);
            return;
        }

        // Actions starting with the DELETE prefix are handled. Any other action is dropped
        // without notice.
        if (action.startsWith("com.talvavan.raltenix.action.DELETE"))
            HistoryCleanupIntentService.handleAction(this.getApplicationContext(), intent);
    }
}
