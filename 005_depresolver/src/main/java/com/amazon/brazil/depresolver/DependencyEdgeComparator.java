/*
 * Orders the edges of a jgrapht directed graph by looking up each edge's source vertex, then its
 * target vertex, and finally comparing the edges' Dependency objects.
 */
package com.amazon.brazil.depresolver;

import java.util.Comparator;

import org.jgrapht.DirectedGraph;

/**
 * Comparator that orders jgrapht dependency edges by their source, sink, and name.
 */
public class DependencyEdgeComparator<V extends Comparable> implements Comparator<DependencyEdge> {

    private final DirectedGraph<V, DependencyEdge> graph;
    private final Comparator<V> vertexComparator;

    /**
     * Falls back to the vertices' natural ordering.
     */
    public DependencyEdgeComparator(DirectedGraph<V, DependencyEdge> graph) {
        this(graph, new Comparator<V>() {
            @Override
            public int compare(V a, V b) {
                return a.compareTo(b);
            }
        });
    }

    public DependencyEdgeComparator(DirectedGraph<V, DependencyEdge> graph, Comparator<V> vertexComparator) {
        this.graph = graph;
        this.vertexComparator = vertexComparator;
    }

    @Override
    public int compare(DependencyEdge a, DependencyEdge b) {
        // Endpoints come from the graph, not from the edge, so both edges must belong to the graph
        // given to the constructor.
        V aSrc = graph.getEdgeSource(a);
        V bSrc = graph.getEdgeSource(b);
        int result = aSrc.compareTo(bSrc);
        if (0 != result) {
            return result;
        }

        V aTarget = graph.getEdgeTarget(a);
        V bTarget = graph.getEdgeTarget(b);
        result = aTarget.compareTo(bTarget);
        if (0 != result) {
            return result;
        }

        // Reached only when source and target both tie, as with parallel edges between the same
        // two vertices of a multigraph.
        return a.get().compareTo(b.get());
    }

}
