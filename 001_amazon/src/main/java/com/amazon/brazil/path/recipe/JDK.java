/*
 * Resolves JAVA_HOME from the dependency closure. A package contributes when its name is "JDK"
 * optionally followed by digits. From that package the recipe returns the path of the first
 * component whose name starts with "jdk". The instance remembers the first package it resolves.
 * Any later contributing package handled by the same instance throws MultipleJDKsException, which
 * names both packages.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractRecipe;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class JDK extends AbstractRecipe<String> {
    private static final long serialVersionUID = 1L;
    /**
     * Shared across pathGenerator calls on this instance, and set only after a JDK path has been
     * resolved.
     */
    private boolean found = false;
    private transient BuiltPackageVersion foundPkg;

    @Override
    public String getHelp() {
        return "Used for setting JAVA_HOME.";
    }

    private String getComponent(BuiltPackageVersion packageVersion) {
        // Takes the first match in getComponentNames order; a package with no such component
        // throws.
        for (String component : packageVersion.getComponentNames()) {
            if (component.startsWith("jdk")) {
                return component;
            }
        }
        throw new RuntimeException("Package " + packageVersion + " doesn't have any components "
                + "that start with 'jdk'");
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // Case-sensitive full match: "JDK", "JDK8" and "JDK11" contribute, while "JDK-8" and
        // "OpenJDK" do not.
        return packageVersion.getName().matches("^JDK\\d*$");
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        // A second contributing package fails here, before its component is looked up.
        if (found) {
            throw new MultipleJDKsException(foundPkg, packageVersion);
        }

        String component = getComponent(packageVersion);
        File jdkDir = packageVersion.requireComponentPath(component,
                packageVersion + " indicated that it has a '" + component + "' component");
        // Recorded only after requireComponentPath succeeds, so a failed lookup leaves the
        // instance without a found package.
        foundPkg = packageVersion;
        found = true;
        return Collections.singletonList(jdkDir.getPath());
    }

    /**
     * Unchecked and public, so callers can catch it and tell it apart from other failures.
     */
    public static final class MultipleJDKsException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public MultipleJDKsException(BuiltPackageVersion pkgA, BuiltPackageVersion pkgB) {
            super(new StringBuilder()
                .append("The dependency closure that you used with brazil-path contains ")
                .append("multiple package-major-versions that provide Java runtimes: ")
                .append(pkgA.getNameMajorVersion())
                .append(" and ")
                .append(pkgB.getNameMajorVersion())
                .append(". Consider using a more restricted dependecy closure. For example, ")
                .append("instead of \"tool.jdk\", use \"tooldirect.jdk\" or \"[JDK]pkg.jdk\". ")
                .append("For more information see: http://wiki.example/?MultipleJDKsException")
                .toString());
        }
    }
}
