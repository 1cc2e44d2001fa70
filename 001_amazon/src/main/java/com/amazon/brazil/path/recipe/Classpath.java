/*
 * Builds a classpath of jar files for each package. A package contributes when any of its Config
 * targets produces jars under any of the three variants. For such a package, each jar name that a
 * matching variant gives for a target is resolved under the lib component and kept only if the
 * file exists. The list is sorted and de-duplicated, then checked for class and resource
 * conflicts. Conflict warnings go into one static set shared by all instances, so each distinct
 * message is logged once.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.classconflictdetector.ClassConflictDetector;
import com.amazon.brazil.classconflictdetector.Conflict;
import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

public class Classpath extends AbstractParallelRecipe<String> {

    private static final Logger log = Logger.getLogger(Classpath.class.getName());
    /**
     * Component directory that holds the built jars.
     */
    protected static final String PREFIX = "lib";

    /**
     * Every variant is checked for every target, so a target matched by several variants adds the
     * jars of each; subclasses may replace this array.
     */
    protected ClasspathVariant[] classpathVariants = {
        new JavaClasspathVariant(),
        new ThirdPartyClasspathVariant(),
        new ZInterfaceClasspathVariant(),
    };

    /**
     * Conflict messages already logged, so the same warning is logged only once.
     */
    private static Set<String> classConflictWarnings = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public String getHelp() {
        return "Create CLASSPATH.";
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // we contribute paths to $(pkg.classpath) when the package's configfile declares targets
        // that build jar files
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            for (ClasspathVariant cpv : classpathVariants) {
                if (cpv.isJarProducing(target)) {
                    packageVersion.requireComponentPath(PREFIX,
                            "When trying to generate the '" + cpv.getName() + "' "
                                    + "brazil path recipe, we determined that the Config "
                                    + "declares jar build artifacts");
                    // The first jar-producing target is enough, and the remaining targets are not
                    // checked.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        // A TreeSet keeps the paths sorted and drops duplicates, so a jar named by two variants
        // appears only once.
        SortedSet<String> jarPaths = new TreeSet<String>();
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            for (ClasspathVariant cpv : classpathVariants) {
                if (cpv.isJarProducing(target)) {
                    for (String jarName : cpv.getJarNames(target)) {
                        // Jar name "Foo" resolves to "Foo.jar" under lib; files that are absent
                        // are skipped without a warning.
                        File jarPath = packageVersion.requireArtifactPath(PREFIX, jarName + ".jar");
                        if (jarPath != null && jarPath.exists()) {
                            jarPaths.add(jarPath.getPath());
                        }
                    }
                }
            }
        }
        // The check only logs and never changes the returned list.
        checkForClassConflicts(jarPaths);
        return new ArrayList<String>(jarPaths);
    }

    private static void checkForClassConflicts(Collection<String> path) {
        ClassConflictDetector detector;

        try {
            // Paths are joined with the platform separator (":" on Unix, ";" on Windows) into one
            // classpath string.
            detector =
                new ClassConflictDetector(StringUtils.join(System.getProperty("path.separator"),
                    path));
        } catch (IOException e) {
            // If the detector cannot be built, no conflicts are checked, but the classpath is
            // still returned.
            log.warning("Unable to check for class conflicts: " + e.getMessage());
            return;
        }
        // All three kinds of findings pass through logConflict, so each is deduplicated.
        for (String conflict : detector.getWarnings()) {
            logConflict(conflict);
        }
        for (Conflict conflict : detector.getResourceConflicts()) {
            logConflict(conflict.getErrorMessage());
        }
        for (Conflict conflict : detector.getResourceSetClassConflicts()) {
            logConflict(conflict.getErrorMessage());
        }
    }

    /**
     * Log a conflict message to the warning logger only if it hasn't been logged previously by this
     * recipe.
     *
     * @param msg the conflict message
     */
    private static void logConflict(final String msg) {
        // The add is the check, so of concurrent callers only one logs the message.
        if (classConflictWarnings.add(msg)) {
            log.warning(msg);
        }
    }
}
