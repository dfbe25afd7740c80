package de.teldatix.android.eyeguidemap.lib.navigation;

/**
 * A directed edge between two vertices, given by their ids; the weight is its length in metres.
 */
public class Edge {

	private final String source;
	private final String destination;
	/**
	 * Not set by the constructor. It stays 0 until setWeight.
	 */
	private float weight;

	public Edge(String source, String destination) {
		this.source = source;
		this.destination = destination;
	}

	public String getSource() {
		return source;
	}

	public String getDestination() {
		return destination;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}
}
