/*
 * Holds what a recipe needs to build a path (graph, roots, extra part, unique file) and runs
 * caching work over the graph. A caching filter becomes one task per graph vertex, and the tasks
 * run on one static daemon thread pool shared by every instance. The caller blocks until all tasks
 * end, and the first failure, in the order the futures are returned, is rethrown unchecked.
 * cacheComponents is one such filter, asking each package for the named components it provides.
 */
package com.amazon.brazil.path;

import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.workspace.BuiltPackageVersion;
import com.amazon.brazil.workspace.Workspace;
import com.amazon.brazil.workspace.WorkspacePackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.jgrapht.DirectedGraph;

public class PathContextImpl implements PathContext {

    private DirectedGraph<BuiltPackageVersion, DependencyEdge> graph;
    private List<DependencyGraphRoot> roots;
    private WorkspacePackageVersion packageBeingBuilt;
    private String extra;
    private File uniqueFile;
    private Workspace workspace;

    /**
     * Only this constructor sets the package being built and its workspace; with the other one,
     * getPackage and getWorkspace return null.
     */
    public PathContextImpl(WorkspacePackageVersion packageBeingBuilt, List<DependencyGraphRoot> roots, DirectedGraph<BuiltPackageVersion, DependencyEdge> graph,
                           String extra, File uniqueFile)
    {
        this(roots, graph, extra, uniqueFile);
        this.packageBeingBuilt = packageBeingBuilt;
        workspace = packageBeingBuilt.getWorkspace();
    }

    public PathContextImpl(List<DependencyGraphRoot> roots, DirectedGraph<BuiltPackageVersion, DependencyEdge> graph,
                           String extra, File uniqueFile)
    {
        // The roots are wrapped in a read-only view, so recipes see the caller's list but cannot
        // change it through this context.
        this.roots = Collections.unmodifiableList(roots);
        this.graph = graph;
        this.extra = extra;
        this.uniqueFile = uniqueFile;
    }

    /**
     * Get the <code>DirectedGraph</code> for the part of the package
     * being processed.
     */
    public DirectedGraph<BuiltPackageVersion, DependencyEdge> getGraph()
    {
        return graph;
    }

    /**
     * Get the package being processed.
     */
    @Deprecated
    public BuiltPackageVersion getPackage() {
        return packageBeingBuilt;
    }

    /**
     * Get the list of roots that generated this graph.
     */
    public List<DependencyGraphRoot> getGraphRoots(){
        return this.roots;
    }

    /**
     * Extra part of path as returned by BrazilPath.getExtraPart.
     */
    public String getExtra() {
        return extra;
    }

    /**
     * @return File for unique modification to current path creation attempt.
     */
    public File getUniqueFile() {
        return uniqueFile;
    }

    @Deprecated
    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public void cacheComponents(final String... componentNames) {
        executeCachingFilter(new CachingFilter() {
            public Set<CachingRequest> getCacheRequests(BuiltPackageVersion pv, PathContext ctx) {
                Set<CachingRequest> reqs = new HashSet<CachingRequest>();
                for (String component : componentNames) {
                    // A package gets one request per named component it provides; a package
                    // providing none yields an empty set, so its task does nothing.
                    if (pv.doesProvideComponent(component)) {
                        reqs.add(new ComponentCachingRequest(pv, component));
                    }
                }
                return reqs;
            }
        });
    }

    /**
     * Daemon threads keep this process-wide pool from holding the JVM open at exit; a cached pool
     * makes threads on demand and reuses idle ones.
     */
    private static final ExecutorService _pool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * The wrapper exposes only ExecutorService methods, so callers cannot cast it back to
     * reconfigure the shared pool.
     */
    public ExecutorService getThreadPool() {
        return Executors.unconfigurableExecutorService(_pool);
    }

    @Override
    public void executeCachingFilter(final CachingFilter filter) {
        final PathContext self = this;

        // Each anonymous Callable uses identity equality, so the set holds exactly one task per
        // vertex.
        Set<Callable<Void>> runFilters = new HashSet<Callable<Void>>();
        for (BuiltPackageVersion pv : graph.vertexSet()) {
            runFilters.add(new Callable<Void>() {
                public Void call() {
                    // Requests of one package run one after another inside that package's task,
                    // while different packages run in parallel.
                    for (CachingRequest req : filter.getCacheRequests(pv, self)) {
                        req.call();
                    }
                    return null;
                }
            });
        }
        try {
            // invokeAll returns only after every task has finished, so get does not wait here; it
            // only brings up the first failure in iteration order.
            for (Future<Void> f : _pool.invokeAll(runFilters)) {
                f.get();
            }
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        } catch (ExecutionException e) {
          // Unchecked causes are rethrown as they are, so callers see the original exception type;
          // checked causes are wrapped.
          Throwable cause = e.getCause();
          if (cause == null) {
            throw new RuntimeException(e);
          } else if (cause instanceof RuntimeException) {
            throw RuntimeException.class.cast(cause);
          } else {
            throw new RuntimeException(cause);
          }
        }
    }
}
