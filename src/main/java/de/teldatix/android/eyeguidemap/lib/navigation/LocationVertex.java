/*
 * Vertex carrying latitude and longitude in degrees, which LocationGraph reads for distance and
 * projection work; constructors set the id and coordinates, and optionally the type and map id.
 */
package de.teldatix.android.eyeguidemap.lib.navigation;

import android.location.Location;

/**
 * Vertex built of coordinates: longitude and latitude.
 * This type can be used by {@link LocationGraph} class
 * to make various calculations on edges and nodes.
 * 
 */
public class LocationVertex extends Vertex {

	protected double latitude;
	protected double longitude;
	/**
	 * Starts at -1 and changes only through setBuffer.
	 */
	protected int buffer = -1;

	protected LocationVertex() {
		// intentionally left empty
	}

	/**
	 * Arguments come longitude first, then latitude, which is the reverse of the field order, so
	 * swapping them places the vertex elsewhere without any error.
	 */
	public LocationVertex(String name, double longitude, double latitude) {
		id = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public LocationVertex(String name, double longitude, double latitude, int type) {
		id = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.type = type;
	}

	public LocationVertex(String name, double longitude, double latitude, String mapId) {
		id = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.mapId = mapId;
	}

	public LocationVertex(String name, double longitude, double latitude, int type, String mapId) {
		id = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.mapId = mapId;
		this.type = type;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Builds a new Location holding only longitude and latitude on each call, so callers may
	 * change it without touching the vertex.
	 */
	public Location getLocation() {
		Location result = new Location("");
		result.setLongitude(longitude);
		result.setLatitude(latitude);
		return result;
	}

	public int getBuffer() {
		return buffer;
	}

	public void setBuffer(int buffer) {
		this.buffer = buffer;
	}
}
