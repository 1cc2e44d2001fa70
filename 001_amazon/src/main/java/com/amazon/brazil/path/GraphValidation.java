/*
 * Checks a dependency graph for two conditions and reports each as an unchecked exception: more
 * than one vertex with the same package name, and cycles. getMajorVersionConflicts groups vertices
 * by name and builds one MajorVersionConflict per name with several vertices;
 * checkForMajorVersionConflicts throws DuplicateMajorVersions when that set is non-empty.
 * checkForCircularDependencies finds strongly connected components with JGraphT. It throws
 * CircularDependencies with a sorted text rendering of each multi-vertex component. All methods
 * are static and hold no state.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.jgrapht.DirectedGraph;
import org.jgrapht.alg.StrongConnectivityInspector;

public class GraphValidation
{
    private static final Logger log = Logger.getLogger(GraphValidation.class.getName());

    /**
     * Gets Major Version conflicts
     *
     * @param graph The graph to check
     **/
    public static <PV extends PackageVersion> Set<MajorVersionConflict> getMajorVersionConflicts(DirectedGraph<PV, DependencyEdge> graph)
    {
        // Maps each package name to every vertex carrying it; a name found at two major versions
        // holds two vertices and becomes one conflict.
        Map<String,Set<PV>> seenMajorVersions = new HashMap<String,Set<PV>>();
        // Copied into a list so it can be sorted without touching the graph's vertex set.
        List<PV> pvs = new ArrayList<PV>(graph.vertexSet());

        Set<MajorVersionConflict> conflicts = new HashSet<MajorVersionConflict>();

        /* Collect major versions and check for conflicts one by one to generate
         * detailed conflict message later
         */

        Collections.sort(pvs);
        for (PV pv : pvs)
        {
            if (!seenMajorVersions.containsKey(pv.getName()))
            {
                seenMajorVersions.put(pv.getName(), new HashSet<PV>());
            }
            seenMajorVersions.get(pv.getName()).add(pv);
        }
        for (Map.Entry<String,Set<PV>> entry : seenMajorVersions.entrySet())
        {
            String pkgName = entry.getKey();
            Set<PV> mvs = entry.getValue();

            if (mvs.size() > 1)
            {
                // More than 1 major version of this package found in the
                // transitive closure.
                MajorVersionConflict mvConflict = new MajorVersionConflict(pkgName);
                for (PV mv : mvs)
                {
                    mvConflict.addMajorVersion(mv, graph);
                }
                conflicts.add(mvConflict);
            }
        }

        return conflicts;
    }
    
    /**
     * Calls {@link #getMajorVersionConflicts} and if any errors are detected, throws DuplicateMajorVersions
     *  
     * @param graph The graph to check
     */
    public static <PV extends PackageVersion> void
        checkForMajorVersionConflicts(DirectedGraph<PV, DependencyEdge> graph)
    {
        // An empty graph, or one where every name is unique, yields no conflicts and returns
        // normally.
        Set<MajorVersionConflict> conflicts = getMajorVersionConflicts(graph);
        
        if (!conflicts.isEmpty())
        {
            throw new DuplicateMajorVersions(conflicts);
        }
    }

    /**
     * Search the provided graph for cycles, if any are found a CircularDependencies
     * exception is thrown.
     *
     * @param graph The graph to search for cycles (strongly connected subgraphs)
     */
    public static <PV extends PackageVersion> void
        checkForCircularDependencies(DirectedGraph<PV, DependencyEdge> graph)
    {
        // Each vertex lands in exactly one strongly connected component; a component of two or
        // more vertices means each of them can reach every other, which is a cycle.
        List<? extends DirectedGraph<PV, DependencyEdge>> stronglyConnectedSubgraphs =
                new StrongConnectivityInspector<PV, DependencyEdge>(graph)
                .stronglyConnectedSubgraphs();

        List<String> errors = new ArrayList<String>();
        for (DirectedGraph<PV, DependencyEdge> subgraph : stronglyConnectedSubgraphs)
        {
            if (subgraph.vertexSet().size() == 1)
            {
                // single-vertex components are not reported as cycles
                continue;
            }
            errors.add(formatGraph(subgraph));
        }

        if (!errors.isEmpty())
        {
            // With two cyclic components the message says "subgraphs" and the two renderings are
            // separated by a semicolon and a newline.
            String msg = String.format("A cycle exists in the following subgraph%s: %s",
                                       (errors.size() > 1 ? "s" : ""),
                                       StringUtils.join(";\n", errors));

            throw new CircularDependencies(msg);
        }
    }
    
    public static class DuplicateMajorVersions extends RuntimeException
    {
        private static final long serialVersionUID = -1933630843207890381L;
        private final Set<MajorVersionConflict> conflicts;

        public DuplicateMajorVersions(Set<MajorVersionConflict> conflicts)
        {
            // Ordered by package name so getMessage lists conflicts alphabetically; input from
            // getMajorVersionConflicts has one conflict per name, so nothing collapses in the
            // copy.
            this.conflicts = new TreeSet<MajorVersionConflict>(new Comparator<MajorVersionConflict>()
                    {
                        @Override
                        public int compare(MajorVersionConflict o1, MajorVersionConflict o2)
                        {
                            return o1.getPackageName().compareTo(o2.getPackageName());
                        }
                    });

            this.conflicts.addAll(conflicts);
        }

        public Set<MajorVersionConflict> getConflicts()
        { return conflicts; }

        @Override
        public String getMessage()
        {
            // Each conflict appears through its own string form, one per line under the heading.
            return "Major version conflicts for the following packages:\n" + StringUtils.join("\n", conflicts);
        }
    }

    /**
     * Carries only the message assembled by checkForCircularDependencies.
     */
    public static class CircularDependencies extends RuntimeException
    {
        private static final long serialVersionUID = -1933630843207890382L;
        
        public CircularDependencies(String msg)
        {
            super(msg);
        }
    }

    private static <PV extends PackageVersion> String
        formatGraph(final DirectedGraph<PV, DependencyEdge> graph)
    {
        List<PV> pvs = new ArrayList<PV>(graph.vertexSet());
        // vertexSet() returns an unsorted set, so sort for a stable output
        Collections.sort(pvs);

        // Each vertex renders as its name-major-version followed by its outgoing targets in
        // parentheses; for packages A and B that depend on each other this gives "A -> (B), B ->
        // (A)".
        return StringUtils.join(", ", pvs, new StringUtils.StringConverter<PV>()
                {
                    @Override
                    public String convert(PV pv)
                    {
                        return pv.getNameMajorVersion().toString() + " -> (" +
                            joinOutgoingEdgesOf(graph, pv) + ")";
                    }
                });
    }

    private static <PV extends PackageVersion> String
        joinOutgoingEdgesOf(DirectedGraph<PV, DependencyEdge> graph, PV pv)
    {
        Set<DependencyEdge> edges = graph.outgoingEdgesOf(pv);
        List<String> out = new ArrayList<String>(edges.size());
        for (DependencyEdge edge : edges)
        {
            out.add(graph.getEdgeTarget(edge).getNameMajorVersion().toString());
        }
        // Targets are sorted so the text does not depend on the order of the edge set.
        Collections.sort(out);
        return StringUtils.join(", ", out);
    }

}
