package de.teldatix.android.kaiserpfalz;

import static de.teldatix.android.kaiserpfalz.TestSupport.currentPage;
import static de.teldatix.android.kaiserpfalz.TestSupport.html;
import static de.teldatix.android.kaiserpfalz.TestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.teldatix.android.kaiserpfalz.fragments.MediaFragment;
import de.teldatix.android.kaiserpfalz.util.SDCard;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** The device's decoder knows the media file: its length, and for a video its size. */
    private static void decoderKnows(File file, int durationMs, int width, int height) {
        // Registers a duration of durationMs and a preparation delay of 0 for the file's Uri, so
        // the shadow player reports that length once it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // The create listener is static and replaces any earlier one; for each new player it sets
        // the shadow's private videoWidth and videoHeight by reflection, and audio passes 0 and 0.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
        });
    }

    /**
     * Playback only moves on while the looper clock moves, so this is how time passes during a
     * station.
     */
    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void audioStationPlaysWithSlideshowAndGoesBackAtTheEnd() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        decoderKnows(SDCard.INSTANCE.getAudioFile("de/audio_1.mp3"), 4000, 0, 0);
        tap(currentPage(main), "eg-kpi://play?format=mp3&stationId=1&title=Zuckerbergtor&subtitle=Station%201");
        MediaFragment media = TestSupport.current(main, MediaFragment.class);
        View view = media.getView();
        TextView caption = view.findViewById(R.id.bildunterschrift);
        // The first caption appears asynchronously, and the slideshow can only be checked once it
        // is shown.
        TestSupport.waitFor(() -> caption.length() > 0);

        assertEquals("Station 1", ((TextView) view.findViewById(R.id.station_name)).getText().toString());
        assertEquals("Zuckerbergtor", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.video_surface).getVisibility());
        // The seek bar's maximum is the 4000 ms duration given to decoderKnows.
        assertEquals(4000, ((SeekBar) view.findViewById(R.id.seek_bar)).getMax());
        assertEquals("Das Zuckerbergtor von außen", caption.getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.image_view)).getDrawable());

        // After 2600 ms the slideshow has moved on to the second caption.
        play(Duration.ofMillis(2600));
        assertEquals("Der Torbau im Mittelalter", caption.getText().toString());

        // pause and go on again
        view.findViewById(R.id.play_button).performClick();
        // Five paused seconds outlast the 4000 ms file, yet the media fragment is still current,
        // so the position did not run on during the pause.
        play(Duration.ofSeconds(5));
        assertSame(media, TestSupport.current(main, MediaFragment.class));
        view.findViewById(R.id.play_button).performClick();
        // About 2600 ms played before the pause plus 2000 ms now passes 4000 ms, so the end is
        // reached and the start page is shown.
        play(Duration.ofSeconds(2));
        assertTrue(html(currentPage(main)).contains("Willkommen in der Kaiserpfalz"));
    }

    @Test
    public void playPositionOutlastsPauseAndRecreation() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        decoderKnows(SDCard.INSTANCE.getAudioFile("de/audio_1.mp3"), 4000, 0, 0);
        tap(currentPage(main.get()), "eg-kpi://play?format=mp3&stationId=1&title=Zuckerbergtor");
        TextView caption = TestSupport.current(main.get(), MediaFragment.class).getView().findViewById(R.id.bildunterschrift);
        TestSupport.waitFor(() -> caption.length() > 0);
        // The two 1100 ms spans add up to 2200 ms with a pause and resume between them; the second
        // caption then shows that the pause did not reset the position.
        play(Duration.ofMillis(1100));
        main.pause().resume();
        play(Duration.ofMillis(1100));
        assertEquals("Der Torbau im Mittelalter", caption.getText().toString());

        // Recreation replaces the view, so the caption is looked up again in the new fragment.
        main.recreate();
        TextView shown = TestSupport.current(main.get(), MediaFragment.class).getView().findViewById(R.id.bildunterschrift);
        TestSupport.waitFor(() -> shown.length() > 0);
        // Only 300 ms after recreation the second caption is shown, so playback went on from the
        // kept position and did not restart at 0.
        play(Duration.ofMillis(300));
        assertEquals("Der Torbau im Mittelalter", shown.getText().toString());
    }

    @Test
    public void stationLeftBeforeItsPlayerIsReadyReleasesIt() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain();
        decoderKnows(SDCard.INSTANCE.getAudioFile("de/audio_1.mp3"), 4000, 0, 0);
        // The listener adds from the thread that builds the player while the test thread reads, so
        // the list must allow that.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Holds the player's creation until the test has paused the activity.
        CountDownLatch left = new CountDownLatch(1);
        // Replaces the listener set by decoderKnows, so this player gets no video size.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            try {
                left.await(); // the player is still being made when the user leaves
            } catch (InterruptedException e) {
                // the setup task is cancelled
            }
        });
        tap(currentPage(main.get()), "eg-kpi://play?format=mp3&stationId=1&title=Zuckerbergtor");
        // Busy-waits in 5 ms steps until creation has begun on the other thread; the blocked
        // listener would otherwise keep players empty.
        while (players.isEmpty()) {
            Thread.sleep(5);
        }
        // The activity pauses while the player is still being built; releasing the latch lets
        // creation finish after the station has been left.
        main.pause();
        left.countDown();
        // END is the state after release(), so the player that was finished late must still be
        // released.
        TestSupport.waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void videoStationFillsTheScreenWidth() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        decoderKnows(SDCard.INSTANCE.getVideoFile("de/de_1.mp4"), 2000, 160, 120);
        tap(currentPage(main), "eg-kpi://play?format=mp4&stationId=1&title=Die%20Pfalz");
        View view = TestSupport.current(main, MediaFragment.class).getView();
        SurfaceView surface = view.findViewById(R.id.video_surface);
        // The surface is sized asynchronously once the video size is known, so the test waits for
        // a positive width.
        TestSupport.waitFor(() -> surface.getLayoutParams().width > 0);

        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.image_view).getVisibility());
        int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, surface.getLayoutParams().width);
        // The height keeps the 160:120 ratio with integer division: a width of 320 px gives 320 *
        // 120 / 160 = 240.
        assertEquals(screenWidth * 120 / 160, surface.getLayoutParams().height);
    }

    @Test
    public void missingFileShowsFileNotFoundAndGoesBack() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // No decoder info is registered, and station 9's file is expected to be missing.
        tap(currentPage(main), "eg-kpi://play?format=mp3&stationId=9&title=Nirgends");
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        assertTrue(html(currentPage(main)).contains("Willkommen in der Kaiserpfalz"));
    }
}
