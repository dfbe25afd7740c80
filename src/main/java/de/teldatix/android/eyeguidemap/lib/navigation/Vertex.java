package de.teldatix.android.eyeguidemap.lib.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a navigation {@link Graph}, identified by its id, with the directed edges that leave
 * it. mapId names the map the node lies on; null means any map.
 */
public class Vertex {

	protected String id;
	protected int type;
	protected String mapId;
	protected boolean isSmoothingNode;
	/**
	 * getAdjacencies hands out this list itself, so changing it changes the vertex. setAdjacencies
	 * replaces it.
	 */
	private List<Edge> adjacencies = new ArrayList<Edge>();

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getMapId() {
		return mapId;
	}

	/**
	 * A smoothing node only shapes the drawn path; no instruction is given there.
	 */
	public boolean isSmoothingNode() {
		return isSmoothingNode;
	}

	public void setIsSmoothingNode(boolean isSmoothingNode) {
		this.isSmoothingNode = isSmoothingNode;
	}

	public List<Edge> getAdjacencies() {
		return adjacencies;
	}

	public void setAdjacencies(List<Edge> adjacencies) {
		this.adjacencies = adjacencies;
	}
}
