package de.teldatix.android.eyeguidemap.lib.location;

import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;
import de.teldatix.android.eyeguidemap.lib.navigation.Vertex;

import java.util.List;

/**
 * Adapter for Navigation Listener to avoid implementation of all methods
 * in the navigation listener.
 */
public abstract class NavigationAdapter implements TouchImageView.NavigationListener {

    @Override
    public void onTrailLeft() { }

    @Override
    public void onMapChange(Vertex vertex) { }

    @Override
    public void onNodeReached(List<String> pinnedPlaceIds, Vertex vertex) { }

    @Override
    public void onLocationLost() { }
}
