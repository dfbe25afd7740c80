/*
 * Holds a numbered point of interest with a display position and any number of trigger circles.
 * isNearTo reports whether a location is within the range of any circle, and LocationManager uses
 * it for enter and leave events. getPointOnMap converts the display position to map pixels through
 * a GpsArea and caches the result per map id.
 */
package de.teldatix.android.eyeguidemap.lib.location;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class HotSpot {

    /**
     * One trigger circle: a center in degrees and a radius in meters, compared against
     * Location.distanceBetween.
     */
    private class TriggerPosition {
        private double longitude;
        private double latitude;
        private int range;

        public TriggerPosition(double latitude, double longitude, int range) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.range = range;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public int getRange() {
            return range;
        }
    }

    private final int number;
    private final String id;
    private String name;
    private final boolean markHotspot;
    private boolean drawMarker;
    private double longitude;
    private double latitude;
    private Bitmap markerBitmap;
    private String relatedGraphNodeId;

    private List<TriggerPosition> triggerPositions =new ArrayList<>();

    /**
     * Cached pixel position, paired with the id of the map it was computed for.
     */
    private Point pointOnMap=null;
    private String currentMapId=null;

    /**
     * Only the public constructor calls this one, and it passes true, so every instance has
     * markHotspot set.
     */
    private HotSpot(int number,String id, double latitude, double longitude, boolean markHotspot) {
        this.id=id;
        this.number = number;
        this.latitude = latitude;
        this.longitude = longitude;
        this.markHotspot=markHotspot;
        drawMarker = true;
    }

    public HotSpot(int number,String id, double latitude, double longitude) {
        this(number,id, latitude, longitude, true);
    }

    /**
     * Returns true at the first circle whose center is closer than its range; a null location or
     * no circles gives false.
     */
    public boolean isNearTo(Location whereIam ) {
        if(whereIam!=null) {
            for (TriggerPosition triggerPosition : triggerPositions) {
                float[] results = new float[3];
                Location.distanceBetween(triggerPosition.getLatitude(), triggerPosition.getLongitude(), whereIam.getLatitude(), whereIam.getLongitude(), results);
                // The comparison is strict: with range 20, a distance of 19.9 m triggers and
                // exactly 20 m does not.
                if (results[0] < triggerPosition.getRange()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always true, because markHotspot is set true for every instance.
     */
    public boolean shouldDraw() {
        return markHotspot;
    }

    public Location getDisplayLocation() {
        // Builds a new Location on each call from the stored coordinates.
        Location ret=new Location("provider");

        ret.setLatitude(this.latitude);
        ret.setLongitude(this.longitude);

        return ret;
    }


    public int getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }

    public String getRelatedGraphNodeId() {
        return relatedGraphNodeId;
    }

    public void setRelatedGraphNodeId(String relatedGraphNodeId) {
        this.relatedGraphNodeId = relatedGraphNodeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Does not clear the cached pixel point, so getPointOnMap keeps returning the old position
     * until the map id changes.
     */
    public void setLocation(Location where) {
        this.longitude = where.getLongitude();
        this.latitude = where.getLatitude();
    }

    public void addTriggerPosition(double latitude, double longitude, int range) {
        this.triggerPositions.add(new TriggerPosition(latitude,longitude,range));
    }


    /**
     * Lazy initialization of x/y position on map
     */
    public Point getPointOnMap(String mapId,GpsArea area, int widthPx, int heightPx, float mapRotationAngle) {
        // Recomputes only when nothing is cached yet or the map id differs; a call for the same
        // map with another size or angle returns the earlier point.
        if(pointOnMap==null || !this.currentMapId.equals(mapId)) {
            // The float angle is boxed into a Float, and 0 means no rotation in
            // calculatePointOnMap.
            this.pointOnMap = area.calculatePointOnMap(getDisplayLocation(),widthPx, heightPx, mapRotationAngle);
            this.currentMapId=mapId;
        }
        return this.pointOnMap;
    }

    public Bitmap getMarkerBitmap() {
        return markerBitmap;
    }

    public void setMarkerBitmap(Bitmap markerBitmap) {
        this.markerBitmap = markerBitmap;
    }

    public boolean isDrawMarker() {
        return drawMarker;
    }

    public void setDrawMarker(boolean drawMarker) {
        this.drawMarker = drawMarker;
    }
}
