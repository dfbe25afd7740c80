/*
 * Graph over a given vertex list whose lookup casts the match to PixelVertex and returns null when
 * no id matches.
 */
package de.teldatix.android.eyeguidemap.lib.navigation;

import java.util.List;

public class PixelGraph extends Graph {

	public PixelGraph(List<Vertex> vertexArray) {
		vertexes = vertexArray;
	}

	public PixelVertex findNode(String id) {
		for (Vertex v : vertexes) {
			if (v.getId().equals(id))
				return (PixelVertex) v;
		}

		return null;
	}
}
