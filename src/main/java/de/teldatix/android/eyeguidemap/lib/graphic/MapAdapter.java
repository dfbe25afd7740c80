/*
 * Gives every callback of the map listener an empty body, so a subclass overrides only the events
 * it needs; the test's listener, for example, overrides just the area and space taps.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.location.Location;

import de.teldatix.android.eyeguidemap.lib.location.ClickableArea;
import de.teldatix.android.eyeguidemap.lib.location.HotSpot;

import java.util.List;

/**
 * Adapter for Map Listener to avoid implementation of all methods
 * in the map listener.
 */
public abstract class MapAdapter implements TouchImageView.MapListener {

    @Override
    public void onHotspotClicked(HotSpot hotSpot) { }

    @Override
    public void onHotspotReached(List<HotSpot> hotspots) { }

    @Override
    public void onHotspotsLeft(List<HotSpot> hotspots) { }

    @Override
    public void onLocationChanged(Location location) { }

    @Override
    public void onMapChanged() { }

    @Override
    public void onAreaClicked(List<ClickableArea> selectedArea) { }

    @Override
    public void onSpaceClicked() { }
}
