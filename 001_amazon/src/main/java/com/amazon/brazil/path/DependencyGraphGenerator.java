package com.amazon.brazil.path;

import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.depresolver.Notifications;
import com.amazon.brazil.depresolver.VersionSet;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.jgrapht.DirectedGraph;
import org.jgrapht.Graphs;
import org.jgrapht.graph.DirectedMaskSubgraph;
import org.jgrapht.graph.DirectedMultigraph;
import org.jgrapht.graph.MaskFunctor;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.graph.UnmodifiableDirectedGraph;

/**
 * This is here to manage the computation and caching of dependency graphs to save time since computing the
 * transitive closure of dependencies is a non-trivial operation.
 */
public class DependencyGraphGenerator
{
    /**
     * Keyed by dependency types plus root name and major version, so closure types with identical
     * type sets share one cached graph even if their root or conflict settings differ.
     */
    private final Map<String, DirectedGraph<BuiltPackageVersion, DependencyEdge>>   graphCache =
        new HashMap<String, DirectedGraph<BuiltPackageVersion, DependencyEdge>>();

    private boolean hasMessagedReadingTransitiveClosure = false;

    private boolean messageIgnoredReplacements = false;

    private VersionSet<BuiltPackageVersion> versionSet;

    /**
     * Shared by every caller; callers must not add to it, since nothing wraps it read-only.
     */
    public static final DirectedGraph<BuiltPackageVersion, DependencyEdge> EMPTY_GRAPH =
        new SimpleDirectedGraph<BuiltPackageVersion, DependencyEdge>(DependencyEdge.class);

    private static final Logger log = Logger.getLogger(DependencyGraphGenerator.class.getName());

    /**
     * Create a DependencyGraphGenerator for the given set of package dependencies.
     *
     * @param versionSet A set of package dependencies that will be traversed when generating dependency graphs.
     */
    public DependencyGraphGenerator(VersionSet<BuiltPackageVersion> versionSet)
    {
        if (versionSet == null)
        {
            throw new IllegalArgumentException("VersionSet can't be null!");
        }

        this.versionSet = versionSet;
    }

    /**
     * When set true, ignored package replacements are listed.
     */
    public void setMessageIgnoredReplacements(boolean messageIgnoredReplacements)
    { this.messageIgnoredReplacements = messageIgnoredReplacements; }

    /**
     * A null closure type yields the empty graph rather than an error.
     */
    public DirectedGraph<BuiltPackageVersion, DependencyEdge> getGraph(BuiltPackageVersion root,
                                                                       DependencyClosureType dependencyType,
                                                                       boolean validateGraphs)
    {
        if (dependencyType == null)
        {
            return EMPTY_GRAPH;
        }

        // The cache holds the graph with the root still in it; root removal is applied per call
        // below, so types differing only in includeRootPackage can share an entry.
        String cacheId = getGraphCacheId(root, dependencyType);
        DirectedGraph<BuiltPackageVersion, DependencyEdge> graph = graphCache.get(cacheId);

        if (graph == null)
        {
            printResolveMessage();

            graph = versionSet.createGraphFrom(Collections.singleton(root),
                                               dependencyType.getDirectDependencyTypes(),
                                               dependencyType.getTransitiveDependencyTypes(),
                                               null,
                                               new Notifications.ReplacementWarningsCallback(messageIgnoredReplacements));

            graphCache.put(cacheId, graph);
        }

        // Validation runs on every call, including cache hits, as the closure type asks.
        if (validateGraphs)
        {
            if (dependencyType.shouldAssertNoMajorVersionConflicts())
            {
                GraphValidation.checkForMajorVersionConflicts(graph);
            }
            GraphValidation.checkForCircularDependencies(graph);
        }

        if (dependencyType.shouldIncludeRootPackage())
        {
            return new UnmodifiableDirectedGraph<BuiltPackageVersion, DependencyEdge>(graph);
        }
        else
        {
            // Returns a masked view over the cached graph, so the cached copy itself keeps the
            // root.
            return removeVertex(graph, root);
        }
    }

    /**
     * Returns graph with single vertex removed
     *
     * @param graph The graph from which to remove a vertex
     * @param pv The vertex to remove from the graph
     * @return Returns a DirectedMaskSubgraph with the vertex removed
     */
    static DirectedGraph<BuiltPackageVersion, DependencyEdge> removeVertex(
                                final DirectedGraph<BuiltPackageVersion, DependencyEdge> graph,
                                final BuiltPackageVersion pv)
    {
        return removeVertices(graph, Collections.singleton(pv));
    }

    /**
     * Returns graph with a set of vertices removed
     *
     * @param graph The graph from which to remove a vertex
     * @param pvs The vertices to remove from the graph
     * @return Returns a DirectedMaskSubgraph with the vertices removed
     */
    static DirectedGraph<BuiltPackageVersion, DependencyEdge> removeVertices(
            final DirectedGraph<BuiltPackageVersion, DependencyEdge> graph,
            final Set<BuiltPackageVersion> pvs)
    {
        MaskFunctor<BuiltPackageVersion, DependencyEdge> func =
            new MaskFunctor<BuiltPackageVersion, DependencyEdge>()
        {
            // Masks only edges leaving a removed vertex; edges into it disappear because the view
            // also hides the vertex.
            @Override public boolean isEdgeMasked(DependencyEdge edge)
            { return pvs.contains(graph.getEdgeSource(edge)); }
            
            @Override public boolean isVertexMasked(BuiltPackageVersion vertex)
            { return pvs.contains(vertex); }
        };

        // The result is a live view backed by graph, not a copy.
        return new DirectedMaskSubgraph<BuiltPackageVersion, DependencyEdge>(graph, func);
    }
    
