/*
 * Reads the JSON definition files under the app's def directory, located through SDCard, and
 * builds the navigation graph, map tile definitions, hotspots and navigation instructions from
 * them. Each loader reads the whole file into one string, parses it into a JSONObject and walks
 * its keys. On an IOException or JSONException the error is logged, and the method returns
 * whatever was built up to that point. The remaining methods look up hotspots and instruction
 * texts through the Cache singleton, and add up the walking distance of a route over the cached
 * graph.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import de.teldatix.android.eyeguidemap.lib.graphic.MapDefinition;
import de.teldatix.android.eyeguidemap.lib.location.GpsArea;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.eyeguidemap.lib.navigation.Edge;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationGraph;
import de.teldatix.android.eyeguidemap.lib.navigation.LocationVertex;
import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.UrlHotSpot;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide static utility functions for the map.
 * These functions load data from SDCard.
 */
public class MapUtils {
    /**
     * Builds the graph in two passes. The first pass creates one vertex per key of graphDef.json,
     * whose edges carry only ids. The second pass sets each edge's weight to the distance in
     * metres between its endpoints. The weights need a second pass because an edge may point to a
     * node that appears later in the file.
     */
    public static LocationGraph buildNavigationGraph() {

        Log.d("MapUtil", "building navigation graph");
        File graphDefinitionFile = SDCard.INSTANCE.getDefFile("graphDef.json");

        ArrayList<LocationVertex> navigationVertices = new ArrayList<LocationVertex>();

        // A missing file throws FileNotFoundException, which the catch below handles, so the graph
        // comes back with no vertices.
        try (FileReader fileReader = new FileReader(graphDefinitionFile);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine strips line breaks, and the lines are joined with no separator between
            // them.
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);
            JSONObject navigationData = new JSONObject(stringBuilder.toString());
            Iterator<String> nodeIds = navigationData.keys();
            while (nodeIds.hasNext()) {
                String id = nodeIds.next();
                JSONObject node = navigationData.getJSONObject(id);

                // The vertex id is the JSON key, and the constructor takes longitude before
                // latitude. A missing coordinate or adjacentNodes entry throws JSONException,
                // which ends the whole parse; only the vertices added before it stay in the
                // result.
                LocationVertex v = new LocationVertex(id, node.getDouble("longitude"), node.getDouble("latitude"));

                // Only the presence of the key counts, so even "smoothingNode": false marks the
                // vertex.
                if (node.has("smoothingNode")) {
                    v.setIsSmoothingNode(true);
                }


                if (node.has("buffer")) {
                    v.setBuffer(node.getInt("buffer"));
                }
                else {
                    // A node without a "buffer" entry gets the default 6.
                    v.setBuffer(6);
                }

                // weight of the edges calculates later
                ArrayList<Edge> edges = new ArrayList<Edge>();
                // The adjacency list is directed. An edge from A to B does not create an edge from
                // B to A, so a two-way path must be listed in both nodes. An id that names no node
                // of the file gives no edge.
                JSONArray adjacentNodesStringArray = node.getJSONArray("adjacentNodes");

                for(int i = 0; i < adjacentNodesStringArray.length(); i++ ){
                    String adjacentNodeId = adjacentNodesStringArray.getString(i);
                    if (!navigationData.has(adjacentNodeId)) {
                        continue;
                    }
                    // The edge holds only the source and destination ids here; its weight is
                    // filled in by the second pass.
                    Edge e = new Edge(id,adjacentNodeId);
                    edges.add(e);
                }
                v.setAdjacencies(edges);
                navigationVertices.add(v);
            }

            // Calculate the weight of the Edges now that we have an Array with all vertices
            for(LocationVertex iLocationVertex : navigationVertices){
                for(Edge iEdge : iLocationVertex.getAdjacencies()){
                    // This is a linear search per edge, so the total cost is vertices times edges.
                    LocationVertex destination = findNode(navigationVertices, iEdge.getDestination());
                    // findNode cannot return null here, because the check above kept only ids that
                    // are keys, and every key became a vertex before this loop ran. For example,
                    // two vertices about 50.4 m apart give a weight of 50.4.
                    iEdge.setWeight(calculateWeight(iLocationVertex,destination));
                }
            }


        } catch (IOException | JSONException e) {
            // A failure during the first pass skips the weight pass entirely, so the edges already
            // built keep no computed weight.
            Logger.log(e);
        }



