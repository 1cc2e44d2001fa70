package com.amazon.brazil.path;

import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An abstract parent class for Brazil Path recipes. Enables simple generation of paths of type T for
 * concrete implementations.
 */
public abstract class AbstractRecipe<T> implements Recipe<List<T>>, Serializable {

    private static final long serialVersionUID = -7279741800687779663L;

    /**
     * The default String to use when joining path elements. This should be overriden in subclasses
     * if the path separator should be different from File.pathSeparator
     */
    private static final String DEFAULT_PATH_SEPARATOR = File.pathSeparator;

    /**
     * The primary entry point for ask exposed by {@link Recipe}. Given a {@link PathContext} representing
     * the configuration, create a list of elements that comprise the path.
     *
     * @param context {@link PathContext} Context for path generation. Contains configuration information.
     * @return Returns a List<T> of path elements.
     */
    @Override
    public List<T> createPath(final PathContext context) {
        // Get a topological order of the packages in the graph.
        final List<BuiltPackageVersion> topoPackages = new ArrayList<>();
        // The graph is copied into a list once so the order is fixed before per-package
        // generation, which may run in parallel.
        for (BuiltPackageVersion packageVersion : TopologicalOrder.verticesOf(context.getGraph())) {
            topoPackages.add(packageVersion);
        }

        // Gets path elements that are present in this specific recipe and appear ahead of the package elements.
        List<T> pathElements = new ArrayList<>();
        // Final order is prefix elements, then package elements in topological order, then suffix
        // elements.
        pathElements.addAll(getExtraPrefixElements(context));

        // Generate the path elements for each package in the dependency graph and add them to the list of path elements.
        pathElements.addAll(generatePathElements(topoPackages, context));

        // Get the suffix elements from the recipe and append them.
        pathElements.addAll(getExtraSuffixElements(context));

        /**
        * Return the list of path elements; its string form is the joined path.
        */
        return new ArrayList<T>(pathElements) {
            private static final long serialVersionUID = -3793029587897675100L;

            /**
             * Convert the list into a string as part of calling toString().
             */
            @Override
            public String toString() {
                // Joins a plain copy so that joinElements receives an ordinary list rather than
                // this anonymous subclass.
                return joinElements(new ArrayList<>(this));
            }
        };
    }

    protected List<T> generatePathElements(List<BuiltPackageVersion> topoPackages, PathContext context) {
        List<T> pathElements = new ArrayList<>();

        for (BuiltPackageVersion packageVersion : topoPackages) {
            if (doesContribute(packageVersion, context)) {
                pathElements.addAll(pathGenerator(packageVersion, context));
            }
        }

        return pathElements;
    }

    /**
     * Derived from the simple class name in lower case, e.g. a class com.x.JavaPath gives
     * "javapath"; renaming a recipe class changes its name.
     */
    @Override
    public String getName() {
        // getCanonicalName returns null for anonymous and local classes, so this applies only to
        // named recipe classes.
        final String className = this.getClass().getCanonicalName();
        return className.substring(className.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * Return the String to use when joining path elements. By default,
     * the system path separator is used. Subclasses should override this method
     * if another separator should be used.
     *
     * @return a non-null String representing the path separator.
     */
    protected String getPathSeparator() {
        return DEFAULT_PATH_SEPARATOR;
    }

    /**
     * By default, uses the other doesConstribute method to request a path generation
     * @param packageVersion
     * @param context {@link PathContext}
     * @return
     */
    protected boolean doesContribute(BuiltPackageVersion packageVersion, PathContext context) {
        // Subclasses that need the context override this overload; others implement only the
        // single-argument one.
        return doesContribute(packageVersion);
    }

    /**
     * Returns true if the package should contribute to the path.
     *
     * @param packageVersion a given {@link BuiltPackageVersion}
     * @return true if the given packageVersion is desired to contribute to the path.
     */
    protected abstract boolean doesContribute(BuiltPackageVersion packageVersion);

    /**
     * Returns the path elements contributed by packageVersion.
     *
     * @param packageVersion a given {@link BuiltPackageVersion}
     * @return a non-null (empty is OK) List of Strings corresponding to this package's contribution to the path.
     */
    protected List<T> pathGenerator(BuiltPackageVersion packageVersion) {
        // Subclasses must override either this or the two-argument overload, otherwise generation
        // fails at run time here.
        throw new UnsupportedOperationException("Must implement pathGenerator() in " + this.getClass().getName());
    }

    /**
     * By default, uses the other pathGenerator to request a path generation
     * @param packageVersion
     * @param context {@link PathContext}
     * @return
     */
    protected List<T> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
        return pathGenerator(packageVersion);
    }

    /**
     * Returns this global path elements' contribution to the path.
     *
     * @param context
     * @return a non-null (empty is OK) List of Strings corresponding to this global path elements' contribution to the path.
     */
    protected List<T> getExtraPrefixElements(PathContext context) {
        return Collections.emptyList();
    }

    /**
     * Returns this global path elements' contribution to the path.
     *
     * @param context
     * @return a non-null (empty is OK) List of Strings corresponding to this global path elements' contribution to the path.
     */
    protected List<T> getExtraSuffixElements(PathContext context) {
        return Collections.emptyList();
    }

    /**
     * Applies {@link StringUtils#join(String, List)} to the list of path elements with the path separator.
     * @param elements List of elements to be joined.
     * @return A string that contains a list of elements, joined with the path separator.
     */
    protected String joinElements(List<T> elements) {
        return StringUtils.join(getPathSeparator(), elements);
    }

}
