package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;

import java.util.Collection;

/**
 * Declare and get lists of jars for a classpath
 */
public abstract class ClasspathVariant {

    /**
     * Given a target, does this variant declare if it generates a jar of any kind?
     *
     * @param target Target (as declared in the Config file) to check for jars.
     * @return
     *     true if jars are produced by the target;
     *     false otherwise
     */
    public abstract boolean isJarProducing(PackageTarget target);

    /**
     * Given a target, returns the list of jar basenames that are produced by this target.
     *
     * @param target
     * @return Collection of jar names produced by this target, empty if it can't be determined
     *     (or jars aren't produced by the target)
     */
    public abstract Collection<String> getJarNames(PackageTarget target);

    /**
     * Method of saving/identifying what kind of jars this class handles.
     * @return Name, such as java or zinterface
     */
    public abstract String getName();
}
