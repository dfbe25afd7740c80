package de.teldatix.android.kaiserpfalz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as on a fresh install: SplashActivity asks for the
 * storage permission, which is granted as the user would, unpacks the content archive and hands on
 * to MainActivity, whose start page is printed. Run by the README's start command; not one of the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Clears installed content first, so the splash takes the full path of permission request,
        // grant and unpacking.
        TestSupport.freshInstall();
        String page = TestSupport.html(StartTest.showStartPage(StartTest.startFromSplash(true)));
        System.out.println("MainActivity shows web/index.html:");
        System.out.println(page);
    }
}
