/*
 * Robolectric tests of what the app writes to and reads from its data directory: the error log,
 * hotspot trigger positions saved from a location, and the content archive unpacked while external
 * storage is unmounted. Each test first calls TestSupport, which mounts storage and empties the
 * data directory, so no test sees files left by another.
 */
package de.teldatix.android.kaiserpfalz;

import static org.junit.Assert.*;

import android.location.Location;
import android.os.Environment;

import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.kaiserpfalz.util.DebugUtils;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.MapUtils;
import de.teldatix.android.kaiserpfalz.util.SDCard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void errorLogKeepsTheLast100Entries() throws Exception {
        TestSupport.freshInstall();
        for (int i = 0; i < 40; i++) {
            Logger.log("error " + i, new IllegalStateException("cause " + i));
        }
        String log = new String(Files.readAllBytes(new File(SDCard.INSTANCE.getLogsDir(), "error_log").toPath()),
                StandardCharsets.UTF_8);
        // An entry is counted wherever a line starts with a millisecond timestamp and a space.
        Matcher entries = Pattern.compile("(?m)^\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} ").matcher(log);
        int count = 0;
        while (entries.find()) {
            count++;
        }
        assertEquals(100, count);
        assertTrue(log.contains("error 39\r\njava.lang.IllegalStateException: cause 39"));
        // The trailing CRLF keeps this from matching "error 10" to "error 19", so it checks only
        // that entry 1 is gone.
        assertFalse(log.contains("error 1\r\n"));
        // The log must close with the Android version line.
        assertTrue(log.endsWith("Android version: " + android.os.Build.VERSION.RELEASE + "\r\n"));
    }

    @Test
    public void savedHotspotLocationBecomesItsTriggerPositionInEachLanguage() throws Exception {
        TestSupport.installContent();
        Location location = new Location("fused");
        location.setLatitude(49.97480);
        location.setLongitude(8.05700);
        DebugUtils.saveHotspotLocation("15", location);

        // The same saved position is checked against the hotspots loaded for each language.
        for (String language : new String[]{"de", "en"}) {
            // The locale is set directly on the application's configuration before each load.
            RuntimeEnvironment.getApplication().getResources().getConfiguration().locale = new java.util.Locale(language);
            List<HotSpot> hotSpots = MapUtils.loadHotspots(RuntimeEnvironment.getApplication(), "hotspots.json");
            assertEquals(3, hotSpots.size());
            for (HotSpot hotSpot : hotSpots) {
                // Only hotspot "15" may count as near the saved location; every other hotspot must
                // not.
                assertEquals(hotSpot.getId().equals("15"), hotSpot.isNearTo(location));
            }
        }
    }

    @Test
    public void unmountedExternalStorageStillUnpacksIntoTheDataDir() throws Exception {
        TestSupport.freshInstall();
        // This must follow freshInstall, because freshInstall mounts storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SDCard.INSTANCE.unzipRawResourceToDir(RuntimeEnvironment.getApplication().getResources(), R.raw.files,
                SDCard.INSTANCE.getDataDir());
        assertTrue(SDCard.INSTANCE.fileExists("web/zuckerbergtor.html"));
    }
}
