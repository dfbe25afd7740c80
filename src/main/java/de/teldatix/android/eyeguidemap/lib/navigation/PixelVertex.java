package de.teldatix.android.eyeguidemap.lib.navigation;

/**
 * Vertex placed in map pixels, used by {@link PixelGraph} for the navigation simulation.
 */
public class PixelVertex extends Vertex {

	private final int x;
	private final int y;

	public PixelVertex(String name, int x, int y) {
		// The name becomes the id. mapId stays null, so the vertex counts for any map.
		id = name;
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
