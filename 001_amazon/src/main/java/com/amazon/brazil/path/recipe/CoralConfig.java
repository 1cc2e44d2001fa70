/*
 * Lists the coral-config component directory of each package whose Config file declares at least
 * one target of type coralconfig, compared case-insensitively. The paths are joined with single
 * spaces. If such a package lacks that component, requireComponentPath is given a message
 * explaining why the component was expected.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Finds the directories of coral serialized config's and creates a PATH string, with them separated
 * by spaces. Assumes that each of these directory components is named coral-config.
 *
 */
public class CoralConfig extends AbstractParallelRecipe<File> {

    /**
     * Target types are lower-cased before lookup, so "CoralConfig" and "CORALCONFIG" both match
     * this entry.
     */
    private static final Set<String> CONFIG_TARGET_TYPES = Collections.singleton("coralconfig");
    private static final String TARGET_SUB_DIR = "coral-config";

    @Override
    public String getHelp() {
        return "List all coral config for passing in to the coral generator/validator.";
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // Returns true at the first matching target; a package with no targets, or none of this
        // type, does not contribute.
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (isCoralConfigTarget(target)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<File> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
        // Passes straight through to the parent implementation.
        return super.pathGenerator(packageVersion, context);
    }

    @Override
    protected String getPathSeparator() {
        return " ";
    }

    @Override
    protected List<File> pathGenerator(BuiltPackageVersion packageVersion) {
        // Each contributing package yields exactly one entry, its coral-config directory.
        return Collections.singletonList(
                packageVersion.requireComponentPath(TARGET_SUB_DIR, "When trying to generate " +
                        "the '" + getName() + "' brazil path recipe, " +
                        "we determined the package declares coralconfig targets in its Config file"));
    }

    private static boolean isCoralConfigTarget(PackageTarget target) {
        return CONFIG_TARGET_TYPES.contains(target.getType().toLowerCase());
    }
}
