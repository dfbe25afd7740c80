/*
 * Debug helper that writes a device location into the hotspot definition file of each language
 * subdirectory on the SD card. This moves a named hotspot's trigger point to where the device is.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.location.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugUtils {

	/**
	 * Rewrites hotspots.json in every language directory, setting the first trigger position
	 * [lat, lon, range] of the entry whose key equals name to the location, keeping its range.
	 */
	public static void saveHotspotLocation(String name, Location location) {

		File[] files = SDCard.INSTANCE.getDefDir().listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				File hotspots = new File(file, "hotspots.json");
				try (FileReader reader = new FileReader(hotspots);
						BufferedReader bufreader = new BufferedReader(reader)) {
					StringBuilder builder = new StringBuilder();
					String line;
					// Lines are joined without separators, which keeps the JSON valid unless a
					// string value spans lines.
					while ((line = bufreader.readLine()) != null) {
						builder.append(line);
					}
					JSONObject hotspotsJSON = new JSONObject(builder.toString());

					// Every entry's coordinates array is read, not just the matching one. An entry
					// without one throws, which leaves that directory's file unchanged; the error
					// is logged and the next directory follows.
					for (Iterator<String> iterator = hotspotsJSON.keys(); iterator.hasNext();) {
						String key = iterator.next();
						JSONArray coordinates = hotspotsJSON.getJSONObject(key).getJSONArray("coordinates");
						if (key.equals(name)) {
							coordinates.getJSONArray(0).put(0, location.getLatitude());
							coordinates.getJSONArray(0).put(1, location.getLongitude());
						}
					}
					// The whole object is written back in compact form, replacing the file's
					// previous layout.
					FileWriter writer = new FileWriter(hotspots);
					try (BufferedWriter buf = new BufferedWriter(writer)) {
						buf.write(hotspotsJSON.toString(), 0, hotspotsJSON.toString().length());
						buf.flush();
					}
					
				} catch (IOException | JSONException e) {
					Logger.log(e);
				}
			}
		}
	}

}
