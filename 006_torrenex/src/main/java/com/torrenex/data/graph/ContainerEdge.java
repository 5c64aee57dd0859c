package com.torrenex.data.graph;

import java.io.Serializable;

/**
 * An edge of the container graph from one vertex to another, by their ids, with the calls and their
 * time.
 */
public class ContainerEdge implements Serializable {
	public String startNode;
	public String endNode;
	public long count;
	public long time;

	public ContainerEdge(String startNode, String endNode, long count, long time) {
		this.startNode = startNode;
		this.endNode = endNode;
		this.count = count;
		this.time = time;
	}
}
