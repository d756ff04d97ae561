package com.fenrolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenrolio.android.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the launcher as a user starts it (PmdApplication, then main.MainActivity from the
 * manifest) with the replacement server behind it. Prints the texts of the screen it lands on
 * and saves its screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherLandsOnThePhoneNumberScreenOnAFreshInstall() throws Exception {
        Host.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenrolio.android", MainActivity.class.getName());
        Host.launch(MainActivity.class, launch);
        Activity screen = Host.followStartedActivity();

        assertEquals(InitialSyncEnterPhoneNumberScreen.class, screen.getClass());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = Host.screenshot(screen, "start");
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
