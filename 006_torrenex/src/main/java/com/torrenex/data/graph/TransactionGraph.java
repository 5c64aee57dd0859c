package com.torrenex.data.graph;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The graph of the containers that transactions pass: its vertices by id and the edges between them.
 */
public class TransactionGraph implements Serializable {
	private final Map<String, ContainerVertex> vertices;
	private final List<ContainerEdge> containerEdges;
	private final List<ContainerEdge> vmEdges;

	public TransactionGraph(Map<String, ContainerVertex> vertices, List<ContainerEdge> containerEdges, List<ContainerEdge> vmEdges) {
		this.vertices = vertices;
		this.containerEdges = containerEdges;
		this.vmEdges = vmEdges;
	}

	public Collection<ContainerVertex> getContainerVertices() {
		return vertices.values();
	}

	public List<ContainerEdge> getContainerEdges() {
		return containerEdges;
	}
}
