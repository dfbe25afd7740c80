package de.teldatix.android.eyeguidemap.lib.graphic;

import de.teldatix.android.eyeguidemap.lib.location.GpsArea;

import java.io.File;

/**
 * One map: its tile grid, either image files or raw resources, indexed [column][row] as
 * {@link TileBitmapDrawable} reads it, the GPS area it covers and its rotation in degrees.
 */
public class MapDefinition {

    private final String id;
    /**
     * Indexed [column][row]: the outer array runs along x.
     */
    private final File[][] tilesFiles;
    private final int[][] tiles;
    private final GpsArea gpsArea;
    private final float rotation;

    public MapDefinition(String id, File[][] tilesFiles, GpsArea gpsArea, float rotation) {
        this(id, tilesFiles, null, gpsArea, rotation);
    }

    public MapDefinition(String id, int[][] tiles, GpsArea gpsArea, float rotation) {
        this(id, null, tiles, gpsArea, rotation);
    }

    /**
     * Exactly one of tilesFiles and tiles is non-null, set by whichever public constructor is
     * used.
     */
    private MapDefinition(String id, File[][] tilesFiles, int[][] tiles, GpsArea gpsArea, float rotation) {
        this.id = id;
        this.tilesFiles = tilesFiles;
        this.tiles = tiles;
        this.gpsArea = gpsArea;
        this.rotation = rotation;
    }

    public String getId() {
        return id;
    }

    /**
     * Null for a map of raw resource tiles.
     */
    public File[][] getTilesFiles() {
        return tilesFiles;
    }

    /**
     * Raw resource ids of the tiles, or null for a map of image files.
     */
    public int[][] getTiles() {
        return tiles;
    }

    public GpsArea getGpsArea() {
        return gpsArea;
    }

    public float getRotation() {
        return rotation;
    }
}
