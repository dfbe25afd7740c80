/*
 * Robolectric tests of the first start. SplashActivity asks for WRITE_EXTERNAL_STORAGE, and once
 * it is allowed it unpacks content and starts MainActivity. The tests also cover content that is
 * already there, a refused permission, the rationale dialog, and MainActivity waiting until
 * content appears. startFromSplash and showStartPage are package-visible, so StartApp runs the
 * same path. Each test calls TestSupport.freshInstall or installContent before any activity is
 * built.
 */
package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.html;
import static de.teldatix.android.kaiserpfalz.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.kaiserpfalz.util.SDCard;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The splash screen as the user meets it; returns the intent it hands on. */
    static Intent startFromSplash(boolean grant) {
        // setup() takes the splash through resume, by which point it has already asked for the
        // permission.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity shadow = shadowOf(splash.get());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Exactly one permission, the storage write permission, is requested.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (grant) {
            // Granting in the shadow application lets later permission checks agree with the
            // result passed below.
            shadowOf(splash.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Waits until the splash is finishing, whether the permission was granted or refused.
        waitFor(() -> splash.get().isFinishing());
        Intent next;
        while ((next = shadow.getNextStartedActivity()) != null
                && next.getComponent() == null) {
            // the permission dialog that requestPermissions opened
        }
        // Gives null when no intent with a component was started, which is what a refusal is
        // expected to produce.
        return next;
    }

    /** MainActivity started by the intent; returns the web view of the start page once shown. */
    static WebView showStartPage(Intent intent) {
        // MainActivity is built from the intent the splash handed on.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits until the web view exists and its HTML has been loaded.
        waitFor(() -> main.get().findViewById(R.id.webView) != null
                && html(main.get().findViewById(R.id.webView)) != null);
        return main.get().findViewById(R.id.webView);
    }

    @Test
    public void splashUnpacksContentAndMainShowsTranslatedStartPage() {
        TestSupport.freshInstall();
        Intent main = startFromSplash(true);
        assertTrue(SDCard.INSTANCE.fileExists("web/zuckerbergtor.html"));
        WebView view = showStartPage(main);
        String page = html(view);
        assertTrue(page, page.contains("<h1>Willkommen in der Kaiserpfalz</h1>"));
        // No "{{" left in the page means every template placeholder was replaced.
        assertFalse(page.contains("{{"));
        // The start page's settings must not allow file access from file URLs.
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
    }

    @Test
    public void unpackedContentGoesStraightOn() throws Exception {
        TestSupport.installContent();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // With content installed there is no permission request; MainActivity is started at once
        // and the splash finishes.
        assertNull(shadowOf(splash.get()).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheApp() {
        TestSupport.freshInstall();
        // A refusal starts no MainActivity and unpacks nothing.
        assertNull(startFromSplash(false));
        assertFalse(SDCard.INSTANCE.fileExists("web/index.html"));
    }

    @Test
    public void rationaleComesBeforeTheRequest() {
        TestSupport.freshInstall();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.data_permission_message),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request follows the positive button only once the main looper has run its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void mainPollsUntilTheContentIsThere() throws Exception {
        TestSupport.freshInstall();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After three seconds without content, no fragment has been put into R.id.content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content));
        TestSupport.installContent();
        // Within one more second of looper time after the content appears, the start page is
        // shown, so MainActivity keeps checking rather than giving up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(html(TestSupport.currentPage(main)).contains("Willkommen in der Kaiserpfalz"));
    }
}
