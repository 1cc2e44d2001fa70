package com.amazon.brazil.path;

import com.amazon.brazil.workspace.BuiltPackageVersion;
import com.amazon.concurrent.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * An abstract class to extend a {@link Recipe} to allow for parallel path generation.
 * This abstract recipe takes a sequence of packages and maps them to their path value in parallel.
 */
public abstract class AbstractParallelRecipe<T> extends AbstractRecipe<T> {

    private static final long serialVersionUID = 1L;

    @Override
    protected List<T> generatePathElements(List<BuiltPackageVersion> topoPackages, PathContext context) {
        // Blocks until every package's elements are generated and flattened, giving the same
        // result shape as the sequential version.
        return Lists.force(preparePathElements(topoPackages, context));
    }

    /**
     * At a high level, this method maps the packages to their paths in parallel,
     * prepares a callable to flatten the mapped paths and submits that callable
     * to a thread pool. Finally, it returns the future produced by the submit call.
     *
     * @param topoPackages Packages originating from the path root.
     * @param context {@link PathContext} containing package, path, and other configurations.
     * @return A {@link Future} of type {@link List<T>} representing the flattened paths.
     */
    protected Future<List<T>> preparePathElements(final List<BuiltPackageVersion> topoPackages, final PathContext context) {
        final ExecutorService pool = context.getThreadPool();

        // Each package maps to its own list and the lists keep the topological order of
        // topoPackages, so the flattened path keeps dependency order.
        final Future<List<List<T>>> f = Lists.spawnMap(context.getThreadPool(), topoPackages, new com.amazon.Lists.F<BuiltPackageVersion, List<T>>() {
            @Override
            public List<T> apply(BuiltPackageVersion packageVersion) {
                return generatePathElementsForPackage(packageVersion, context);
            }
        });

        // Flattening runs on the pool as well, so callers of preparePathElements get a Future and
        // can choose when to block.
        return pool.submit(new Callable<List<T>>() {
            @Override
            public List<T> call() {
                return com.amazon.Lists.flatten(Lists.force(f));
            }
        });
    }

    /**
     * Ensure that the package is contributing to the path and if so generates the path elements.
     *
     * @param packageVersion Package to generate the path elements for.
     * @param context Path context containing package, path, and other configurations.
     * @return List<T> The path elements.
     */
    protected List<T> generatePathElementsForPackage(BuiltPackageVersion packageVersion, PathContext context) {
        // Non-contributing packages yield an empty list, so they keep a slot in the mapped list
        // but add no elements.
        return doesContribute(packageVersion, context) ? pathGenerator(packageVersion, context) : Collections.<T>emptyList();
    }
}
