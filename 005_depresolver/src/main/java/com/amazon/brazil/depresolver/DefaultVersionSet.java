package com.amazon.brazil.depresolver;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.DependencyTypeFilter;
import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.jgrapht.graph.DirectedMultigraph;
import org.jgrapht.traverse.DepthFirstIterator;

/**
 * A version set holds at most one package version per name and major version. Graphs are built
 * from it with background dependency loading, then optionally rewritten by resolves_conflict and
 * remove hints.
 */
public class DefaultVersionSet<PV extends PackageVersion> implements VersionSet<PV> {

    /**
     * Stores useful data node objects created by the resolver as it
     * traverses packages looking for conflicts to resolve.
     *
     */
    private class ConflictResolver {
        /**
         * One resolver hint: the package that declares it, the hint dependency, and whether that
         * package is a root.
         */
        public PV declaredIn;
        public Dependency dep;
        public boolean declaredInRootPackage;

        public ConflictResolver(PV declaredIn, Dependency dep, boolean declaredInRootPackage) {
            this.declaredIn = declaredIn;
            this.dep = dep;
            this.declaredInRootPackage = declaredInRootPackage;
        }
    };

    /**
     * Collects a set of facts that will be used in
     * generating notifications
     *
     */
    private class NotificationContext {
        private boolean fullGraph;
        private GraphNotificationCallback callback;
        private ConflictResolver activeConflictResolver;

        public NotificationContext(GraphNotificationCallback callback) {
            this.callback = callback;
        }

        public void setFullGraph(boolean isFullGraph) {
            fullGraph = isFullGraph;
        }

        public void setActiveConflictResolver(ConflictResolver resolver) {
            activeConflictResolver = resolver;
        }

        public void notifyReplaced(final PackageVersion ignoredSource, final PackageVersion target, final Dependency ignored) {
            if (null == callback)
                return; // no callback

            callback.notifyReplaced(new ReplacedNotification() {
                public Dependency getIgnored() { return ignored; }
                public PackageVersion getIgnoredSource() { return ignoredSource; }
                public PackageVersion getTarget() { return target; }
                // These getters read activeConflictResolver when the callback calls them, not when
                // the notification is built. A callback that keeps the notification and reads it
                // later sees whichever resolver is active at that time.
                public Dependency getCause() { return activeConflictResolver.dep; }
                public PackageVersion getCauseSource() { return activeConflictResolver.declaredIn; }
            });
        }

        public void notifyIgnored(final IgnoredReason reason) {
            if (null == callback)
                return; // no callback

            callback.notifyIgnored(new IgnoredNotification() {
                // Like getCause, these read the active resolver at call time.
                public Dependency getIgnored() { return activeConflictResolver.dep; }
                public PackageVersion getIgnoredSource() { return activeConflictResolver.declaredIn; }
                public IgnoredReason getReason() { return reason; }
                public boolean isSourceRoot() { return activeConflictResolver.declaredInRootPackage; }
                public boolean isFullGraph() { return fullGraph; }
            });
        }
    }

    private static void parseVersionSetGroupName(String vsName) {
        throw new UnsupportedOperationException();
    }

    private static void parseVersionSetSpecifier(String name) {
        throw new UnsupportedOperationException();
    }

