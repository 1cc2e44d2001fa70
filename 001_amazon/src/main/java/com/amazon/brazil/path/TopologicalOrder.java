/*
 * Gives a reusable view that walks a dependency graph in topological order, starting a new walk on
 * each iteration.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.depresolver.DependencyEdge;

import java.util.Iterator;
import java.util.PriorityQueue;

import org.jgrapht.DirectedGraph;
import org.jgrapht.traverse.TopologicalOrderIterator;

public class TopologicalOrder {

    static public <T extends PackageVersion> Iterable<T> verticesOf(final DirectedGraph<T, DependencyEdge> graph) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                // The priority queue releases vertices that become ready together in their natural
                // order.
                return new TopologicalOrderIterator(graph, new PriorityQueue<T>());
            }
        };
    }

}
