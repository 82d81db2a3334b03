package com.talvavan.raltenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import standin.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Plays the Android host for the app under Robolectric: starts the launcher activity of the
 * manifest, creates the services and activities that the app starts, takes them through their
 * lifecycle and hands on their results, runs the work enqueued for the JobScheduler, keeps the
 * main looper running and saves a PNG of the screen in front.
 * Run alone (README): mvn -q test -Dtest=AppHost -Dapp.seconds=N [-Dapp.grant=false: permissions not granted]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** Each activity's controller, and the activity that started it for a result with its request code. */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<Activity, Object[]> resultTo = new HashMap<>();

    /** Robolectric's JobScheduler drops the enqueued work; this one keeps it, for the host to hand on as Android would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerKeepingWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> work = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Object[] {job.getService(), item.getIntent()});
            return super.enqueue(job, item);
        }
    }

    public AppHost() {
        JobSchedulerKeepingWork.work.clear();   // a new process has no work of an earlier one
    }

    private static StandInServer server;
    private static Runnable stopper;

    /**
     * The stand-in servers (stubs/server) on this machine, at the ports the app calls, started
     * once; the app's JVM trusts their key pair.
     */
    public static synchronized StandInServer server() throws Exception {
        // Robolectric loads this class once per sandbox: the server of another sandbox gives up the ports
        Object current = System.getProperties().get(StandInServer.class.getName());
        if (server == null || current != stopper) {
            if (current instanceof Runnable)
                ((Runnable) current).run();
            server = new StandInServer(new File("stubs/server/data"), 8080, 9980, 9001, 8999, 443);
            server.start();
            stopper = server::stop;
            System.getProperties().put(StandInServer.class.getName(), stopper);
            System.setProperty("javax.net.ssl.trustStore", StandInServer.keystorePath());
            System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.KEYSTORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return server;
    }

    /** Starts the activity that the manifest names for MAIN/LAUNCHER, as a launcher would. */
    public Activity startLauncher() throws Exception {
        // FileProvider keeps its roots statically, from the data folder of the first start in this JVM;
        // each Robolectric test has its own folder, as each start of the app on a device has its process
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(app, found.get(0).activityInfo.name);
        return startActivity(main);
    }

    /** An activity that the app starts; one that is single top and already in front gets the intent in onNewIntent, paused. */
    void deliver(Intent intent) throws Exception {
        Activity top = activities.isEmpty() ? null : front();
        if (top != null && top.getClass().getName().equals(intent.getComponent().getClassName()) && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || top.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP))
            controllers.get(top).pause().newIntent(intent).resume();
        else
            startActivity(intent);
    }

    /**
     * Starts an activity as Android does: the one in front pauses, the new one is created, started
     * and resumed, then the one below stops.
     */
    @SuppressWarnings("unchecked")
    public Activity startActivity(Intent intent) throws Exception {
        Activity below = activities.isEmpty() ? null : front();
        ShadowActivity.IntentForResult forResult;
        do
            forResult = below == null ? null : shadowOf(below).getNextStartedActivityForResult();
        while (forResult != null && forResult.intent != intent);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (below != null)
            controllers.get(below).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller.get());
        controllers.put(controller.get(), controller);
        if (forResult != null && forResult.requestCode >= 0)
            resultTo.put(controller.get(), new Object[] {below, forResult.requestCode});
        if (below != null)
            controllers.get(below).stop();
        return controller.get();
    }

    /**
     * Ends the activities that finished as Android does: the one in front pauses, the one below
     * restarts, gets the result if it asked for one, and resumes; then the finished one stops and is destroyed.
     */
    void endFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity finished = activities.get(i);
            if (!finished.isFinishing())
                continue;
            ActivityController<? extends Activity> controller = controllers.get(finished);
            activities.remove(i);
            boolean inFront = i == activities.size();
            if (inFront)
                controller.pause();
            Activity below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            if (inFront && below != null) {
                controllers.get(below).restart();
                Object[] caller = resultTo.remove(finished);
                if (caller != null && caller[0] == below)
                    shadowOf(below).internalCallDispatchActivityResult(null, (Integer) caller[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                controllers.get(below).resume();
            }
            if (inFront)
                controller.stop();
            controller.destroy();
            controllers.remove(finished);
        }
    }

    /** The back key on the screen in front. */
    public void back() {
        front().onBackPressed();
        endFinished();
    }

    /** Android's BOOT_COMPLETED, to the receivers that the manifest names for it. */
    public void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** Hands the work enqueued for the JobScheduler to its JobIntentService, as the JobScheduler would. */
    @SuppressWarnings("unchecked")
    void runJobs() throws Exception {
        while (!JobSchedulerKeepingWork.work.isEmpty()) {
            Object[] job = JobSchedulerKeepingWork.work.remove(0);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(((ComponentName) job[0]).getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            java.lang.reflect.Method handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), job[1]);
            controller.destroy();
        }
    }

    /** Runs the main looper for the given time, starting what the app asks the host to start. */
    public void run(Duration duration) throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            endFinished();
            runJobs();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null)
                startService(intent);
            while ((intent = shadowApp.getNextStoppedService()) != null)
                for (Service running : new ArrayList<>(services))
                    if (intent.getComponent() != null && running.getClass().getName().equals(intent.getComponent().getClassName())) {
                        running.onDestroy();
                        services.remove(running);
                        publishRunningServices();
                    }
            while ((intent = shadowApp.getNextStartedActivity()) != null)
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                    deliver(intent);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) throws Exception {
        if (intent.getComponent() == null)
            return;
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        for (Service running : services)
            if (running.getClass() == type) {
                running.onStartCommand(intent, 0, services.size() + 1);
                return;
            }
        // listed as running from its start, as Android lists it, so that a quick stop finds it
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
        services.add(controller.get());
        publishRunningServices();
        controller.create().startCommand(0, services.size());
    }

    /** Lists the services that run in ActivityManager.getRunningServices, as Android does. */
    void publishRunningServices() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Service running : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(running, running.getClass());
            info.started = true;
            infos.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    public Activity front() {
        return activities.get(activities.size() - 1);
    }

    /** Draws the screen in front into a PNG file. */
    public File screenshot(String name) throws Exception {
        View decor = front().getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480, height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Puts settings as the settings screens would: "true"/"false" as booleans, anything else as text. */
    public static void putSettings(Properties settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key);
            if (value.equals("true") || value.equals("false"))
                editor.putBoolean(key, Boolean.parseBoolean(value));
            else
                editor.putString(key, value);
        }
        editor.commit();
    }

    /** Taps the view of that id name on the screen in front. */
    public void click(String idName) {
        Activity activity = front();
        View view = activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
        if (view == null)
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        view.performClick();
    }

    /** Picks the menu item of that id name, as a tap on the toolbar's menu would. */
    public void menu(String idName) {
        Activity activity = front();
        activity.onMenuItemSelected(0, new RoboMenuItem(activity.getResources().getIdentifier(idName, "id", activity.getPackageName())));
    }

    /** Taps the button of the dialog in front: positive, negative or neutral. */
    public void dialog(String button) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        int which = button.equals("positive") ? DialogInterface.BUTTON_POSITIVE : button.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
        if (dialog instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
    }

    /**
     * Runs the actions of -Dapp.actions, split by ';': click:ID, menu:ID, dialog:positive|negative,
     * back, boot, wait:SECONDS, shot:NAME.
     */
    public void perform(String actions) throws Exception {
        for (String action : actions.split(";")) {
            String[] parts = action.trim().split(":", 2);
            switch (parts[0]) {
                case "click": click(parts[1]); break;
                case "menu": menu(parts[1]); break;
                case "dialog": dialog(parts[1]); break;
                case "back": back(); break;
                case "boot": boot(); break;
                case "wait": run(Duration.ofMillis((long) (Double.parseDouble(parts[1]) * 1000))); break;
                case "shot": System.out.println("Saved " + screenshot(parts[1])); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown action " + action);
            }
            run(Duration.ofMillis(200));
        }
    }

    @Test
    public void start() throws Exception {
        if (Boolean.parseBoolean(System.getProperty("app.server", "true"))) {
            server().watch(new File(System.getProperty("app.readings", "target/standin/readings.txt")));
            System.out.println("Stand-in server on 127.0.0.1:" + server.cameraPort() + "; readings: " + System.getProperty("app.readings", "target/standin/readings.txt"));
        }
        String settingsFile = System.getProperty("app.settings", "");
        if (!settingsFile.isEmpty()) {
            Properties settings = new Properties();
            try (FileInputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            }
            putSettings(settings);
        }
        if (Boolean.parseBoolean(System.getProperty("app.grant", "true"))) {
            // the user answers "allow" to each permission the manifest asks for
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        if (!System.getProperty("app.qualifiers", "").isEmpty())
            RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers"));   // e.g. "land"
        startLauncher();
        perform(System.getProperty("app.actions", ""));
        run(Duration.ofSeconds(Long.getLong("app.seconds", 5)));
        for (Service running : services)
            System.out.println("Service running: " + running.getClass().getSimpleName());
        List<String> screens = new ArrayList<>();
        for (Activity activity : activities)
            screens.add(activity.getClass().getSimpleName());
        if (activities.isEmpty())
            System.out.println("No screen in front: the app was left");
        else
            System.out.println("Screens, the front last: " + screens + "; saved as " + screenshot("screen"));
    }
}
