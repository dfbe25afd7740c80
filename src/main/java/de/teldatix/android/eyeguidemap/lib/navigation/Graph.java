package de.teldatix.android.eyeguidemap.lib.navigation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lookups are linear scans over vertexes, so each costs time proportional to the graph size.
 */
public class Graph {

	List<? extends Vertex> vertexes;
	/** Nodes the current findPredecessor walk has entered. */
	private final Set<String> visited = new HashSet<String>();

	public List<Vertex> getVertexes() {
		// Unchecked cast; callers must not add vertices of another subtype through the returned
		// list.
		return (List<Vertex>) vertexes;
	}

	public Edge findEdge(String source, String target) {
		for (Vertex v : vertexes) {
			List<Edge> adjacencies = v.getAdjacencies();
			for (int j = 0; j < adjacencies.size(); j++) {
				if (adjacencies.get(j).getSource().equals(source) &&
					adjacencies.get(j).getDestination().equals(target)) {
					return adjacencies.get(j);
				}
			}
		}
		return null;
	}
	
	public Vertex findNode(String id) {
		for (Vertex v : vertexes) {
			if (v.getId().equals(id))
				return v;
		}

		return null;
	}
	
	/**
	 * For a smoothing node, returns the nearest non-smoothing node reached backwards along
	 * incoming edges, avoiding the one from fromId; falls back to the node itself.
	 */
	public Vertex findNodeWithoutSmoothing(String id, String fromId) {
		for (Vertex v : vertexes) {
			if (v.getId().equals(id)) {
				if (v.isSmoothingNode()) {
					visited.clear();
					Vertex predecessor = findPredecessor(id, fromId);
					return predecessor == null ? v : predecessor;
				}
				return v;
			}
		}
		return null;
	}

	/**
	 * Recursion passes the current id as fromId so the walk does not step straight back; a
	 * smoothing node already entered is not entered again, so a cycle of them ends the walk.
	 */
	private Vertex findPredecessor(String id, String fromId) {
		visited.add(id);
		for (Vertex current : vertexes) {
			for (Edge e : current.getAdjacencies()) {
				if (e.getDestination().equals(id) && !e.getSource().equals(fromId)) {
					Vertex v = findNode(e.getSource());
					if(v == null) {
						return null;
					} else if (v.isSmoothingNode()) {
						Vertex found = visited.contains(v.getId()) ? null : findPredecessor(v.getId(),id);
						if (found != null) {
							return found;
						}
					} else {
						return v;
					}
				}
			}
		}
		return null;
	}
}
