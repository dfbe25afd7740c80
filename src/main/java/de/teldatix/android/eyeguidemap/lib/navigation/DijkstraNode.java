/*
 * Wraps a Vertex for the priority queue, taking over its id, type, map id, smoothing flag and
 * adjacencies, and orders nodes by dist, smaller first.
 */
package de.teldatix.android.eyeguidemap.lib.navigation;

public class DijkstraNode extends Vertex implements Comparable<DijkstraNode> {
	private float dist;

	public DijkstraNode(Vertex vertex) {
		this.id = vertex.getId();
		this.type = vertex.getType();
		this.mapId = vertex.getMapId();
		this.setIsSmoothingNode(vertex.isSmoothingNode);
		this.setAdjacencies(vertex.getAdjacencies());
	}

	public float getDist() {
		return dist;
	}

	public void setDist(float dist) {
		this.dist = dist;
	}

	/**
	 * Compares dist directly, so equal values give 0 and the order is ascending.
	 */
	@Override
	public int compareTo(DijkstraNode another) {
		if (this.dist == another.dist)
			return 0;
		else if (this.dist < another.dist)
			return -1;
		else
			return 1;
	}
}
