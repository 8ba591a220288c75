package com.obvonor.online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command of the README: Robolectric stands in for the phone and starts the launcher activity
 * that the manifest names, through its lifecycle to visible, and prints the app's log (tag OBVONOR).
 * Not a test: it asserts nothing, and surefire's default name patterns leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager, so the activity started is whichever one the manifest marks as
        // launcher. Without a launcher the intent is null and this fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        // Robolectric captures android.util.Log; this copies the OBVONOR lines to standard output.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OBVONOR")) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
