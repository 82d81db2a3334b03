/*
 * Starts the app through its launcher in Robolectric and checks that the first screen is the alert
 * list, with a settings item in its toolbar menu, the list view and the service switch.
 */
package com.talvavan.raltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

import com.talvavan.raltenix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        AppHost host = new AppHost();
        Activity main = host.startLauncher();
        // Runs the host for a second before any check, so that work the screen posts while
        // starting has happened.
        host.run(Duration.ofSeconds(1));
        assertEquals(AlertListActivity.class, main.getClass());
        Toolbar toolbar = main.findViewById(R.id.toolBar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        assertNotNull(main.findViewById(R.id.alert_list));
        assertNotNull(main.findViewById(R.id.alertSwitch));
    }
}
