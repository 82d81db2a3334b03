package com.talvavan.raltenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host for the app under Robolectric: starts the launcher activity of the
 * manifest, creates the services and activities that the app starts, keeps the main looper
 * running and saves a PNG of the screen in front.
 * Run alone (README): mvn -q test -Dtest=AppHost -Dapp.seconds=N
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();

    /** Starts the activity that the manifest names for MAIN/LAUNCHER, as a launcher would. */
    public Activity startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty())
            throw new IllegalStateException("no launcher activity in the manifest");
        main.setClassName(app, found.get(0).activityInfo.name);
        return startActivity(main);
    }

    @SuppressWarnings("unchecked")
    Activity startActivity(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller.get());
        return controller.get();
    }

    /** Runs the main looper for the given time, starting what the app asks the host to start. */
    public void run(Duration duration) throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null)
                startService(intent);
            while ((intent = shadowApp.getNextStartedActivity()) != null)
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                    startActivity(intent);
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
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1).get();
        services.add(service);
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

    @Test
    public void start() throws Exception {
        startLauncher();
        run(Duration.ofSeconds(Long.getLong("app.seconds", 5)));
        System.out.println("Screen in front: " + front().getClass().getSimpleName() + ", saved as " + screenshot("screen"));
    }
}