        // The graph is built from whatever the list holds: all nodes on success, and none if the
        // file could not be opened.
        return new LocationGraph(navigationVertices);
    }

    /**
     * Each key of mapDef.json becomes one MapDefinition. It carries the map's name, a grid of tile
     * files, its GPS bounds and its rotation.
     */
    public static List<MapDefinition> loadMaps() {
        Log.d("MapUtil", "loading maps");
        List<MapDefinition> maps = new ArrayList<>();
        File mapDef = SDCard.INSTANCE.getDefFile("mapDef.json");
        try (FileReader fileReader = new FileReader(mapDef);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);
            JSONObject mapDefJSONOBject = new JSONObject(stringBuilder.toString());
            Iterator<String> mapIdsIterator = mapDefJSONOBject.keys();
            while (mapIdsIterator.hasNext()) {
                String id = mapIdsIterator.next();
                JSONObject map = mapDefJSONOBject.getJSONObject(id);
                // parse gps area
                JSONObject gpsAreaJson = map.getJSONObject("gpsArea");

                //parse tile sheet size
                JSONArray imgArrayJSON = map.getJSONArray("tiles");
                // The column count comes from the first row. A shorter row leaves null cells, and
                // a longer row throws ArrayIndexOutOfBoundsException, which the catch does not
                // handle. An empty "tiles" array throws JSONException at getJSONArray(0).
                File[][] tiles = new File[imgArrayJSON.length()][imgArrayJSON.getJSONArray(0).length()];
                for (int rows = 0; rows < imgArrayJSON.length(); rows++) {
                    JSONArray imgTempArray = imgArrayJSON.getJSONArray(rows);
                    for (int columns = 0; columns < imgTempArray.length(); columns++) {
                        // Tile names resolve below img/maps in the data directory, so "a.png"
                        // becomes <dataDir>/img/maps/a.png.
                        tiles[rows][columns] = SDCard.INSTANCE.getImageFile("maps/" + imgTempArray.getString(columns));
                    }
                }
                // GpsArea takes its bounds in the order west, north, east, south.
                GpsArea gpsArea = new GpsArea(gpsAreaJson.getDouble("west"), gpsAreaJson.getDouble("north"), gpsAreaJson.getDouble("east"), gpsAreaJson.getDouble("south"));
                // The rotation is read as a double and narrowed to float.
                maps.add(new MapDefinition(map.getString("name") , tiles, gpsArea,(float) map.getDouble("rotation")));
            }
        } catch (IOException | JSONException e) {
            Logger.log(e);
        }
        return maps;
    }

    /**
     * Chooses the file by the language of the context's current locale. For example, with locale
     * "de" and mapDefFile "hotspots.json" it reads def/de/hotspots.json. Util.getString overwrites
     * that locale with MainActivity.LANG, which can change the folder chosen here.
     */
    public static List<HotSpot> loadHotspots(Context context, String mapDefFile) {
        Log.d("MapUtil", "loading hotspots");
        List<HotSpot> hotspots = new ArrayList<>();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        File mapDef = SDCard.INSTANCE.getDefFile(language + File.separator + mapDefFile);
        try (FileReader fileReader = new FileReader(mapDef);
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
                stringBuilder.append(line);
            JSONObject hotspotDefinitionObject = new JSONObject(stringBuilder.toString());
            Iterator<String> hotspotKeys = hotspotDefinitionObject.keys();

            while (hotspotKeys.hasNext()) {
                String hotspotId = hotspotKeys.next();
                JSONObject hotspot = hotspotDefinitionObject.getJSONObject(hotspotId);
                JSONArray displayPoint = hotspot.getJSONArray("displayPoint");
                // Each key must be an integer string, because Integer.parseInt throws
                // NumberFormatException otherwise, and the catch does not handle that. The two
                // displayPoint values are passed in array order. The detailLink entry is optional
                // and becomes null when absent.
                UrlHotSpot hs = new UrlHotSpot(Integer.parseInt(hotspotId), hotspotId, displayPoint.getDouble(0), displayPoint.getDouble(1), hotspot.has("detailLink") ? hotspot.getString("detailLink") : null);
                JSONArray triggerPositionsArray = hotspot.getJSONArray("coordinates");
                // Each trigger entry is a triple: two doubles followed by an int.
                for (int i = 0; i < triggerPositionsArray.length(); i++) {
                    JSONArray coordinates = triggerPositionsArray.getJSONArray(i);
                    hs.addTriggerPosition(coordinates.getDouble(0), coordinates.getDouble(1), coordinates.getInt(2));
                }
                hs.setName(hotspot.getString("title"));
                if(hotspot.has("graphNode")) {
                    // The graph node is read as an int and turned into a string so that it
                    // compares equal to the string vertex ids that findHotSpotForVertex matches
                    // against.
                    hs.setRelatedGraphNodeId(""+hotspot.getInt("graphNode"));
                }
                // A missing "time" key throws JSONException. An unknown category returns null, and
                // the hotspot is then kept but drawn without a marker.
                Bitmap markerBitmap = loadRelatedMarkerDrawable(context, hotspot.getString("time"));
                if(markerBitmap != null) {
                    hs.setMarkerBitmap(markerBitmap);
                } else {
                    hs.setDrawMarker(false);
                }
                hotspots.add(hs);
            }
        } catch (IOException | JSONException e) {
            Logger.log(e);
        }
        return hotspots;
    }

    /**
     * Maps the "time" category of a hotspot to its marker image; an unknown category yields null.
     * A null time throws NullPointerException from the switch.
     */
    private static Bitmap loadRelatedMarkerDrawable(Context context, String time) {
        switch (time) {
            case "caro_stauf":
                return drawableToBitmap(context, R.drawable.ic_caro_stauf);
            case "staufer":
                return drawableToBitmap(context, R.drawable.ic_staufer);
            case "citizens":
                return drawableToBitmap(context, R.drawable.citizens);
            case "citi_stauf":
                return drawableToBitmap(context, R.drawable.ic_citi_stauf);
            case "ottonian":
                return drawableToBitmap(context, R.drawable.ic_ottonian);
            case "merovingian":
                return drawableToBitmap(context, R.drawable.ic_merovingian);
            case "info":
                return drawableToBitmap(context, R.drawable.ic_info_outline_black_24dp);
            case "carolingian":
                return drawableToBitmap(context, R.drawable.ic_carolingian);
            default:
                return null;
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap directly. Any other drawable, such as a vector
     * drawable, is drawn onto a new ARGB_8888 bitmap of its intrinsic size. That size must be
     * positive, or Bitmap.createBitmap throws IllegalArgumentException.
     */
    private static Bitmap drawableToBitmap(Context context, int id) {
        Drawable d = context.getResources().getDrawable(id);
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Location.distanceBetween writes the distance in metres to results[0] and the bearings to
     * results[1] and results[2]; only the distance is used.
     */
    private static float calculateWeight(LocationVertex start, LocationVertex destination){
        float[] results = new float[3];
        Location.distanceBetween(start.getLatitude(), start.getLongitude(), destination.getLatitude(), destination.getLongitude(), results);
        return results[0];
    }

    /**
     * Performs a linear scan and returns the first vertex whose id matches, or null if none does.
     */
    private static LocationVertex findNode(List<LocationVertex> nodes, String id){
        for(LocationVertex iLocationVertex : nodes){
            if(iLocationVertex.getId().equals(id)){
                return iLocationVertex;
            }
        }
        return null;
    }

    /**
     * Returns null when the file is missing or unparsable. Unlike the other loaders it keeps the
     * line breaks.
     */
    public static JSONObject loadInstructions(String lang) {
        BufferedReader reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        JSONObject instructionJSON = null;
        Log.d("MapUtil", "loading navigation instructions for " + lang);
        // The language is lowercased, so "DE" reads def/de/navigationInstructions.json.
        File instructionFile = SDCard.INSTANCE.getDefFile(lang.toLowerCase() + "/" + "navigationInstructions.json");
        try {
            reader = new BufferedReader(new FileReader(instructionFile));

            // do reading, usually loop until end of file reading
            String line;
            while ((line = reader.readLine()) != null) {
                // Unlike the other loaders, this one keeps each line break by appending '\n' after
                // every line.
                stringBuilder.append(line).append('\n');
            }
            instructionJSON = new JSONObject(stringBuilder.toString());
        } catch (IOException | JSONException e) {
            Logger.log(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
        return instructionJSON;
    }

    /**
     * For POP and RECO maps the method first tries a variant key and falls back to the plain one.
     * For example, location "12" on a POP map looks up "pass_12_2", and only if that is null does
     * it look up "pass_12". Every other map type asks for "pass_12" directly.
     */
    public static String getPassInstruction(Context context, String locationId, MapFragment.MapType type) {
        String instruction = null;
        if(type == MapFragment.MapType.POP || type == MapFragment.MapType.RECO) {
            instruction = Cache.INSTANCE.getInstruction(context, "pass_"+locationId+"_2");
        }
        if(instruction != null) {
            return instruction;
        } else {
            return Cache.INSTANCE.getInstruction(context, "pass_"+locationId);
        }
    }

    public static String getNavigationInstruction(Context context, String locationId) {
        return Cache.INSTANCE.getInstruction(context, locationId);
    }

    public static String getNavigationInstruction(Context context, String key, List<String> locationIds, MapFragment.MapType type) {
        return Cache.INSTANCE.getNavigationInstruction(context, key, locationIds, type);
    }

    /**
     * Selects the cached hotspot list for the map type and returns the first hotspot whose related
     * graph node id equals the vertex id, or null. Hotspots without a "graphNode" entry never
     * match.
     */
    public static HotSpot findHotSpotForVertex(Context context, String id, MapFragment.MapType type) {
        List<HotSpot> hotspots = null;
        switch (type) {
            case DEFAULT:
                hotspots = Cache.INSTANCE.getHotSpots(context);
                break;
            case CAROLINGIAN:
                hotspots = Cache.INSTANCE.getHotSpotsCarolingian(context);
                break;
            case POP:
                hotspots = Cache.INSTANCE.getHotSpotsPop(context);
                break;
            case RECO:
                hotspots = Cache.INSTANCE.getHotSpotsReco(context);
                break;
        }
        for (HotSpot hs: hotspots) {
            if (hs.getRelatedGraphNodeId() != null && hs.getRelatedGraphNodeId().equals(id)) {
                return hs;
            }
        }
        return null;
    }

    /**
     * The default branch covers DEFAULT and any other type, so every type gets a list.
     */
    public static HotSpot findHotSpotForId(Context context, String id, MapFragment.MapType type) {
        List<HotSpot> hotspots = null;
        switch (type) {
            case CAROLINGIAN:
                hotspots = Cache.INSTANCE.getHotSpotsCarolingian(context);
                break;
            case POP:
                hotspots = Cache.INSTANCE.getHotSpotsPop(context);
                break;
            case RECO:
                hotspots = Cache.INSTANCE.getHotSpotsReco(context);
                break;
            default:
                hotspots = Cache.INSTANCE.getHotSpots(context);
        }

        for (HotSpot hs: hotspots) {
            if (hs.getId().equals(id)) {
                return hs;
            }
        }
        return null;
    }

    /**
     * Returns whole metres: the straight-line distance from the user to the first route vertex,
     * plus the distances between consecutive route vertices, truncated to int. For example, 30 m +
     * 50.4 m + 20.9 m = 101.3, which returns 101. Null arguments return 0, and an empty route
     * throws at get(0).
     */
    public static int calculateDistance(Location userLocation, List<String> currentlyNavigationRoute) {
        if(userLocation == null || currentlyNavigationRoute == null) {
            return 0;
        }

        LocationGraph graph = Cache.INSTANCE.getGraph();
        float[] dist = new float[1];
        LocationVertex start = (LocationVertex) graph.findNode(currentlyNavigationRoute.get(0));
        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), start.getLatitude(), start.getLongitude(), dist);
        float totalDistance = dist[0];

        Location lastLocation = null;
        for (int i = 0; i < currentlyNavigationRoute.size(); i++) {
            LocationVertex lv = (LocationVertex) graph.findNode(currentlyNavigationRoute.get(i));
            // At index 0 nothing is added, because the user-to-first-vertex leg was already
            // counted above; that iteration only records the vertex's position.
            if (lastLocation != null){
                Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), lv.getLatitude(), lv.getLongitude(), dist);
                totalDistance += dist[0];
            }
            lastLocation = lv.getLocation();
        }

        return (int) totalDistance;
    }
}
