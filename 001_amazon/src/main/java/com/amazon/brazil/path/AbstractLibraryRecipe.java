package com.amazon.brazil.path;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract Brazil path recipe that generates a path for all library dependencies of a package.
 * Sub-classes describe the criteria for designating a package as library producing, and the specific
 * component to examine to in search of libraries.
 */
public abstract class AbstractLibraryRecipe extends AbstractParallelRecipe<String> {

    /**
     * Accepts any package that is a library producing package.
     */
    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // A package contributes as soon as any one of its targets produces libraries; a package
        // with no targets never contributes.
        for (PackageTarget target: packageVersion.getConfigFile().getTargetsByName().values()) {
            if (isLibraryProducingTargetType(target)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Identify a target as library producing, i.e. whether it produces library files.
     * This method is used to filter packages for inclusion in the path.
     *
     * @param target Target to test
     * @return (boolean) Returns true if the target is library producing.
     */
    protected abstract boolean isLibraryProducingTargetType(PackageTarget target);

    /**
     * Return the component name to search for libraries.
     *
     * @return String The name of the package component containing the libraries.
     */
    protected abstract String getComponent(BuiltPackageVersion packageVersion);

    /**
     * Return a list of library subdirectory names. These subdirectories can then be located in the
     * library component and included in the path.
     *
     * @return {@link List<String>} List of subdirectory names.
     */
    protected abstract List<String> getLibrarySubdirectoryNames();

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
        // The component name may depend on the package, so it is looked up per package rather than
        // once per recipe.
        String component = getComponent(packageVersion);

        // This call ensures that the component path actually exists first.
        packageVersion.requireComponentPath(component, "Trying to generate the '" + getName() + "' brazil path recipe.");

        // Order follows getLibrarySubdirectoryNames, so subclasses control precedence within one
        // package's contribution.
        List<String> paths = new LinkedList<>();
        // Collect each library subdirectory that exists in the component, in the given order.
        for (String subdirectoryName: getLibrarySubdirectoryNames()) {
            File subcomponentPath = packageVersion.getSubcomponentPath(component, subdirectoryName);
            // A null path means that subdirectory is absent in the component, and it is simply
            // skipped.
            if (subcomponentPath != null) {
                paths.add(subcomponentPath.getPath());
            }
        }

        // An empty result only warns; the package then adds nothing to the path and generation
        // continues.
        if (paths.size() == 0) {
            warnNoLibrariesFound(packageVersion);
        }

        return paths;
    }

    /**
     * Generates a warning for a package if no library subdirectories were found.
     *
     * @param packageVersion The package for which the warning is generated.
     */
    protected abstract void warnNoLibrariesFound(BuiltPackageVersion packageVersion);

}
