package com.amazon.brazil.workspace;

import com.amazon.brazil.common.ConfigFile;
import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a package version that has been built in the Workspace. As such,
 * it knows a couple things over {@link BuiltPackageVersion}:
 * <ul>
 * <li>The {@link Dependency}s declared in its {@link ConfigFile} represent
 * exact versions of implemented packages. This is because in the workspace,
 * there should be only one package of any major version available to depend on
 * per {@link ConfigFile}.
 * 
 * </ul>
 * 
 */
public class WorkspacePackageVersion extends BuiltPackageVersion {
    private ConfigFile config;

    /**
     * The {@link Workspace} this {@link WorkspacePackageVersion} is contained
     * in. Note that this may not be the {@link Workspace} which this
     * {@link WorkspacePackageVersion}'s {@link ConfigFile} is located in; in
     * particular, such is the case when a Config override is used.
     */
    private final Workspace workspace;

    /**
     * The directory that contains the built version of this package.
     */
    private File buildPath = null;

    /**
     * Whether component paths must exist for {@link #getComponentPath(String)}
     * to return them.
     */
    private boolean shouldValidateComponentPaths = true;

    /**
     * An override for the {@link #workspace}'s version of the {@link Package}.
     * If this is set, upon first use the {@link PackageOverride} is resolved
     * into a {@link ConfigFile}, which comes either from the {@link #workspace}
     * or another {@link Workspace} as specified. When this is set,
     * {@link #config} is lazily set upon first reference. This is prone to
     * exceptions, as we don't know upon {@link PackageOverride} creation
     * whether that override is erroneous.
     * <p>
     * If this is <code>null</code>, it means that the {@link ConfigFile} has
     * been immediately resolved, and it is from the {@link #workspace}.
     */
    private PackageOverride override = null;

    public WorkspacePackageVersion(ConfigFile c,
            Workspace ws) {
        super(c.getPackageName(), c.getMajorVersion());
        this.config = c;
        this.workspace = ws;
    }

    WorkspacePackageVersion(PackageOverride override,
            Workspace ws) {
        super(override.getName(), override.getMajorVersion());
        this.override = override;
        this.workspace = ws;
    }

    /**
     * Resolving again when an override is present looks up config again each time; callers only
     * call this while config or buildPath is still null.
     */
    synchronized private void resolveOverride() {
        // no override to resolve
        if (null == override) {
            return;
        }

        Workspace locator = workspace;
        // Only a value containing the platform separator is treated as a path to another
        // workspace; anything else is looked up in this workspace.
        if (override.getOverride().contains(File.separator)) {
            File root;
            try {
                root = new File(override.getOverride());
                if (!root.isAbsolute()) {
                    // Relative paths are resolved against this workspace's root, not the process's
                    // working directory.
                    root = new File(workspace.getRoot(), override.getOverride());
                }
                root = Workspace.findWorkspaceRoot(root);
            } catch (FileNotFoundException ex) {
                throw new RuntimeException("InvalidOverride: Could not find a workspace rooted in '" + override.getOverride() + "' as specified by '"
                        + override.getNameMajorVersion().toString() + "' key of configuration file '" + override.getSource()
                        + "'");
            }
            // A new Workspace is created for the other root on each resolution, and the current
            // workspace is passed along with it.
            locator = new Workspace(root, workspace);
        }

        config = locator.findPackageConfig(override.getNameMajorVersion());
        if (null == config) {
            throw new RuntimeException("InvalidOverride: '" + override.getNameMajorVersion().toString() + "' is not in"
                    + " the workspace rooted in '" + locator.getRoot() + "' as specified by '" + override.getOverride() + "'");
        }

        // if locator isn't the current workspace, use an override build path
        if (workspace != locator) {
            buildPath = locator.getBuildPath(config);
        }
    }

    @Override
    public String toString() {
        // Falls back to the name and major version with ".x.x" when the workspace has no full
        // version for this package.
        if (getPackageFullVersion() != null) {
            return getPackageFullVersion().toString();
        } else {
            // TODO remove this hack for build file
            return getConfigFile().getPackageNameMajorVersion() + ".x.x";
        }
    }

    public Set<Dependency> getAllDirectDependencies() {
        return getConfigFile().getDependencies();
    }

    public void setBuildPath(File buildPath) {
        this.buildPath = buildPath;
    }

    /**
     * Unsynchronized: an override may set buildPath here. Otherwise the path is computed from this
     * workspace once and cached, unless setBuildPath already set it.
     */
    public File getBuildPath() {
        if (null == buildPath) {
            resolveOverride();
        }
        if (null != buildPath) {
            return buildPath;
        }
        return buildPath = workspace.getBuildPath(getConfigFile());
    }

    @Override
    public File getComponentPath(String componentName) {
        File componentPath = new File(getBuildPath(), componentName);
        // When validation is on, a missing component gives null, not a path that does not exist.
        if (shouldValidateComponentPaths() && !componentPath.exists()) {
            return null;
        }
        return componentPath;
    }

    @Override
    public String requireComponentPathHelp(String componentName) {
        return "'" + IOUtils.catdir(getBuildPath().toString(), componentName) + "' does not exist, perhaps you need to build" + " this " + toString()
                + " in your local workspace, or it doesn't build the artifacts it declares in its Config file?";
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getComponentNames() {
        Set<String> components = new HashSet<String>();
        File buildPath = getBuildPath();
        if (buildPath.exists()) {
            File[] buildPathFiles = getBuildPath().listFiles();
            // listFiles returns null on an I/O error; that case and an empty directory both give
            // an empty set.
            if (null != buildPathFiles && buildPathFiles.length != 0) {
                for (File component : buildPathFiles) {
                    components.add(component.getName());
                }
                return Collections.unmodifiableSet(components);
            }
            return Collections.EMPTY_SET;
        } else {
            // A missing build directory is an error here, unlike getComponentPath, which only
            // returns null.
            throw new RuntimeException("Couldn't find a build directory at " + buildPath + "; perhaps you need to build it in your workspace?");
        }
    }

    @Override
    public File getSourcePath() {
        // The parent of the Config file's path is the package source directory; for an override
        // this can be in another workspace.
        final File configFile = new File(getConfigFile().getSource());
        return configFile.getParentFile();
    }

    @Override
    synchronized public ConfigFile getConfigFile() {
        if (null == config) {
            resolveOverride();
        }
        return config;
    }

    /**
     * Returns the {@link Workspace} associated with this
     * {@link WorkspacePackageVersion}.
     * <p>
     * Note that if an override is used, this never returns the workspace on
     * the other end of the override.
     * 
     * @return the {@link Workspace} associated with this
     *         {@link WorkspacePackageVersion}.
     */
    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public PackageFullVersion getPackageFullVersion() {
        // Always asks this workspace, even when the Config came from an overriding workspace.
        return workspace.getPackageFullVersion(getNameMajorVersion());
    }

    @Override
    public boolean shouldValidateComponentPaths() {
        return shouldValidateComponentPaths;
    }

    public void setShouldValidateComponentPaths(boolean shouldValidateComponentPaths) {
        this.shouldValidateComponentPaths = shouldValidateComponentPaths;
    }
}
