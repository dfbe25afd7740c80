/*
 * Holds a rectangle of latitude and longitude edges and maps between it and a map image in pixels.
 * A location is turned into a pixel point by its fraction across the edges, and a pixel back into
 * a location by the same interpolation. When a rotation angle is given, the point is first rotated
 * about the rectangle's center with MathUtils before the bounds test or the pixel mapping. The
 * edges may come in either latitude order; a flag set in the constructor picks which edge is the
 * lower bound.
 */
package de.teldatix.android.eyeguidemap.lib.location;

import android.graphics.Point;
import android.location.Location;

import de.teldatix.android.eyeguidemap.lib.util.MathUtils;

public class GpsArea {

    private final double west ,north ,east ,south;
    /**
     * True only when south < north, that is when the north edge has the larger latitude.
     */
    private boolean northernHemisphere=false;

    public GpsArea(double west, double north, double east, double south) {
        this.west = west;
        this.north = north;
        this.east = east;
        this.south = south;
        if(south<north) northernHemisphere=true;
    }

    public boolean containsCoordinateLocation(Location location, Float mapRotationAngle) {
        return (location!=null && containsCoordinate(location.getLatitude(), location.getLongitude(), mapRotationAngle));
    }

    public boolean containsCoordinate(double latitude, double longitude, Float mapRotationAngle) {
        // After the swap the first variable holds the smaller latitude and the second the larger,
        // so the test below works for either edge order.
        double northOrGreaterSouthern = north;
        double southOrLesserNorthern = south;
        if(northernHemisphere) {
            northOrGreaterSouthern = south;
            southOrLesserNorthern= north;
        }

        // rotate back
        if(mapRotationAngle!=null && mapRotationAngle != 0) {
            double[] geoPoint = new double[2];
            geoPoint[0] = latitude;
            geoPoint[1] = longitude;
            double[] center = new double[2];
            // The smaller latitude plus half the absolute height gives the latitude midpoint,
            // whichever edge is larger.
            center[0] = northOrGreaterSouthern + (this.getHeight() / 2d);
            center[1] = this.west + (this.getWidth() / 2d);
            // The rotated coordinates are read back from geoPoint afterwards, so this call has to
            // write its result into that array.
            MathUtils.rotateGeoPoint(geoPoint, center, mapRotationAngle);
            latitude = geoPoint[0];
            longitude = geoPoint[1];
        }

        // Bounds are inclusive; longitude is tested as west <= x <= east, so no point matches when
        // west is greater than east.
        return (latitude >= northOrGreaterSouthern && latitude <= southOrLesserNorthern && longitude >= west && longitude <= east);
    }

    public Point calculatePointOnMap(Location location, int widthPx, int heightPx, Float mapRotationAngle) {
        if (location != null) {

            double northOrGreaterSouthern = north;
            double southOrLesserNorthern = south;
            if(northernHemisphere) {
                northOrGreaterSouthern = south;
                southOrLesserNorthern= north;
            }


            double locationLatitude = location.getLatitude();
            double locationLongitude= location.getLongitude();

            if(mapRotationAngle!=null && mapRotationAngle != 0) {
                double[] geoPoint = new double[2];
                geoPoint[0] = locationLatitude;
                geoPoint[1] = locationLongitude;
                double[] center = new double[2];
                center[0] = northOrGreaterSouthern + (this.getHeight() / 2d);
                center[1] = this.west + (this.getWidth() / 2d);
                MathUtils.rotateGeoPoint(geoPoint, center, mapRotationAngle);
                locationLatitude = geoPoint[0];
                locationLongitude = geoPoint[1];
            }

            // Fraction from the smaller-latitude edge: with edges 0 and 10, latitude 7.5 gives
            // 0.75; longitude with west 0, east 20, value 5 and width 200 gives x = 50.
            double latitudePaddingFromMapCanvas = (locationLatitude-Math.min(north,south)) / getHeight();
            double longitudePaddingFromMapCanvas =  (locationLongitude - west) / getWidth() * widthPx;

            // With the north edge larger, y counts down from the top: 0.75 at heightPx 100 becomes
            // 100 - 75 = 25; otherwise it stays 75.
            if(northernHemisphere) latitudePaddingFromMapCanvas = heightPx - (latitudePaddingFromMapCanvas * heightPx);
            else latitudePaddingFromMapCanvas = latitudePaddingFromMapCanvas * heightPx;

            // The int casts truncate toward zero, so fractional pixels are dropped.
            return new Point((int) longitudePaddingFromMapCanvas, (int) latitudePaddingFromMapCanvas);
        }

        return null;
    }


    public Location convertPixelLocationToGpsLocation(int pixelLocationOnMapX , int pixelLocationOnMapY , int widthPx, int heightPx) {
        // The inverse of calculatePointOnMap without rotation: x drives longitude, and y latitude,
        // from the north edge at y = 0 downwards.
        float relativeLatitude= (float) pixelLocationOnMapY/heightPx;
        // The cast applies to the pixel value before the division, so 25/100 gives 0.25 rather
        // than 0; a zero width or height yields an infinite or NaN result.
        float relativeLongitude= (float) pixelLocationOnMapX/widthPx;

        double interpolatedLatitude ;
        double interpolatedLongitude;

        if(south>north) {
            // south latitude is bigger than north latitude?
            interpolatedLatitude= north + (south-north)*relativeLatitude;
        } else {
            // With north 10 and south 0, y 25 of 100 gives 10 - 10*0.25 = 7.5, the inverse of the
            // example in calculatePointOnMap.
            interpolatedLatitude= north - (north-south)*relativeLatitude;
        }
        interpolatedLongitude= west + (east-west)*relativeLongitude;

        Location ret = new Location("custom");
        ret.setLatitude(interpolatedLatitude);
        ret.setLongitude(interpolatedLongitude);

        return ret;
    }

    public float getWidthInMeters() {
        float[] results = new float[3];
        // results[0] receives the distance in meters measured along the north edge.
        Location.distanceBetween(this.north, this.west, this.north, this.east, results);
        return results[0];
    }

    private double getWidth() {
        return (east - west);
    }

    private double getHeight() {
        // The absolute value keeps the height positive for either edge order; the width has no
        // such guard.
        return Math.abs(north - south);
    }
}