    /**
     * Returns a dependency graph created from the union of all the resulting graphs of the provided roots.
     */
    public DirectedGraph<BuiltPackageVersion, DependencyEdge> getGraph(List<DependencyGraphRoot> graphRoots,
                                                                       boolean validateGraph)
    {
        // we can return quick if there is only one DependencyGraphRoot
        if (graphRoots.size() == 1)
        {
            DependencyGraphRoot closure = graphRoots.get(0);
            return getGraph(closure.getPackageVersion(), closure.getClosureType(), validateGraph);
        }

        StringBuilder cacheId = new StringBuilder();
        Set<BuiltPackageVersion> includeRoots = new HashSet<BuiltPackageVersion>();
        boolean checkForMvConflicts = false;

        // this method does not use the cache created from getGraph(BuiltPackageVersion, DependencyClosureType, boolean)
        // we don't want to mixup the cases where the BuildPackageVersion is a part of the graph

        for (DependencyGraphRoot graphRoot : graphRoots)
        {
            BuiltPackageVersion root = graphRoot.getPackageVersion();
            DependencyClosureType closureType = graphRoot.getClosureType();
            cacheId.append(getGraphCacheId(root, closureType));
            // The separator is the literal four characters backslash, x, 1, E, not a control
            // character, because of the escaped backslash.
            cacheId.append("\\x1E");
            if (closureType.shouldIncludeRootPackage())
            {
                includeRoots.add(root);
            }

            // If any majorVersionConflict check is required
            if (closureType.shouldAssertNoMajorVersionConflicts())
            {
                checkForMvConflicts = true;
            }
        }

        // The combined key is several single-root keys joined together, so it cannot collide with
        // a single-root entry, which has no trailing separator.
        DirectedGraph<BuiltPackageVersion, DependencyEdge> graph = graphCache.get(cacheId.toString());

        if (graph == null)
        {
            printResolveMessage();

            Set<PackageVersion> rootPackages = new HashSet<PackageVersion>();
            DirectedMultigraph<BuiltPackageVersion, DependencyEdge> resultGraph =
                    new DirectedMultigraph<BuiltPackageVersion, DependencyEdge>(DependencyEdge.class);

            // first create unresolved graphs with package major version conflicts
            for (DependencyGraphRoot graphRoot : graphRoots)
            {
                DependencyClosureType closureType = graphRoot.getClosureType();
                rootPackages.add(graphRoot.getPackageVersion());
                // Unresolved graphs are merged first so resolution sees every root together and
                // picks versions across the whole union.
                Graphs.addGraph(resultGraph,
                        versionSet.createUnresolvedGraphFrom(Collections.singleton(graphRoot.getPackageVersion()),
                                closureType.getDirectDependencyTypes(),
                                closureType.getTransitiveDependencyTypes()));
            }
            graph = versionSet.resolveGraph(resultGraph, rootPackages, false,
                    new Notifications.ReplacementWarningsCallback(messageIgnoredReplacements));

            graphCache.put(cacheId.toString(), graph);
        }

        Set<BuiltPackageVersion> verticesToBeRemoved = new HashSet<BuiltPackageVersion>();
        for (DependencyGraphRoot graphRoot : graphRoots)
        {
            BuiltPackageVersion pv = graphRoot.getPackageVersion();
            // A root is dropped only if no closure keeps roots for it and nothing else in the
            // union depends on it; a root another root depends on stays.
            if (!includeRoots.contains(pv) && graph.inDegreeOf(pv) == 0)
            {
                verticesToBeRemoved.add(graphRoot.getPackageVersion());
            }
        }

        // As on the single-root path, validation runs on every call, including cache hits.
        if (validateGraph)
        {
            if (checkForMvConflicts)
            {
                GraphValidation.checkForMajorVersionConflicts(graph);
            }
            GraphValidation.checkForCircularDependencies(graph);
        }

        if (verticesToBeRemoved.isEmpty())
        {
            return new UnmodifiableDirectedGraph<BuiltPackageVersion, DependencyEdge>(graph);
        }
        else
        {
            return removeVertices(graph, verticesToBeRemoved);
        }
    }

    private static Set<String> getDependencyTypeNames(Set<DependencyType> dependencyTypes)
    {
        // Sorted so the same type set always produces the same cache key regardless of set
        // iteration order.
        Set<String> dependencyTypeNames = new TreeSet<String>();
        for (DependencyType type : dependencyTypes)
        {
            dependencyTypeNames.add(type.getName());
        }

        return dependencyTypeNames;
    }

    /**
     * Example: direct LIBRARY and TEST with transitive LIBRARY give the type names joined by the
     * escaped separators, followed by the root's name and major version.
     */
    private String getGraphCacheId(BuiltPackageVersion root, DependencyClosureType dependencyType)
    {
        return StringUtils.join("\\x1E",
                                Arrays.asList(StringUtils.join("\\x1F", getDependencyTypeNames(
                                                      dependencyType.getDirectDependencyTypes())),
                                              StringUtils.join("\\x1F", getDependencyTypeNames(
                                                      dependencyType.getTransitiveDependencyTypes())),
                                              root.getNameMajorVersion().toString()));
    }

    /**
     * Logs once per generator instance, on the first cache miss only.
     */
    private void printResolveMessage()
    {
        if (!hasMessagedReadingTransitiveClosure)
        {
            log.info("Reading transitive closure of all dependencies 'Config' file, this could take a while...");
            hasMessagedReadingTransitiveClosure = true;
        }
    }
}
