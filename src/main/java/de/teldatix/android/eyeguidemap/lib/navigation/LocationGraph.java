package de.teldatix.android.eyeguidemap.lib.navigation;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationGraph extends Graph {

	public LocationGraph(List<LocationVertex> vertexArray) {
		vertexes = vertexArray;
	}

	/**
	 * Provides at most 3 edge being within 10-50 meters from searched position.
	 * The nearer to searched position, the smaller allowed distance is.
	 * "Coordinates" are stored in graph's vertices.
	 * 
	 * @param location
	 *            Searched position
	 * @return up to 3 nearest edges
	 */
	public List<Edge> getNearestEdges(Location location) {
		List<Edge> result = getNearestEdges(location, 10);
		int scale = 10;
		// Widens the radius 10, 20, 30, 40, 50 meters until some edge qualifies; may still return
		// an empty list.
		while (scale < 50 && (result == null || result.isEmpty())) {
			scale += 10;
			result = getNearestEdges(location, scale);
		}
		return result;
	}

	/**
	 * Provides at most 3 edges by given maximum distance from provided
	 * position. "Coordinates" are stored in graph's vertices.
	 * 
	 * @param position
	 *            Position to start analysis
	 * @param limit
	 *            Maximum distance to be considered
	 * @return up to 3 edges by given maximum distance
	 */
	private List<Edge> getNearestEdges(Location position, int limit) {
		List<Edge> result = new ArrayList<Edge>();
		List<Float> distances = new ArrayList<Float>();

		for (Vertex v : vertexes) {
			List<Edge> edges = v.getAdjacencies();
			for (Edge current : edges) {
				Location edgePoint = getPointOnEdge((LocationVertex) findNode(current.getSource()),
						(LocationVertex) findNode(current.getDestination()), position);
				if (edgePoint != null) {
					float[] results = new float[3];
					Location.distanceBetween(edgePoint.getLatitude(), edgePoint.getLongitude(),
							position.getLatitude(), position.getLongitude(), results);
					// results[0] is the distance in meters from Location.distanceBetween.
					if (results[0] < limit) {
						result.add(current);
						distances.add(results[0]);
						// Keeps the three nearest matches, in scan order.
						if (result.size() > 3) {
							int farthest = distances.indexOf(Collections.max(distances));
							result.remove(farthest);
							distances.remove(farthest);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Calculates the nearest node to searched position.
	 * "Coordinates" are stored in graph's vertices.
	 * 
	 * @param lastLocation
	 *            Location to start analysis
	 * @param useInStartAndDestination
	 *            Edge used for calculations
	 * @return id of the vertice nearest to searched position
	 */
	public String getNearestNode(Location lastLocation, Edge useInStartAndDestination) {
		List<LocationVertex> edgeEnds = new ArrayList<LocationVertex>();
		edgeEnds.add((LocationVertex) findNode(useInStartAndDestination.getSource()));
		edgeEnds.add((LocationVertex) findNode(useInStartAndDestination.getDestination()));

		return getNearestNode(lastLocation, edgeEnds);
	};

	/**
	 * Calculates the nearest vertice from collection to given position.
	 * "Coordinates" are stored in graph's vertices.
	 * 
	 * @param location
	 *            Location to start analysis
	 * @param array
	 *            Vertices from which the nearest will be chosen
	 * @return Id of the nearest vertice
	 */
	public String getNearestNode(Location location, List<LocationVertex> array) {
		// An empty list leaves smallestVertex null.
		float distance = Float.MAX_VALUE;
		String smallestVertex = null;

		for (LocationVertex currentVertex : array) {
			float[] results = new float[3];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					currentVertex.getLatitude(), currentVertex.getLongitude(), results);
			if (results[0] < distance) {
				distance = results[0];
				smallestVertex = currentVertex.getId();
			}
		}

		return smallestVertex;
	};

	/**
	 * Calculates the nearest vertice from the graph to given position.
	 * "Coordinates" are stored in graph's vertices.
	 * 
	 * @param location
	 *            Location to start analysis
	 * @return Id of the nearest vertice
	 */
	public String getNearestNode(Location location) {
		return getNearestNode(location, (List<LocationVertex>) vertexes);
	}

	/**
	 * Calculates the nearest point to given position using analytic
	 * calculations.
	 * 
	 * @param first
	 *            One end point of analyzed edge
	 * @param second
	 *            Other end point of analyzed edge
	 * @param position
	 *            Location to start analysis
	 * @return The nearest point on edge to given position.
	 */
	public Location getPointOnEdge(LocationVertex first, LocationVertex second, Location position) {
		if (position == null) {
			return null;
		}
		// Treats longitude as x and latitude as y on a flat plane, so the foot point is only
		// approximate over distance.
		Location result = new Location("");

		double M;
		double X = second.getLongitude() - first.getLongitude();
		double Y = second.getLatitude() - first.getLatitude();
		// If X and Y are zero, then edge is 0 length.
		if (X != 0) {
			M = Y / X;
		} else {
			// A north-south edge has no finite slope: the foot point keeps the edge's longitude and
			// takes the position's latitude, held between the ends.
			result.setLongitude(first.getLongitude());
			result.setLatitude(Math.max(Math.min(first.getLatitude(), second.getLatitude()),
					Math.min(Math.max(first.getLatitude(), second.getLatitude()), position.getLatitude())));
			return result;
		}
		double Q = first.getLatitude() - M * first.getLongitude();

		// N is the slope of the perpendicular; (H, G) is where the line through position with
		// slope N meets the edge line. On an east-west edge (M = 0) the perpendicular is
		// vertical, so H is the position's longitude.
		double N = -1 / M;
		double H = M == 0 ? position.getLongitude() : (position.getLatitude() - N * position.getLongitude() - Q) / (M - N);
		double G = M * H + Q;

		LocationVertex minumum, maximum;

		if (first.getLongitude() < second.getLongitude()) {
			minumum = first;
			maximum = second;
		} else {
			minumum = second;
			maximum = first;
		}
		// Clamps the foot point to the segment by longitude: beyond either end the nearer endpoint
		// is returned.
		if (H < minumum.getLongitude()) {
			result.setLongitude(minumum.getLongitude());
			result.setLatitude(minumum.getLatitude());
		} else if (H > maximum.getLongitude()) {
			result.setLongitude(maximum.getLongitude());
			result.setLatitude(maximum.getLatitude());
		} else {
			result.setLongitude(H);
			result.setLatitude(G);
		}
		return result;
	}
}
