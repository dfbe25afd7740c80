/*
 * Tests the routing model on small hand-built graphs: Dijkstra routes on a pixel graph, routes
 * that start from a point on an edge of a location graph, the projection of a location onto an
 * edge, the nearest edges and node, and how a graph looks past smoothing nodes for a real node.
 * The two helpers build every fixture. The edges helper gives a vertex its outgoing edges from
 * alternating target ids and weights. The location helper makes an Android location from latitude
 * and longitude.
 */
package de.teldatix.android.eyeguidemap.lib.navigation;

import static org.junit.Assert.*;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationModelTest {

	/** A vertex with edges of the given weights: target id, weight, target id, weight... */
	private static <V extends Vertex> V edges(V vertex, Object... targetsAndWeights) {
		List<Edge> edges = new ArrayList<Edge>();
		// Steps two at a time, so the arguments must come as id, weight pairs; each weight may be
		// any Number and is stored as a float.
		for (int i = 0; i < targetsAndWeights.length; i += 2) {
			Edge edge = new Edge(vertex.getId(), (String) targetsAndWeights[i]);
			edge.setWeight(((Number) targetsAndWeights[i + 1]).floatValue());
			edges.add(edge);
		}
		vertex.setAdjacencies(edges);
		return vertex;
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void dijkstraTakesTheShorterOfTwoRoutes() throws Exception {
		// Every vertex sits at pixel 0,0, so only the weights decide. The route a-b-d costs 4+1=5
		// and a-c-e-d costs 1+1+1=3, hence the longer list of nodes wins. d has no edges, so no
		// route leads back out of it.
		List<Vertex> vertices = Arrays.<Vertex>asList(
				edges(new PixelVertex("a", 0, 0), "b", 4, "c", 1),
				edges(new PixelVertex("b", 0, 0), "d", 1),
				edges(new PixelVertex("c", 0, 0), "e", 1),
				edges(new PixelVertex("e", 0, 0), "d", 1),
				edges(new PixelVertex("d", 0, 0)));
		Dijkstra dijkstra = new Dijkstra(new PixelGraph(vertices));
		assertEquals(Arrays.asList("a", "c", "e", "d"), dijkstra.findRoute("a", "d"));
		// b can be reached only over its direct edge from a, weight 4, so no detour is possible.
		assertEquals(Arrays.asList("a", "b"), dijkstra.findRoute("a", "b"));
		// from c, b is out of reach: the first search's routes don't count
		FutureTask<List<String>> fromC = new FutureTask<List<String>>(() -> dijkstra.findRoute("c", "b"));
		Thread search = new Thread(fromC);
		search.setDaemon(true);
		search.start();
		assertEquals(Arrays.asList("b"), fromC.get(5, TimeUnit.SECONDS));
		// A start id that is not in the graph, searched on a fresh Dijkstra, likewise yields only
		// the target.
		assertEquals(Arrays.asList("d"), new Dijkstra(new PixelGraph(vertices)).findRoute("x", "d"));
	}

	@Test
	public void routeFromAnEdgeStartsAtItsNearerEnd() throws Exception {
		// LocationVertex takes id, longitude, latitude, the reverse of the location helper's
		// order. Edges run both ways between 1 and 2 and between 2 and 3, and their weights are
		// set by hand, not derived from distance.
		LocationGraph graph = new LocationGraph(Arrays.asList(
				edges(new LocationVertex("1", 8.0000, 50.0000), "2", 100),
				edges(new LocationVertex("2", 8.0010, 50.0005), "1", 100, "3", 100),
				edges(new LocationVertex("3", 8.0020, 50.0012), "2", 100)));
		Edge edge = graph.findEdge("1", "2");
		Dijkstra dijkstra = new Dijkstra(graph);
		// nearer to 2: the route starts there
		assertEquals(Arrays.asList("2", "3"), dijkstra.findRoute(location(50.0004, 8.0008), edge, "3"));
		// nearer to 1: both ends of the edge are on the route, so it starts on its far side
		assertEquals(Arrays.asList("2", "3"), dijkstra.findRoute(location(50.0001, 8.0002), edge, "3"));
		try {
			// An empty graph knows neither end of the edge; the test requires an
			// IllegalAccessException for this case.
			new Dijkstra(new PixelGraph(new ArrayList<Vertex>())).findRoute(location(50, 8), edge, "3");
			fail();
		} catch (IllegalAccessException expected) {
		}
	}

	@Test
	public void nearestEdgesAndTheFootPointOnAnEdge() {
		LocationVertex first = new LocationVertex("1", 8.000, 50.000);
		LocationVertex second = new LocationVertex("2", 8.002, 50.001);
		LocationVertex far = new LocationVertex("3", 8.010, 50.010);
		LocationGraph graph = new LocationGraph(Arrays.asList(edges(first, "2", 1), edges(second, "3", 1),
				edges(far)));

		// The expected foot matches a projection in plain degree coordinates. The edge runs
		// (8.000, 50.000) to (8.002, 50.001), and the point (8.0009, 50.0007) gives t =
		// (0.0009·0.002 + 0.0007·0.001) / (0.002² + 0.001²) = 2.5e-6 / 5e-6 = 0.5, which is the
		// midpoint (8.001, 50.0005).
		Location foot = graph.getPointOnEdge(first, second, location(50.0007, 8.0009));
		assertEquals(8.001, foot.getLongitude(), 1e-9);
		assertEquals(50.0005, foot.getLatitude(), 1e-9);
		// beyond an end, the end itself
		Location end = graph.getPointOnEdge(first, second, location(49.999, 7.999));
		assertEquals(8.000, end.getLongitude(), 1e-12);
		assertNull(graph.getPointOnEdge(first, second, null));
		// on a north-south and an east-west edge
		Location onMeridian = graph.getPointOnEdge(first, new LocationVertex("4", 8.000, 50.001), location(50.0004, 8.0001));
		assertEquals(8.000, onMeridian.getLongitude(), 1e-12);
		assertEquals(50.0004, onMeridian.getLatitude(), 1e-12);
		Location onParallel = graph.getPointOnEdge(first, new LocationVertex("5", 8.002, 50.000), location(50.0001, 8.0013));
		assertEquals(8.0013, onParallel.getLongitude(), 1e-12);
		assertEquals(50.000, onParallel.getLatitude(), 1e-12);

		// A point just off the middle of edge 1-2 finds that edge alone. The next point lies
		// hundreds of metres from either edge and finds none.
		assertEquals(Arrays.asList(graph.findEdge("1", "2")), graph.getNearestEdges(location(50.00052, 8.00098)));
		assertTrue(graph.getNearestEdges(location(50.005, 8.001)).isEmpty());
		assertEquals("2", graph.getNearestNode(location(50.0011, 8.0021)));
	}

	@Test
	public void smoothingNodeStandsForTheRealNodeBeforeIt() {
		// Two separate parts: a chain 1-2-3 whose middle node becomes a smoothing node, and a ring
		// x-y-z made only of smoothing nodes.
		Graph graph = new PixelGraph(Arrays.<Vertex>asList(
				edges(new PixelVertex("1", 0, 0), "2", 1),
				edges(new PixelVertex("2", 0, 0), "3", 1, "1", 1),
				edges(new PixelVertex("3", 0, 0), "2", 1),
				edges(new PixelVertex("x", 0, 0), "y", 1),
				edges(new PixelVertex("y", 0, 0), "z", 1),
				edges(new PixelVertex("z", 0, 0), "x", 1)));
		for (String id : Arrays.asList("2", "x", "y", "z")) {
			graph.findNode(id).setIsSmoothingNode(true);
		}
		// As the assertions show, the walk leaves the first node away from the second and stops at
		// the first real node. From 2 away from 3 that is 1, and from 2 away from 1 it is 3. A
		// node that is already real, like 3, is returned as it is, and an unknown id gives null.
		assertEquals("1", graph.findNodeWithoutSmoothing("2", "3").getId());
		assertEquals("3", graph.findNodeWithoutSmoothing("2", "1").getId());
		assertEquals("3", graph.findNodeWithoutSmoothing("3", "2").getId());
		assertNull(graph.findNodeWithoutSmoothing("4", "2"));
		// a ring of smoothing nodes has no real node behind it
		assertEquals("x", graph.findNodeWithoutSmoothing("x", "y").getId());
	}
}