    private static final ExecutorService _pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Mark this as daemon to allow jvm to terminate even if
            // some threads are alive.
            t.setDaemon(true);
            return t;
        }
    });

    private final HashMap<PackageNameMajorVersion, PV> _packageVersionsByNameMajorVersion;
    private final String _name;

    public DefaultVersionSet(String name) {
        _name = name;
        _packageVersionsByNameMajorVersion = new HashMap<PackageNameMajorVersion, PV>();
    }

    public void addPackageVersions(Collection<PV> packageVersions) {
        for(PV pv : packageVersions) {
            // A later package version with the same name and major version replaces an earlier
            // one.
            _packageVersionsByNameMajorVersion.put(pv.getNameMajorVersion(), pv);
        }
    }

    public String getName() {
        return _name;
    }

    public PV getPackageVersion(String packageName, String majorVersion) {
        return getPackageVersion(new PackageNameMajorVersion(packageName, majorVersion));
    }

    public PV getPackageVersion(PackageNameMajorVersion mv) {
        return _packageVersionsByNameMajorVersion.get(mv);
    }

    public PV getPackageVersion(Dependency dep) {
        return getPackageVersion(new PackageNameMajorVersion(dep.getPackageName(),
                                                             dep.getMajorVersionDescription()));
    }

    /**
     * A new set is returned, so changing it does not affect this version set.
     */
    public Set<PV> getPackageVersions() {
        Set<PV> pvs = new HashSet<PV>();
        pvs.addAll(_packageVersionsByNameMajorVersion.values());
        return pvs;
    }

    /**
     * {@inheritDoc}
     */
    public DirectedMultigraph<PV, DependencyEdge> createUnresolvedGraphFrom(Set<? extends PackageVersion> packageVersions,
                                                                            Set<DependencyType> types,
                                                                            Set<DependencyType> transitiveTypes) {
        return _createGraphFrom(packageVersions, types, transitiveTypes, true, false, null);
    }

    /**
     * {@inheritDoc}
     */
    public DirectedMultigraph<PV, DependencyEdge> createGraphFrom(Set<? extends PackageVersion> packageVersions,
                                                                  Set<DependencyType> types,
                                                                  Set<DependencyType> transitiveTypes,
                                                                  Boolean replace,
                                                                  GraphNotificationCallback notificationCallback) {

        // The single replace flag controls both loading and applying resolvers.
        return _createGraphFrom(packageVersions, types, transitiveTypes, replace, replace, notificationCallback);
    }

    private DirectedMultigraph<PV, DependencyEdge> _createGraphFrom(Set<? extends PackageVersion> packageVersions,
                                                                    Set<DependencyType> types,
                                                                    Set<DependencyType> transitiveTypes,
                                                                    Boolean includeResolves,
                                                                    Boolean applyResolves,
                                                                    GraphNotificationCallback notificationCallback) {

        DirectedMultigraph<PV, DependencyEdge> graph;

        if (packageVersions==null)
            throw new MissingArgumentException("Missing argument 'rootPackageVersions'");
        // The caller's set is copied, so later work never changes it.
        Set<PackageVersion> rootPackageVersions = new HashSet<PackageVersion>();
        rootPackageVersions.addAll(packageVersions);

        // A null flag defaults to true for both includeResolves and applyResolves.
        if (includeResolves == null)
            includeResolves=true;

        if (applyResolves == null)
            applyResolves=true;

        /*
         * If "types" and/or "transitiveTypes" is null then apply the
         * proper defaults; otherwise, make a copy to prevent
         * accidental concurrent modification.  If transitiveTypes is
         * not supplied, use the transitive members of "types" plus
         * LIBRARY_DEP_TYPE.
         */
        if (types == null)
            types = EnumSet.allOf(DependencyType.class);
        else {
            // Use a copy to prevent concurrent modification.
            Set<DependencyType> newTypes = EnumSet.noneOf(DependencyType.class);
            newTypes.addAll(types);
            types = newTypes;
        }

        if (transitiveTypes == null) {
            /* Apply default when transitiveTypes is not specified */
            transitiveTypes = EnumSet.noneOf(DependencyType.class);
            for (DependencyType t : types) {
                if (t.isTransitive()) {
                    transitiveTypes.add(t);
                }
            }
            // Library dependencies are always followed transitively by default, even when the
            // requested types do not include them.
            transitiveTypes.add(DependencyType.LIBRARY_DEP_TYPE);
        } else {
            // Use a copy to prevent concurrent modification.
            Set<DependencyType> newTransitiveTypes = EnumSet.noneOf(DependencyType.class);
            newTransitiveTypes.addAll(transitiveTypes);
            transitiveTypes = newTransitiveTypes;
        }

        // Replacer types are added to both sets, so that resolver hints are loaded before
        // resolution can use them.
        if (includeResolves) {
            // Add all of the "RESOLVES_XXXX_CONFLICT" dependency
            // types to the desired typesets.
            types.addAll(DependencyType.getAllReplacers());
            transitiveTypes.addAll(DependencyType.getAllReplacers());
        }

        // Create a preliminary set of dependency edges based on the
        // package versions specified by the caller.
        graph = _createGraphFrom(rootPackageVersions, types, transitiveTypes);

        // Pruning also runs inside resolveGraph. With resolvers loaded but not applied, the
        // resolver packages stay in the graph.
        if (applyResolves)
            // Apply conflict resolution heuristics atop the
            // preliminary set of dependency edges
            graph = resolveGraph(graph, rootPackageVersions,
                                 _isFullDependencyGraph(types),
                                 notificationCallback);
        else if (!includeResolves)
            // Prune all orphans if NONE of the resolvers were loaded
            _pruneOrphans(graph, rootPackageVersions);

        return graph;
    }

    /**
     * {@inheritDoc}
     */
    public DirectedMultigraph<PV, DependencyEdge> resolveGraph(final DirectedMultigraph<PV, DependencyEdge> graph,
                                                               final Set<PackageVersion> rootPackageVersions,
                                                               boolean isFullGraph,
                                                               final GraphNotificationCallback notificationCallback) {

        NotificationContext note = new NotificationContext(notificationCallback);

        // "isFullGraph" is used for the notification
        note.setFullGraph(isFullGraph);

        // Find all of the version conflict resolution hints supplied
        // by packages in the current graph
        final Set<ConflictResolver> conflictResolvers = _gatherResolvers(graph,
                                                                         rootPackageVersions);

        // Use the newly-gathered resolution data to replace specified
        // interfaces with the supplied interface package versions.
        _applyReplacements(graph, conflictResolvers, note);

        // Remove any packages that can no longer be reached from the
        // root packages.
        _pruneOrphans(graph, rootPackageVersions);

        return graph;
    }

    private class DependencyLoader<PV extends PackageVersion> implements Runnable {
        final PV pv;
        final Set<DependencyType> directTypes;
        final Set<DependencyType> transitiveTypes;
        final Map<PackageVersion, Future> dependenciesFetched;

        public DependencyLoader(PV pv,
                                Map<PackageVersion, Future> dependenciesFetched,
                                Set<DependencyType> directTypes,
                                Set<DependencyType> transitiveTypes) {
            this.pv = pv;
            this.directTypes = directTypes;
            this.transitiveTypes = transitiveTypes;
            this.dependenciesFetched = dependenciesFetched;
        }

        public void run() {
            for (Dependency dep : pv.getAllDirectDependencies()) {
                // Resolves_conflict dependencies are always followed, even when that type is not
                // in directTypes. This matches _addDependency, which adds their targets as
                // vertices.
                if (!directTypes.contains(dep.getDependencyType())
                    && dep.getDependencyType() != DependencyType.RESOLVES_CONFLICT_DEP_TYPE) {
                    continue;
                }
                // Sub package should collect the transitive types
                _asyncLoadDependencies(dep, dependenciesFetched, transitiveTypes, transitiveTypes);
            }
        }
    }

    private void _asyncLoadDependencies(PackageVersion pv,
                                        Map<PackageVersion, Future> dependenciesFetched,
                                        Set<DependencyType> directTypes,
                                        Set<DependencyType> transitiveTypes) {
        assert directTypes != null;
        assert transitiveTypes != null;
        // A package that already has a key in the map is not submitted again. This stops the
        // recursive loaders from revisiting shared dependencies or looping on cycles.
        if (!dependenciesFetched.containsKey(pv)) {
            dependenciesFetched.put(pv,
                                    _pool.submit(new DependencyLoader(pv,
                                                                      dependenciesFetched,
                                                                      directTypes,
                                                                      transitiveTypes)));
        }
    }

    private void _asyncLoadDependencies(Dependency dep,
                                        Map<PackageVersion, Future> dependenciesFetched,
                                        Set<DependencyType> directTypes,
                                        Set<DependencyType> transitiveTypes) {


        if (dep.getDependencyType() == DependencyType.REMOVE_DEP_TYPE
            || StringUtils.isEmpty(dep.getMajorVersionDescription())) {
            // We don't know where to start
            return;
        } else {
            _asyncLoadDependencies(getPackageVersion(dep),
                                   dependenciesFetched,
                                   directTypes,
                                   transitiveTypes);
        }
    }

    private void waitForDependenciesLoad(PackageVersion pv, Map<PackageVersion, Future> dependenciesFetched) {
        try {
            Future future = dependenciesFetched.get(pv);
            if (future == null) {
                throw new IllegalStateException("No dependencies fetch was initiated for " + pv);
            }
            future.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // The loader's own RuntimeException is rethrown unwrapped. Checked causes are wrapped
            // in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause == null) {
                throw new RuntimeException(e);
            } if (cause instanceof RuntimeException) {
                throw RuntimeException.class.cast(cause);
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    /**
     * Returns a view of all of the resolves_XXXX_conflict dependency optimization
     * hints in the supplied graph.
     */
    private Set<ConflictResolver> _gatherResolvers(DirectedMultigraph<PV, DependencyEdge> graph,
                                                   Set<PackageVersion> roots) {
        // Find all of the version conflict resolution hints supplied
        // by packages in the graph
        final Set<ConflictResolver> conflictResolvers =
            new HashSet<ConflictResolver>();
        for (PV pv : graph.vertexSet()) {
            for (Dependency dep : pv.getDependencies(DependencyType.getAllReplacers())) {
                conflictResolvers.add(new ConflictResolver(pv, dep, roots.contains(pv)));
            }
        }
        return conflictResolvers;
    }

    public DirectedMultigraph<PV, DependencyEdge> createGraph() {
        // Builds the graph from every package in the set with default types and no conflict
        // resolution.
        return createGraphFrom(getPackageVersions(),
                               null,    // null dependency types,
                               null,    // null transitive dep types
                               false,   // do not resolve package version conflicts
                               null);   // no notification callback
    }

    private void _missingPkg(Dependency dep, PackageVersion dependencyOf) {
        StringBuffer msg = new StringBuffer("'");
        msg.append(dep.getPackageName());
        if (!StringUtils.isEmpty(dep.getMajorVersionDescription())) {
            msg.append(" ");
            msg.append(dep.getMajorVersionDescription());
        }
        msg.append("' (dependency of '");
        msg.append(dependencyOf.getNameMajorVersion());
        msg.append("')");

        msg.append(" is not in the '");
        msg.append(getName());
        msg.append("' version set.");

        // The hint text differs for the "live" version set.
        if (!getName().equals("live")) {
            msg.append(" Add the necessary package to your version set");
            msg.append(" ( see https://build.example/merge ) ");
            msg.append(" and then sync your workspace metadata ('brazil ws --sync --md').\n");
            msg.append(" It is also possible you have a typo in your Config file - double-check the package name and major version string");
        } else {
            msg.append("\n Possible causes include:\n");
            msg.append(" * the package might have been created since the last time you synced your workspace metadata - run 'brazil ws --sync --md'\n");
            msg.append(" * the package might not have been released yet\n");
            msg.append(" * the package might have been previously deprecated\n");
            msg.append(" * you might have a typo in your Config file - double-check the package name and major version string");
        }

        // This method always throws, so a caller never continues with a missing package.
        throw new MissingPackageVersionException(msg.toString(), dependencyOf, dep);
    }

    private DirectedMultigraph<PV, DependencyEdge> _createGraphFrom(Set<? extends PackageVersion> packageVersions,
                                                                    Set<DependencyType> types,
                                                                    Set<DependencyType> transitiveTypes) {
        // The map is synchronized because loaders running on pool threads add entries to it while
        // this thread reads it.
        Map<PackageVersion, Future> dependenciesFetched = Collections.synchronizedMap(new HashMap<PackageVersion, Future>());

        // Load all the direct package dependencies in the background for all input packages
        for (PackageVersion pv : packageVersions) {
            _asyncLoadDependencies(getPackageVersion(pv.getNameMajorVersion()), dependenciesFetched, types, transitiveTypes);
        }

        final DirectedMultigraph<PV, DependencyEdge> graph =
            new DirectedMultigraph<PV, DependencyEdge>(DependencyEdge.class);

        // Keeps track of packages that need to be further explored
        final Set<PV> todo = new HashSet<PV>();

        // Add all of the input packages - these will be the root nodes.
        for (PackageVersion inputPkg : packageVersions) {
            PV pkg = getPackageVersion(inputPkg.getNameMajorVersion());
            if (pkg == null)
                throw new IllegalArgumentException("\"" + inputPkg.getNameMajorVersion()
                                                   + "\" is not a valid package");
            graph.addVertex(pkg);
            // Root dependencies are read with the full "types" set. Only packages reached from
            // them are limited to transitiveTypes.
            waitForDependenciesLoad(pkg, dependenciesFetched);
            for (Dependency dep : pkg.getDependencies(types)) {
                _addDependency(pkg, dep, graph, todo, types);
            }
        }

        // Explore the remaining packages, following only the transitive types:
        while (todo.iterator().hasNext()) {
            // Pop front
            PV pkg;
            for (Iterator<PV> todoIter = todo.iterator(); todoIter.hasNext();) {
                pkg = todoIter.next();
                todoIter.remove();
                // Wait for the background load of this package's dependencies before reading them.
                // Any failure in the loader is rethrown here on the calling thread.
                waitForDependenciesLoad(pkg, dependenciesFetched);
                for (Dependency dep : pkg.getDependencies(transitiveTypes)) {
                    _addDependency(pkg, dep, graph, todo, transitiveTypes);
                }
                break;
            }
        }

        return graph;
    }

    public DirectedMultigraph<PV, DependencyEdge> createGraphFrom(Set<? extends PackageVersion> packageVersions,
                                                                  GraphNotificationCallback notificationCallback) {
        return createGraphFrom(packageVersions,
                               null,   // null dependency types
                               null,   // null transitive dependency types
                               true,   // resolve package version conflicts
                               notificationCallback);
    }

    private void _addDependency(PV pkg, Dependency dep, DirectedMultigraph<PV, DependencyEdge> graph, Set<PV> todo, Set<DependencyType> wantedTypes) {
        DependencyType type = dep.getDependencyType();

        /* remove deps and resolver deps without a major version are
         * not part of the graph, they are dealt with later
         */
        if (DependencyType.getAllReplacers().contains(type)
            && (type == DependencyType.REMOVE_DEP_TYPE
                || StringUtils.isEmpty(dep.getMajorVersionDescription()))) {
           return; // ignore this dependency
        }

        if (!wantedTypes.contains(type)) {
            return; // ignore this dependency
        }

        PV depPkg = getPackageVersion(dep);
        if (depPkg == null) _missingPkg(dep, pkg);
        if (graph.addVertex(depPkg))
            todo.add(depPkg);

        // A resolves_conflict dependency adds its target as a vertex, so the target is explored
        // and its own hints can be gathered. No edge is added for it, so nothing in the graph
        // points at the target through this dependency. It stays only until orphan pruning, unless
        // another edge reaches it.
        if(type != DependencyType.RESOLVES_CONFLICT_DEP_TYPE)
            graph.addEdge(pkg, depPkg, new DependencyEdge(dep));
    }

    private void _applyReplacements(DirectedMultigraph<PV, DependencyEdge> graph,
                                    Set<ConflictResolver> conflictResolvers,
                                    NotificationContext note) {

        // Score each of the conflict resolvers based on the number of
        // non-build-tool dependencies beneath the resolver package.
        Map<ConflictResolver, Integer> dependencyCount = new HashMap<ConflictResolver, Integer>();
        for (ConflictResolver conflictResolver : conflictResolvers) {
            dependencyCount.put(conflictResolver,
                                _countDependencies(graph,
                                                   conflictResolver.declaredIn));
        }

        // Order the version resolvers as follows:
        //
        //  1) From least # of nested dependencies to most number of
        //     nested dependencies.
        //  2) Then by the package that declared the conflict.
        //  3) Then in lexicographical order of the package that is
        //     meant to replace packages covered by the conflict
        //  4) Then based on the type of resolver, in the order given
        //     by DependencyType.getAllReplacers()
        TreeSet<ConflictResolver> sortedResolvers =
            new TreeSet<ConflictResolver>(new Comparator<ConflictResolver>() {
                    private List<DependencyType> replacers =
                        new ArrayList<DependencyType>
                        (DependencyType.getAllReplacers());

                    public int compare(ConflictResolver left, ConflictResolver right) {
                        // #1
                        int result = dependencyCount.get(left).compareTo(dependencyCount.get(right));
                        if (result != 0)
                            return result;

                        // #2
                        result = left.declaredIn.compareTo(right.declaredIn);
                        if (result != 0)
                            return result;

                        // #3
                        result = left.dep.getPackageName().compareTo(right.dep.getPackageName());
                        if (result != 0)
                            return result;

                        // #4 - Same resolver type: order by major version,
                        // otherwise by position in the replacer list.
                        if (left.dep.getDependencyType().getId() == right.dep.getDependencyType().getId())
                            return (left.dep.getMajorVersionDescription().compareTo(right.dep.getMajorVersionDescription()));
                        // For different resolver types this never returns 0. The TreeSet treats a
                        // 0 result as a duplicate and drops it, so only resolvers that match on
                        // count, declaring package, name, type and major version collapse into
                        // one.
                        if (replacers.indexOf(left.dep.getDependencyType()) < replacers.indexOf(right.dep.getDependencyType())) 
                            return -1;
                        return 1;
                    }
                });
        // Sorting happens here, so every comparison uses the counts computed above.
        sortedResolvers.addAll(conflictResolvers);

        // For each resolver, in order, replace any conflicting package
        // interfaces in the graph with that of the resolver.
        for(ConflictResolver conflictResolver : sortedResolvers) {
            PV pkg = conflictResolver.declaredIn;
            DependencyType depType = conflictResolver.dep.getDependencyType();
            // Set before any notify call, because the notifications report this resolver as the
            // cause or the ignored source.
            note.setActiveConflictResolver(conflictResolver);

            boolean removeIt = depType.equals(DependencyType.REMOVE_DEP_TYPE);
            String name = conflictResolver.dep.getPackageName();
            String majorVersion = conflictResolver.dep.getMajorVersionDescription();

            // Assume for the moment that this is the general
            // "resolves_XXXX_conflict" case (not the more specific
            // "remove" case) in which the interfaces for all of the
            // package's non-build-tool dependencies are a candidate
            // for replacement.
            SortedSet<String> interfacesToReplace;

            // A remove note that carries a major version targets only that one interface. A remove
            // note with an empty version falls through to gathering every reachable interface of
            // the name.
            if(removeIt && majorVersion.length() > 0) {
                // Only replace one named interface as directed by the
                // "remove" note
                interfacesToReplace = new TreeSet<String>();
                interfacesToReplace.add(majorVersion);
            } else
                // Gather the set of interfaces associated with the
                // conflict in question
                interfacesToReplace = _getInterfacesOfPackageFromNonBuildToolDependencies(name, graph, pkg);

            PV replacementPkg;

            if(removeIt)
                // For a "remove" note, don't replace anything.
                // Instead just remove the named interface...
                replacementPkg = null;
            else {
                // For a "resolves_XXXX_conflict" note, replace all
                // package versions sharing the same major version
                // identifier as the named interface(s)

                if (StringUtils.isEmpty(majorVersion)) {
                    // With no major version given, the first entry of the reverse-ordered set
                    // becomes the replacement. It stays in the set for the single-interface check
                    // below, which then takes it out so that it is not replaced with itself. When
                    // nothing is reachable there is no replacement, and the note is reported as
                    // NO_REPLACEMENT below.
                    if (interfacesToReplace.isEmpty()) {
                        majorVersion = null;
                    } else {
                        majorVersion = interfacesToReplace.first();
                    }
                }

                if (majorVersion != null && interfacesToReplace.size() != 0) {
                    // A single interface is reported as NO_CONFLICT. Processing still continues:
                    // if that interface was the replacement, it is removed and the loop moves on.
                    // Otherwise it is still rewired to the replacement.
                    if (interfacesToReplace.size() == 1) {
                            // Only one interface is involved, so there
                            // is no real conflict (this will not occur
                            // for "remove" optimization hints).
                            note.notifyIgnored(IgnoredReason.NO_CONFLICT);
                    }

                    // Always remove the specified interface(s) from
                    // consideration to prevent replacing the major
                    // version number with itself.
                    interfacesToReplace.remove(majorVersion);
                    if (interfacesToReplace.size() == 0) {
                        continue;   // nothing left to do.
                        }
                    // Looked up only after confirming that something is left to replace. A missing
                    // replacement package throws MissingPackageVersionException.
                    replacementPkg = getPackageVersion(name, majorVersion);
                    if(replacementPkg == null)
                        _missingPkg(conflictResolver.dep, pkg);
                } else {
                    note.notifyIgnored(VersionSet.IgnoredReason.NO_REPLACEMENT);
                    continue;
                }
            }

            // Zero rewired edges means no reachable package depended on any listed interface.
            if (0 == _replaceInterfaces(graph, pkg, name, replacementPkg, interfacesToReplace, note)) {
                // report the failure to resolve
                note.notifyIgnored(IgnoredReason.NO_REPLACEMENT);
            }
        }
    }

    /**
     * Gathers the set of unique major versions of the named package
     * that can be reached from the supplied root package.  Interfaces
     * reached over build tool dependencies are not counted in this list.
     * @param packageName  The name of the package to replace
     * @param graph  The graph within which to gather unique interfaces
     * @param root  The package to start from
     * @return  A set of unique interfaces, sorted in reverse interface order.
     */
    private SortedSet<String> _getInterfacesOfPackageFromNonBuildToolDependencies(String packageName,
                                                                                  DirectedMultigraph<PV, DependencyEdge> graph,
                                                                                  PV root) {
        // Gather the set of all interfaces to be considered.
        SortedSet<String> interfaces =
            new TreeSet<String>
            (Collections.reverseOrder(PackageVersion.packageInterfaceComparator()));

        Set<PV> todo = new HashSet<PV>();
        todo.add(root);

        Set<PV> seen = new HashSet<PV>();
        for (Iterator<PV> todoIter = todo.iterator(); todoIter.hasNext(); todoIter = todo.iterator()) {
            PV pkg = todoIter.next();
            todoIter.remove();

            for (PV dep : _getNonBuildToolVerticesFrom(graph, pkg)) {

                // Record the interface of any package with the wanted name
                if(dep.getName().equals(packageName)
                   && dep.getMajorVersion() != null
                   && dep.getMajorVersion().length() != 0) {
                       // A version is recorded even for a package already seen, so every interface
                       // reached over any non-build-tool path is collected.
                       interfaces.add(dep.getMajorVersion());
                }
                // seen stops revisits, which keeps cycles from looping forever.
                if (seen.contains(dep))
                    continue;
                todo.add(dep);
                seen.add(dep);
            }
        }

        return interfaces;
    }

    /**
     * Returns all of the vertices that aren't the result of build tool dependencies
     * from the supplied package from the supplied graph.
     */
    private Set<PV>
        _getNonBuildToolVerticesFrom(DirectedMultigraph<PV, DependencyEdge> graph,
                                     PV packageVersion) {

        // Get all of the vertices that aren't the target of a
        // build-tool dependency edge from the supplied package.
        Set<DependencyEdge> dependencies = graph.outgoingEdgesOf(packageVersion);
        Set<PV> result = new HashSet<PV>(dependencies.size());

        for (DependencyEdge edge : dependencies) {
            if(edge.get().getDependencyType().equals(DependencyType.BUILD_TOOL_DEP_TYPE))
                continue;
            result.add(graph.getEdgeTarget(edge));
        }

        return result;
    }

    private int _countDependencies(DirectedMultigraph<PV, DependencyEdge> graph, PV root) {
        Set<PV> todo = new HashSet<PV>();
        todo.add(root);

        Set<PV> seen = new HashSet<PV>();
        // Same walk as in _getInterfacesOfPackageFromNonBuildToolDependencies: a fresh iterator
        // each pass, with seen guarding against cycles.
        for (Iterator<PV> todoIter = todo.iterator(); todoIter.hasNext(); todoIter = todo.iterator()) {
            PV pkg = todoIter.next();
            todoIter.remove();

            for (PV dep : _getNonBuildToolVerticesFrom(graph, pkg)) {
                if (seen.contains(dep))
                    continue;
                todo.add(dep);
                seen.add(dep);
            }
        }

        // The score is one less than the number of distinct packages reached. Only its relative
        // order is used when sorting resolvers.
        return seen.size()-1;
    }

    private int _replaceInterfaces(DirectedMultigraph<PV, DependencyEdge> graph, PV root,
                                   String packageName, PV replacementPV, Set<String> interfacesToReplace,
                                   NotificationContext note) {
        int totalReplaced = 0;

        if (interfacesToReplace.size() == 0)
            return totalReplaced;

        Set<PV> todo = new HashSet<PV>();
        todo.add(root);

        Set<String> seen = new HashSet<String>();

        // Walk every package reachable from the root over
        // non-build-tool dependencies and rewire the edges to the
        // conflicting interfaces.
        for (Iterator<PV> todoIter = todo.iterator(); todoIter.hasNext(); todoIter = todo.iterator()) {
            PV pkg = todoIter.next();
            todoIter.remove();

            for (PV dep : _getNonBuildToolVerticesFrom(graph, pkg)) {

                // Check to see if the package is one of the
                // interfaces to be replaced.
                if(dep.getName().equals(packageName) && interfacesToReplace.contains(dep.getMajorVersion())) {

                    // Remove all edges to the conflicting package
                    Set<DependencyEdge> edges = graph.removeAllEdges(pkg, dep);

                    // Report all ignored edges
                    for(DependencyEdge edge : edges)
                        note.notifyReplaced(pkg, replacementPV, edge.get());

                    // A null replacement comes from a remove note: the edges are dropped and not
                    // rewired.
                    if(replacementPV != null) {
                        // Point each removed dependency at the replacement
                        for (DependencyEdge edge : edges)
                            graph.addEdge(pkg, replacementPV, new DependencyEdge(edge.get(), root));
                    }

                    totalReplaced += edges.size();
                }

                // Packages whose edges were rewired are still walked through, so conflicts below
                // them are also reached.
                String id = dep.getNameMajorVersion().toString();
                if (seen.contains(id)) continue;
                todo.add(dep);
                seen.add(id);
            }
        }

        return totalReplaced;
    }

    private void _pruneOrphans(DirectedMultigraph<PV, DependencyEdge> graph,
                               Set<? extends PackageVersion> pkgs) {
        // An empty root set would prune every vertex, so it is rejected.
        if (pkgs.isEmpty())
            throw new IllegalArgumentException("No package versions were specified");

        Set<PV> dependentPkgs = new HashSet<PV>();
        for (PackageVersion pkg : pkgs) {
            PV pv = getPackageVersion(pkg.getNameMajorVersion());
            // A root is looked up through this version set, so the vertex used is the set's own
            // instance.
            DepthFirstIterator<PV, DependencyEdge> iter = new DepthFirstIterator<PV, DependencyEdge>(graph, pv);
            while (iter.hasNext())
                dependentPkgs.add(iter.next());
        }

        // The loop runs over a copy, because removing vertices while iterating the live vertex set
        // would throw ConcurrentModificationException.
        Set<PV> extras = new HashSet<PV>(graph.vertexSet());
        for (PV pv : extras)
            if (!dependentPkgs.contains(pv))
                graph.removeVertex(pv);
    }

    private boolean _isFullDependencyGraph(Set<DependencyType> types) {
        if (types == null)
            return true;
        Set<DependencyType> concreteTypes =
            DependencyType.get(new DependencyTypeFilter() {
                public boolean accept(DependencyType type) {
                    return type.isConcrete();
                }
            });
        for (DependencyType t : types)
            concreteTypes.remove(t);
        // The graph counts as full only when every concrete dependency type was requested.
        return concreteTypes.size() == 0;
    }

	public DirectedMultigraph<PV, DependencyEdge> createGraphTo(
			Set<? extends PackageVersion> packageVersions) {
		throw new UnsupportedOperationException();
	}

	public Long getEventId() {
		throw new UnsupportedOperationException();
	}

	public Date getExpirationTime() {
		throw new UnsupportedOperationException();
	}

	public Set<Flavor> getFlavors() {
		throw new UnsupportedOperationException();
	}

	public String getFromVersionSetSpecifier() {
		throw new UnsupportedOperationException();
	}

	public String getGroupName() {
		throw new UnsupportedOperationException();
	}

	public Set<String> getMajorVersionsForPackage(String packageName) {
		throw new UnsupportedOperationException();
	}

	public Set<Platform> getPlatforms() {
		throw new UnsupportedOperationException();
	}

	public Set<Platform> getPlatformsForPackageVersion(
			PackageVersion packageVersion) {
		throw new UnsupportedOperationException();
	}

	public String getRequestedBy() {
		throw new UnsupportedOperationException();
	}

	public boolean isModified() {
		throw new UnsupportedOperationException();
	}

	public boolean isPackageVersionPruned(PackageVersion packageVersion)
			throws MissingPackageVersionException {
		throw new UnsupportedOperationException();
	}

	public boolean isPackageVersionTarget(PackageVersion packageVersion)
			throws MissingPackageVersionException {
		throw new UnsupportedOperationException();
	}
}
