/*
 * Robolectric tests of how MainActivity moves between web pages through links, back,
 * backStack=false, the lang parameter, file: links without a host and navigateTo. A last test
 * checks the back stack kept across recreation. Pages are opened by TestSupport.tap on the current
 * WebView and are judged by their HTML. The first test also checks that back shows a new WebView
 * rather than the one left.
 */
package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.currentPage;
import static de.teldatix.android.kaiserpfalz.TestSupport.html;
import static de.teldatix.android.kaiserpfalz.TestSupport.page;
import static de.teldatix.android.kaiserpfalz.TestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.webkit.WebView;

import de.teldatix.android.kaiserpfalz.fragments.MapFragment;
import de.teldatix.android.kaiserpfalz.util.SDCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageNavigationTest {

    @Test
    public void linkOpensPageAndBackReturnsToThePreviousAtItsScrollPosition() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        WebView index = currentPage(main);
        // The scroll offset is set before leaving, so that back can be checked to restore (0,
        // 120).
        index.scrollTo(0, 120);

        tap(index, page("zuckerbergtor.html"));
        WebView station = currentPage(main);
        assertTrue(html(station).contains("<h1>Zuckerbergtor</h1>"));

        main.onBackPressed();
        WebView back = currentPage(main);
        // Back builds a new WebView for the previous page rather than reusing the station's.
        assertNotSame(station, back);
        assertTrue(html(back).contains("Willkommen in der Kaiserpfalz"));
        // The saved position is read by reflection from the private scrollPos field of the new
        // page's WebViewClient, so renaming that field fails here at run time.
        Object client = shadowOf(back).getWebViewClient();
        assertEquals(new Point(0, 120), ReflectionHelpers.getField(client, "scrollPos"));

        // With only the start page left, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backLinkBackStackFalseAndLanguage() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        tap(currentPage(main), page("zuckerbergtor.html?lang=en"));
        // The lang parameter sets the static MainActivity.LANG, and the station page is then shown
        // in English.
        assertEquals("en", MainActivity.LANG);
        assertTrue(html(currentPage(main)).contains("<h1>Zuckerberg Gate</h1>"));

        // takes the place of the page it is on: back leaves both for the page before them
        tap(currentPage(main), page("museum.html?backStack=false"));
        assertTrue(html(currentPage(main)).contains("<h1>Museum</h1>"));
        tap(currentPage(main), "eg-kpi://back");
        // index.html is in German again
        assertEquals("de", MainActivity.LANG);
        assertTrue(html(currentPage(main)).contains("Willkommen in der Kaiserpfalz"));
    }

    @Test
    public void fileLinkWithoutHostOpensThePage() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // "file:/.../web/museum.html", as java.io.File writes an address
        tap(currentPage(main), SDCard.INSTANCE.getWebFile("museum.html").toURI().toString());
        assertTrue(html(currentPage(main)).contains("<h1>Museum</h1>"));
    }

    @Test
    public void navigateToReplacesThePageItIsOn() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        tap(currentPage(main), page("museum.html"));
        tap(currentPage(main), page("zuckerbergtor.html"));
        // navigateTo replaces the page it is on, here zuckerbergtor.html, with the map.
        tap(currentPage(main), "eg-kpi://navigateTo?id=1");
        TestSupport.current(main, MapFragment.class);

        main.onBackPressed();
        // Back from the map is expected to show the start page's welcome text.
        assertTrue(html(currentPage(main)).contains("Willkommen in der Kaiserpfalz"));
    }

    @Test
    public void backStackSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        tap(currentPage(main.get()), page("zuckerbergtor.html"));
        currentPage(main.get());

        // The saved state goes through a Parcel and back, as it does when the process is killed,
        // so a value that cannot be parcelled fails here.
        Bundle state = new Bundle();
        main.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The read position is reset to 0 first; otherwise readBundle would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // The old activity is torn down before a new one is built from the restored bundle.
        main.pause().stop().destroy();

        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        assertTrue(html(currentPage(recreated)).contains("<h1>Zuckerbergtor</h1>"));
        // The restored back stack still leads from the station page back to the start page.
        recreated.onBackPressed();
        assertTrue(html(currentPage(recreated)).contains("Willkommen in der Kaiserpfalz"));
    }
}
