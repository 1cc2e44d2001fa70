/*
 * Builds a Scala classpath of absolute jar paths for packages with scalalibrary targets. The extra
 * parameter selects the artifact directory, named Scala followed by extra, and a jar is listed
 * only when its file exists there. getScalaTargets and getArtifactPath are shared by
 * pathGenerator, which returns full paths, and by getJarNames, which returns bare target names for
 * subclasses that build their own paths.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ScalaClasspath extends AbstractParallelRecipe<String> {

    private static final String SCALA_LIB_TARGET_TYPE = "scalalibrary";

    /**
     * Protected so subclasses build the same directory name, e.g. extra 2.11 gives Scala2.11.
     */
    protected static final String SCALA_PREFIX = "Scala";

    public String getHelp() {
        return "Create CLASSPATH.";
    }

    /**
     * True as soon as any target has type scalalibrary; whether its jar exists is checked later,
     * per target.
     */
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        for (final PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (isScalaJarProducingTarget(target)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected List<String> pathGenerator(final BuiltPackageVersion packageVersion, final PathContext context) {
        final String extraContext = context.getExtra();
        // Sorted and de-duplicated, so output order is alphabetical by path rather than following
        // target order.
        final SortedSet<String> scalaJarPaths = new TreeSet<String>();
        for (PackageTarget target : getScalaTargets(packageVersion, extraContext)) {
            File artifactPath = getArtifactPath(
                    packageVersion, target, extraContext);
            if (artifactPath != null) {
                    scalaJarPaths.add(artifactPath.getPath());
            }
        }
        return new ArrayList<String>(scalaJarPaths);

    }

    /**
     * Returns target names, without directory or .jar, whose jars exist; e.g. a target core with
     * Scala2.11/core.jar present yields core.
     */
    protected SortedSet<String> getJarNames(final BuiltPackageVersion packageVersion, final String extraContext) {
        final SortedSet<String> scalaJarNames = new TreeSet<String>();
        for (final PackageTarget target : getScalaTargets(packageVersion, extraContext)) {
            if (getArtifactPath(packageVersion, target, extraContext) != null) {
                scalaJarNames.add(target.getName());
            }
        }
        return scalaJarNames;
    }

    private List<PackageTarget> getScalaTargets(final BuiltPackageVersion packageVersion, final String extraContext) {
        final List<PackageTarget> scalaTargets = new LinkedList<PackageTarget>();
        for (final PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (isScalaJarProducingTarget(target)) {
                scalaTargets.add(target);
            }
        }
        return scalaTargets;
    }

    private File getArtifactPath(final BuiltPackageVersion packageVersion, final PackageTarget target, final String extraContext) {
        // Looks for <target>.jar in the artifact area named Scala plus extra; an unresolved or
        // missing file gives null so callers skip that target.
        File artifactPath = packageVersion.getArtifactPath(SCALA_PREFIX + extraContext, target.getName() + ".jar");
        if (artifactPath != null && artifactPath.exists()) {
            return artifactPath;
        }
        return null;
    }

    /**
     * Type match ignores case, e.g. ScalaLibrary counts.
     */
    private boolean isScalaJarProducingTarget(final PackageTarget target) {
        return SCALA_LIB_TARGET_TYPE.equals(target.getType().toLowerCase());
    }

}
