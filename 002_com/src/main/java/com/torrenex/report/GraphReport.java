/*
 * Writes a TransactionGraph as a "vertices" array followed by an "edges" array. Vertices receive
 * sequential numbers in sorted order, starting at 1, and vertexIds maps each vertex's string id to
 * its number. Edges refer to their endpoints by these numbers and are sorted by them.
 * writeVertices must therefore run before writeEdges, because both the edge output and
 * EdgeComparator read vertexIds.
 */
package com.torrenex.report;

import com.torrenex.agent.util.Comparables;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.ContainerVertexType;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.report.writer.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class GraphReport extends ReportBuilder<GraphReport> {

	private final TransactionGraph graph;
	/**
	 * The number the next written vertex receives: the first gets 1, the second 2, and so on.
	 */
	private long nextId = 1;
	private Map<String, Long> vertexIds = new HashMap<String, Long>();

	public GraphReport(TransactionGraph graph) {
		super("graph");
		this.graph = graph;
	}

	@Override
	public boolean isNestingAllowed() {
		return false;
	}

	@Override
	protected void writeContent() throws IOException {
		writeVertices();
		writeEdges();
	}

	private void writeEdges() throws IOException {
		writer.beginNamedArray("edges");
		// Edges are sorted by endpoint numbers, which exist only after writeVertices has filled
		// vertexIds.
		for (ContainerEdge edge : sortCollection(graph.getContainerEdges(), new EdgeComparator())) {
			writer.beginObject()
				.writeNamedLong("start", vertexIds.get(edge.startNode))
				.writeNamedLong("end", vertexIds.get(edge.endNode))
				.writeNamedLong("count", edge.count);
				if (includeTimes) {
					writer.writeNamedLong("time", convertTime(edge.time));
				}
			writer.endObject();
		}
		writer.endArray();
	}

	private void writeVertices() throws IOException {
		writer.beginNamedArray("vertices");
		for (ContainerVertex vertex : sortCollection(graph.getContainerVertices())) {
			ContainerVertexType type = vertex.getVertexType();
			writer.beginObject()
				.writeNamedLong("id", nextId)
				.writeNamedString("type", type.name().toLowerCase());
			// The probe field is written only for PROBE vertices; description and group are left
			// out when null or empty.
			if (type == ContainerVertexType.PROBE) {
				writer.writeNamedString("probe", vertex.getProbeType().name().toLowerCase());
			}			
			if (vertex.description != null && !vertex.description.isEmpty()) {
				writer.writeNamedString("description", vertex.description);
			}
			if (vertex.groupId != null && !vertex.groupId.isEmpty()) {
				writer.writeNamedString("group", vertex.groupId);
			}
			writer.endObject();
			// The post-increment stores the number just written as "id" and then advances the
			// counter for the next vertex.
			vertexIds.put(vertex.id, nextId++);
		}
		writer.endArray();
	}

	/**
	 * Orders edges by start number, then by end number; for example 1→3 comes before 2→1, which
	 * comes before 2→2.
	 */
	private class EdgeComparator implements Comparator<Object> {

		public int compareEdges(ContainerEdge e1, ContainerEdge e2) {
			int res = Comparables.compare(vertexIds.get(e1.startNode), vertexIds.get(e2.startNode));
			if (res == 0) {
				res = Comparables.compare(vertexIds.get(e1.endNode), vertexIds.get(e2.endNode));
			}
			return res;
		}

		@Override
		public int compare(Object arg0, Object arg1) {
			return compareEdges((ContainerEdge)arg0, (ContainerEdge)arg1);
		}
	}
	
	/**
	 * Builds a two-vertex graph (a world vertex and VM 123) with no edges, and writes it sorted as
	 * XML to an in-memory stream whose bytes are discarded.
	 */
	public static void main(String[] args) throws IOException {
		Map<String, ContainerVertex> vertices = new HashMap<String, ContainerVertex>();
		ContainerVertex v1 = new ContainerVertex().initWorld();
		vertices.put(v1.id, v1);
		v1 = new ContainerVertex().initVM(123);
		v1.description = "vm1";
		vertices.put(v1.id, v1);
		TransactionGraph g = new TransactionGraph(vertices, Collections.emptyList(), Collections.emptyList());
		new GraphReport(g).setSorted(true).write(new ByteArrayOutputStream(), Format.XML, true);
	}

	/**
	 * Returns the map itself, which is filled only once the vertices have been written.
	 */
	public Map<String, Long> getVertexIds() {
		return vertexIds;
	}
}
