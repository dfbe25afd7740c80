package de.teldatix.android.eyeguidemap.lib.navigation;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Shortest-path search over a Graph; results live in fields, so each instance serves one search at
 * a time and getPath reads the last execute run.
 */
public class Dijkstra {

	private final Graph graph;
	private HashMap<String, String> predecessor;
	private HashMap<String, Float> distance;
	private String startId;

	public Dijkstra(Graph graph) {
		if (graph == null)
			throw new IllegalArgumentException("Graph cannot be null");
		this.graph = graph;

		predecessor = new HashMap<String, String>();
		distance = new HashMap<String, Float>();
	}

	/**
	 * Calculates shortest path to destination node specified by
	 * destinationId using the edge/start node nearest to lastLocation.
	 * 
	 * @param lastLocation
	 *            Last known location to determine nearest edge node/start node
	 * @param useInStartAndDestination
	 *            Edge whose end nodes are candidates for the start node
	 * @param destinationId
	 *            End of the path
	 * @return Shortest path
	 * @throws IllegalAccessException
	 *            if the graph is not a {@link LocationGraph}
	 */
	public List<String> findRoute(Location lastLocation, Edge useInStartAndDestination, String destinationId)
			throws IllegalAccessException {
		// The start is chosen by coordinates, so only a LocationGraph can answer this overload.
		if (!(graph instanceof LocationGraph)) {
			throw new IllegalAccessException();
		}

		LocationGraph presentedGraph = (LocationGraph) graph;

		List<LocationVertex> edgeEnds = new ArrayList<LocationVertex>();
		edgeEnds.add((LocationVertex) presentedGraph.findNode(useInStartAndDestination.getSource()));
		edgeEnds.add((LocationVertex) presentedGraph.findNode(useInStartAndDestination.getDestination()));

		// The start is whichever end of the given edge lies nearer to lastLocation, not the
		// nearest node of the whole graph.
		String startWithEdgeId = presentedGraph.getNearestNode(lastLocation, edgeEnds);
		execute(startWithEdgeId);
		List<String> list =  getPath(destinationId);
		// When the path runs through both ends of the edge, the first node is dropped so the route
		// begins on the edge's far side.
		if(list.contains(useInStartAndDestination.getSource()) && list.contains(useInStartAndDestination.getDestination())) {
			return list.subList(1, list.size());
		}
		return list;
	};

	public List<String> findRoute(String startId, String destinationId) {
		execute(startId);
		return getPath(destinationId);
	}

	/**
	 * An unknown source only prints to stderr; distance, predecessors and startId keep their
	 * earlier values, so getPath then reads stale data.
	 */
	private void execute(String sourceId) {
		if (graph.findNode(sourceId) == null) {
			System.err.printf("Graph doesn't contain start vertex \"%s\"\n", sourceId);
			return;
		}
		startId = sourceId;
		predecessor.clear();
		// Every vertex starts at Float.MAX_VALUE except the source at 0, so any reachable node
		// compares smaller.
		for (Vertex v : graph.getVertexes()) {
			if (v.getId().equals(sourceId)) {
				distance.put(v.getId(), 0f);
			} else {
				distance.put(v.getId(), Float.MAX_VALUE);
			}
		}
		dijkstra(new DijkstraNode(graph.findNode(sourceId)));
	}

	private void dijkstra(DijkstraNode current) {
		PriorityQueue<DijkstraNode> queue = new PriorityQueue<DijkstraNode>();
		queue.add(current);

		while (!queue.isEmpty()) {
			// Nodes are queued without setDist, so every entry holds dist 0 and the queue gives no
			// distance order; correctness rests on re-queuing whenever a shorter distance is
			// found.
			Vertex u = queue.poll();
			for (Edge e : u.getAdjacencies()) {
				Vertex v = graph.findNode(e.getDestination());
				// Relaxation: 2 + 3 = 5 replaces a stored 7 and records u as predecessor of v.
				if (e.getWeight() + distance.get(u.getId()) < distance.get(v.getId())) {
					queue.remove(v);
					distance.put(v.getId(), e.getWeight() + distance.get(u.getId()));
					predecessor.put(v.getId(), u.getId());
					if (!queue.contains(v))
						queue.add(new DijkstraNode(v));
				}
			}
		}
	}

	/**
	 * With no recorded predecessor the result is just [target], also when target equals the start.
	 */
	private List<String> getPath(String target) {
		List<String> path = new ArrayList<String>();

		if (predecessor.containsKey(target)) {
			String step = predecessor.get(target);
			path.add(step);

			// Walks back from the target's predecessor to startId, prepending each step, so the
			// list runs start first.
			while (!startId.equals(step)) {
				step = predecessor.get(step);
				path.add(0, step);
			}
		}

		path.add(target);

		return path;
	}

}
