/*
 * Uses the Google Play services fused location API to track the device and turn each new fix into
 * listener callbacks. startLocationUpdates connects the client; onConnected checks both location
 * permissions, reports the last known location and then requests periodic updates, which arrive in
 * onLocationChanged. Each accepted fix runs checkHotspots, which compares the set of hotspot ids
 * currently reached with those near the new location and reports the entered and the left
 * hotspots. The listener is dereferenced without a check, so setLocationListener must be called
 * before connecting.
 */
package de.teldatix.android.eyeguidemap.lib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.teldatix.android.eyeguidemap.lib.util.Util;

import java.util.ArrayList;
import java.util.List;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {

    private Context context;
    private Location mLastLocation;
    private LocationListener locationListener;
    private List<HotSpot> hotSpots;
    private final GoogleApiClient mGoogleApiClient;
    private final LocationRequest mLocationRequest;
    /**
     * Ids of the hotspots the last checked location was inside, used to report each entry and exit
     * once.
     */
    private final List<String> hotSpotsReached;

    public LocationManager(Context context) {
        this.context = context;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        hotSpotsReached = new ArrayList<>();

        // Asks for high-accuracy fixes every 2.5 s, and accepts them as often as every 1 s.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2500);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }


    @Override
    public void onConnected(Bundle bundle) {
        // Both fine and coarse permissions are required; if either is missing, no callback fires
        // and no updates are requested.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // The last location can be null; isNearTo then returns false, so every hotspot reached
            // before is reported as left.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            locationListener.onLocationUpdated(mLastLocation);
            checkHotspots(mLastLocation);

            // Passing this routes each update to onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    public void startLocationUpdates(){
        // Connecting is asynchronous; the work starts in onConnected.
        mGoogleApiClient.connect();
    }

    public void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            // Updates are removed while still connected, because removal needs a connected client.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        } else if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
            // Cancels the pending connection, so no updates are requested once it would connect.
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Chooses between the new fix and the previously accepted one with Util.getBetterLocation.
        Location betterLocation = Util.getBetterLocation(location, mLastLocation);
        // Exact coordinate equality suppresses repeats; a null on either side counts as different,
        // so the first fix always passes.
        if(!isSameLocation(betterLocation,mLastLocation)) {
            checkHotspots(betterLocation);
            locationListener.onLocationUpdated(betterLocation);
            mLastLocation=betterLocation;
        }
    }

    /**
     * Diffs the hotspots near the location against hotSpotsReached: a hotspot newly near is added
     * and reported reached, and one no longer near is removed and reported left.
     */
    private void checkHotspots(Location location) {
        List<HotSpot> hotSpotsJustReached=new ArrayList<>();
        List<HotSpot> hotSpotsJustLeft = new ArrayList<>();
        if(this.hotSpots!=null) {
            for(HotSpot hotSpot: this.hotSpots) {
                if( hotSpot.isNearTo(location) && !hotSpotsReached.contains(hotSpot.getId())) {
                    hotSpotsReached.add(hotSpot.getId());
                    hotSpotsJustReached.add(hotSpot);
                }
                if( !hotSpot.isNearTo(location) && hotSpotsReached.contains(hotSpot.getId())) {
                    hotSpotsReached.remove(hotSpot.getId());
                    hotSpotsJustLeft.add(hotSpot);
                }

            }
        }
        // Both lists are delivered on every check, even when empty.
        locationListener.onHotspotReached(hotSpotsJustReached);
        locationListener.onHotspotLeft(hotSpotsJustLeft);
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void setHotspots(List<HotSpot> hotSpots) {
        this.hotSpots = hotSpots;
    }

    /**
     * Compares coordinates with ==, so any tiny change in latitude or longitude counts as a new
     * location.
     */
    private boolean isSameLocation(Location location1, Location location2) {
        return (location1!=null && location2!=null && location1.getLongitude()==location2.getLongitude() && location1.getLatitude() == location2.getLatitude());
    }

    public interface LocationListener {

        void onLocationUpdated(Location location);

        void onHotspotReached(List<HotSpot> hotSpots);

        void onHotspotLeft(List<HotSpot> hotSpots);

    }


}
