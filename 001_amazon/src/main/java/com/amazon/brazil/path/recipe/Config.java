/*
 * Lists the config files behind a dependency closure as one space-separated path. Each
 * contributing package adds its Config file source, and a workspace package first adds its build
 * path. When a workspace is present, its version-set file and package-info file paths are returned
 * as extra prefix elements. The extra parameter may only be null or "all": with "all" every
 * package contributes, otherwise CachingPackageVersion packages are left out.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.workspace.BuiltPackageVersion;
import com.amazon.brazil.workspace.CachingPackageVersion;
import com.amazon.brazil.workspace.Workspace;
import com.amazon.brazil.workspace.WorkspacePackageVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Recipe for returning the set of brazil Config files that make up a dependency closure.
 */
public class Config extends AbstractParallelRecipe<String> {

    @Override
    public List<String> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
      // Capacity 2 is the most this method adds: a workspace package yields [build path, config
      // source], and any other package yields only [config source].
      List<String> elements = new ArrayList<String>(2);
      if (packageVersion instanceof WorkspacePackageVersion) {
          WorkspacePackageVersion wsPackageVersion =
                  (WorkspacePackageVersion) packageVersion;
          elements.add(wsPackageVersion.getBuildPath().getPath());
      }
      elements.add(packageVersion.getConfigFile().getSource());
      return elements;
    }

    @Override
    protected List<String> getExtraPrefixElements(PathContext pc) {
        String extra = pc.getExtra();
        // Any extra other than null or "all" is rejected; for example "minimal" throws
        // IllegalArgumentException before any prefix is built.
        if (extra != null && !extra.equals("all")) {
            throw new IllegalArgumentException("The extra component for the " + getName() +
                    " recipe must be null or 'all'");
        }
        Workspace workspace = pc.getWorkspace();
        if (workspace != null) {
            return Arrays.asList(workspace.getVersionSetFile().getPath(),
                    workspace.getPackageInfoFile().getPath());
        }
        // With no workspace there are no prefix elements, so the path holds only per-package
        // entries.
        return Collections.EMPTY_LIST;
    }

    @Override
    protected String getPathSeparator() {
        return " ";
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        // Throws on every call; contribution is decided by the overload that also receives the
        // PathContext.
        throw new IllegalArgumentException("This should never be called");
    }

    @Override
    protected boolean doesContribute(BuiltPackageVersion packageVersion, PathContext context) {
        String extra = context.getExtra();
        // The literal comes first, so a null extra gives false here instead of a
        // NullPointerException.
        if ("all".equals(extra)) {
            return true;
        } else if (packageVersion instanceof CachingPackageVersion) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getHelp() {
        return "List all configuration files used by brazil-path (useful to see if brazil-path " +
              "needs to be invoked). Minimal correct set is returned by default, or a complete " +
              "set if you provide an extra parameter of 'all'.";
    }

    @Override
    public String getName() {
        return "config";
    }
}
