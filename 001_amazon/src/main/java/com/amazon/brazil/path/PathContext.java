package com.amazon.brazil.path;

import com.amazon.brazil.depresolver.DependencyEdge;
import com.amazon.brazil.workspace.BuiltPackageVersion;
import com.amazon.brazil.workspace.Workspace;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jgrapht.DirectedGraph;

/**
 * Provides information about the creation of a Path.  Users of
 * Recipes have access to the PathContext of their Path's creation.
 */
public interface PathContext {

    /**
     * The dependency graph for the part of the package being processed.
     */
    public DirectedGraph<BuiltPackageVersion, DependencyEdge> getGraph();

    /**
     * The package on which this PathContext was requested.
     *
     * <p>DEPRECATED: Use the #getGraph() method instead.
     */
    @Deprecated
    public BuiltPackageVersion getPackage();

    /**
     * Return the roots for which paths were requested from the Path.
     */
    public List<DependencyGraphRoot> getGraphRoots();

    /**
     * Extra part of path as returned by BrazilPath.getExtraPart
     */
    public String getExtra();

    /**
     * generate a file for the current path creation attempt that won't be
     * clobbered by concurrent instances of brazil-path or brazil-config.
     */
    public File getUniqueFile();

    /**
     * DEPRECATED: Use the #getGraph() method instead.
     */
    @Deprecated
    public Workspace getWorkspace();


    /**
     * Caches the named components of every package in the graph that
     * provides them.
     */
    public void cacheComponents(String... componentNames);

    /**
     * Runs the caching filter on every package in the graph and executes
     * the caching requests it returns, using a pool of threads.
     */
    public void executeCachingFilter(CachingFilter cf);

    /**
     * This thread pool is provided for the convenience of recipes which
     * wish to process a package's dependencies in parallel or in
     * the background.
     */
    public ExecutorService getThreadPool();

}
