/*
 * Drives the gallery and blend screens of the running app in Robolectric. Each test taps a link in
 * the current page and waits for the asynchronously loaded pages. It then checks the pager's
 * buttons and the autoplay timing, advanced on the main looper. It also checks a pause and resume
 * during loading, the places-of-power colours and the blend seek bar.
 */
package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.currentPage;
import static de.teldatix.android.kaiserpfalz.TestSupport.page;
import static de.teldatix.android.kaiserpfalz.TestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import de.teldatix.android.kaiserpfalz.fragments.BlendFragment;
import de.teldatix.android.kaiserpfalz.fragments.ImageViewPagerFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static View openGallery(MainActivity main, String link) {
        tap(currentPage(main), link);
        View view = TestSupport.current(main, ImageViewPagerFragment.class).getView();
        ViewPager pager = view.findViewById(R.id.view_pager);
        // Pages load asynchronously; waiting for both the adapter count and the pager's child
        // views means page views exist before they are inspected.
        TestSupport.waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        return view;
    }

    /** The caption of a page of the gallery that the pager holds. */
    private static boolean holdsCaption(ViewPager pager, String caption) {
        // A ViewPager keeps only pages near the current one as children, so a caption on any other
        // page gives false.
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page is a ViewGroup with its image at index 0 and its caption at index 1; a
            // caption counts only if its image drawable is set.
            TextView text = (TextView) ((ViewGroup) pager.getChildAt(i)).getChildAt(1);
            if (text.getText().toString().equals(caption)) {
                return ((ImageView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getDrawable() != null;
            }
        }
        return false;
    }

    @Test
    public void galleryPagesThroughImagesAndCaptions() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // The index=1 link opens the gallery on the second of its three images.
        View view = openGallery(main, "eg-kpi://gallery?id=pfalz&index=1");
        ViewPager pager = view.findViewById(R.id.view_pager);
        assertEquals("Die Pfalz", ((TextView) view.findViewById(R.id.textView)).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(holdsCaption(pager, "Der Halbkreisbau"));

        view.findViewById(R.id.next_btn).performClick();
        assertEquals(2, pager.getCurrentItem());
        // On the last image the next button is disabled, and on the first image the previous
        // button.
        assertFalse(view.findViewById(R.id.next_btn).isEnabled());
        view.findViewById(R.id.prev_btn).performClick();
        view.findViewById(R.id.prev_btn).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(view.findViewById(R.id.prev_btn).isEnabled());

        // autoplay: a countdown, then the next image
        view.findViewById(R.id.play_button).performClick();
        // Two seconds after play, a countdown shows a single digit from 1 to 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress_text).getVisibility());
        assertTrue(((TextView) view.findViewById(R.id.progress_text)).getText().toString().matches("[1-8]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
        // 2000 + 6100 = 8100 ms after play, the pager has moved on by one image.
        assertEquals(1, pager.getCurrentItem());
        // Another 8100 ms reaches the last image; autoplay stops there and hides the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());

        // after the automatic stop one tap plays again
        view.findViewById(R.id.prev_btn).performClick();
        view.findViewById(R.id.play_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void galleryLeftWhileLoadingPagesOnReturn() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        tap(currentPage(main.get()), "eg-kpi://gallery?id=pfalz&index=0");
        // The activity is stopped and restarted right after the tap, before the pages have loaded;
        // they must still arrive afterwards.
        main.pause().stop();
        main.restart().resume();
        View view = TestSupport.current(main.get(), ImageViewPagerFragment.class).getView();
        ViewPager pager = view.findViewById(R.id.view_pager);
        TestSupport.waitFor(() -> pager.getAdapter().getCount() == 3);
        view.findViewById(R.id.next_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(holdsCaption(pager, "Der Halbkreisbau"));
    }

    @Test
    public void galleryAfterLanguageChoiceOfPlacesOfPowerTakesItsColours() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // Opening the places-of-power language page first gives the gallery opened afterwards the
        // places-of-power toolbar colour and extra logo.
        tap(currentPage(main), page("pop_sprachwahl.html"));
        View view = openGallery(main, "eg-kpi://gallery?id=pfalz&index=0");
        assertEquals(ContextCompat.getColor(main, R.color.background_color_pop),
                ((ColorDrawable) view.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(View.VISIBLE, view.findViewById(R.id.extra_logo).getVisibility());
    }

    @Test
    public void blendFadesOneImageIntoTheOther() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        tap(currentPage(main), "eg-kpi://blend?id=aula");
        View view = TestSupport.current(main, BlendFragment.class).getView();
        TextView header = view.findViewById(R.id.header);
        // The header is filled asynchronously.
        TestSupport.waitFor(() -> header.length() > 0);
        assertEquals("Die Aula regia", header.getText().toString());
        assertEquals("Heute und um 800", ((TextView) view.findViewById(R.id.footer)).getText().toString());
        ImageView top = view.findViewById(R.id.a_image2);
        assertNotNull(((ImageView) view.findViewById(R.id.a_image)).getDrawable());
        assertNotNull(top.getDrawable());
        // The top image starts fully transparent, so only the lower one shows.
        assertEquals(0f, top.getAlpha(), 0);

        ((SeekBar) view.findViewById(R.id.seekbar)).setProgress(40);
        // Seek bar progress 40 makes the top image 40 percent opaque.
        assertEquals(0.4f, top.getAlpha(), 1e-6);
    }
}
