/*
 * Process-wide single-instance cache for hotspots, maps, the navigation graph, localized
 * instruction texts and UI strings. Each is held through a SoftReference, so the garbage collector
 * may drop it under memory pressure and the next getter reloads it. Loading is done by MapUtils
 * and by reading from the SD card definition directory. countryCode holds the language
 * instructions were last loaded for, and it also decides when hotspots are reloaded.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.content.Context;
import android.util.Log;

import de.teldatix.android.eyeguidemap.lib.graphic.MapDefinition;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationGraph;
import de.teldatix.android.eyeguidemap.lib.navigation.Vertex;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum Cache {

	INSTANCE;

	/**
	 * Starts as "de" and changes only when loadInstructions gets a JSON object for a different
	 * device language.
	 */
	private String countryCode = "de";
	private String hotspotName = "hotspots";

	private SoftReference<List<HotSpot>> hotSpots;
	private SoftReference<List<MapDefinition>> maps;
	private SoftReference<LocationGraph> graph;
	private SoftReference<JSONObject> instructionsJson;
	private SoftReference<HashMap<String, String>> strings;
	private String stringsLang = "";

	/**
	 * Reloads when nothing is cached, the reference was cleared, the device language differs from
	 * countryCode, alwaysLoad is set or a different file name is asked for. Only one hotspot list
	 * is held, so alternating between two names reloads each time.
	 */
	public List<HotSpot> getHotSpots(Context context, String name, boolean alwaysLoad) {
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		if (hotSpots == null || hotSpots.get() == null || !lang.equals(countryCode) || alwaysLoad	|| !hotspotName.equals(name)) {
			hotspotName = name;
			hotSpots = new SoftReference<List<HotSpot>>(MapUtils.loadHotspots(context, name));
		}
		return hotSpots.get();
	}

	public List<HotSpot> getHotSpots(Context context) {
		return getHotSpots(context, "hotspots.json",false);
	}
	public List<HotSpot> getHotSpotsCarolingian(Context context) {
		return getHotSpots(context, "hotspots_karolinger.json",false);
	}
	public List<HotSpot> getHotSpotsPop(Context context) {
		return getHotSpots(context, "hotspots_pop.json",false);
	}
	public List<HotSpot> getHotSpotsReco(Context context) {
		return getHotSpots(context, "hotspots_reco.json",false);
	}

	public List<MapDefinition> getMaps() {
		if (maps == null || maps.get() == null) {
			maps = new SoftReference<List<MapDefinition>>(
					MapUtils.loadMaps());
		}
		return maps.get();
	}

	public LocationGraph getGraph() {
		if (graph == null || graph.get() == null) {
			graph = new SoftReference<LocationGraph>(
					MapUtils.buildNavigationGraph());
		}
		return graph.get();
	}

	public void loadInstructions(Context context) {
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		// countryCode moves to the new language only when loading returned an object, so a failed
		// load keeps the old code and the next call tries again.
		if (instructionsJson == null || instructionsJson.get() == null || !countryCode.equals(lang)) {
			instructionsJson = new SoftReference<JSONObject>(MapUtils.loadInstructions(lang));
			if (instructionsJson.get() != null) {
				countryCode = lang;
			}
		}
	}

	public String getInstruction(Context context, String id) {
		try {
			String lang = context.getResources().getConfiguration().locale.getLanguage();
			if (instructionsJson == null || instructionsJson.get() == null || !lang.equals(countryCode)) {
				loadInstructions(context);
			}
			// A failed load, e.g. a language without an instructions file, gives no instruction.
			JSONObject instructions = instructionsJson.get();
			return instructions != null && instructions.has(id) ? instructions.getString(id) : null;
		} catch (JSONException e) {
			Logger.log(e);
			return null;
		}
	}
	

	/**
	 * Returns a key into the instruction JSON rather than the text, or null when no matching key
	 * exists; getInstruction turns such a key into text.
	 */
	public String getNavigationInstruction(Context context, String id, List<String> pois, MapFragment.MapType type) {
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		if (instructionsJson == null || instructionsJson.get() == null || !lang.equals(countryCode)) {
			loadInstructions(context);
		}

		if (instructionsJson == null || instructionsJson.get() == null) {
			return null;
		}

		String prev = null;
		String next = null;

		// A single remaining point equal to id means the goal is reached. For id "a" the key is
		// "goal_a", and POP or RECO maps try "goal_a_2" first.
		if (pois.size() == 1 && pois.get(0).equals(id)) {
			String goalId = "goal_" + id;
			if (type == MapFragment.MapType.POP || type == MapFragment.MapType.RECO) {
				String goalsId = goalId + "_2";
				if (instructionsJson.get().has(goalsId)) {
					return goalsId;
				}
			}
			if (instructionsJson.get().has(goalId)) {
				return goalId;
			} else {
				return null;
			}
		} else {
			
			List<String> poisTmp = null;
			// When id is in the list, the first element is dropped, so the walk starts after the
			// current point.
			if (pois.contains(id)) { // remove starting id
				poisTmp = pois.subList(1, pois.size());
			} else {
				poisTmp = pois;
			}
			// Picks the next two points that are graph nodes and not smoothing nodes. With id "a"
			// and pois ["a","b","s","c"], where "s" is a smoothing node, prev is "b" and next is
			// "c".
			for (String poi : poisTmp) {
				Vertex vertex = getGraph().findNode(poi);
				if (vertex != null && !vertex.isSmoothingNode()) {
					if ( prev == null) { // first relevant POI
						prev=poi;
					}else{
						next = poi;
						break;
					}
				}
			}
		}

		// I--P1--N  :  I_P1_N
		// I--P1     :  I_P1
		String key = id+"_"+prev+"_"+next;
		// Tries "a_b_c" first, then falls back to "a_b" without the next point.
		if (instructionsJson.get().has(key)) {
			return key;
		} else {
			key = id +"_" +prev;
			if (instructionsJson.get().has(key)) {
				return key;
			} else {
				return null;
			}
		}
	}

	/**
	 * Rebuilds when never built or when the language changed. A missing or unparsable strings file
	 * gives an empty map, and a key whose value getString rejects is skipped.
	 */
	public HashMap<String, String> getStrings(String lang) {
		if (strings == null || !stringsLang.equals(lang)) {
			JSONObject storedStrings = loadStrings(lang);
			HashMap<String, String> hashMap = new HashMap<String, String>();
			if (storedStrings != null) {
				Iterator<String> keys = storedStrings.keys();
				 
				while( keys.hasNext() ){
				    String key = keys.next();
					try {
						hashMap.put(key, storedStrings.getString(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			}
			strings = new SoftReference<HashMap<String,String>>(hashMap);
		}
		return strings.get();
	}

	/**
	 * Reads <lang in lower case>/strings.json from the SD card definition directory. Returns null
	 * when the file is absent, and also, after logging, when reading or parsing fails.
	 */
	private JSONObject loadStrings(String lang) {

		Log.d("MapUtil", "loading strings for " + lang);

		JSONObject stringsJson;
		File file = SDCard.INSTANCE.getDefFile(lang.toLowerCase() + "/strings.json");
		if (!file.exists()) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			stringsJson = new JSONObject(text.toString());
		} catch (IOException | JSONException x) {
			stringsJson = null;
			Logger.log(x);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException x2) {
					Logger.log(x2);
				}
			}
		}
		return  stringsJson;
	}

}
