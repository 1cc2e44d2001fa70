/*
 * Builds a Lua module search path: each contributing package adds its "lua" component directory
 * with the "?.lua" template appended, and the entries are joined with ";".
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractLibraryRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LuaLib extends AbstractLibraryRecipe {
    private static final Set<String> LUA_TARGET_TYPES = new HashSet<String>(Arrays.asList("lua"));


    public String getHelp() {
        return "Create LUA_PATH.";
    }

    @Override
    protected String getComponent(BuiltPackageVersion packageVersion) {
        return "lua";
    }


    @Override
    protected List<String> getLibrarySubdirectoryNames() {
        // Only null is returned here, with no subdirectory names.
        return null;
    }


    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
        String component = getComponent(packageVersion);
        // requireComponentPath is passed a message naming this recipe; the null check below still
        // yields an empty contribution when no path comes back.
        File componentPath = packageVersion.requireComponentPath(component, "Trying to generate the '"+getName()+"' brazil path recipe.");
        if (componentPath != null) {
            // For component path "/ws/Foo/lua" this gives "/ws/Foo/lua/?.lua".
            return Collections.singletonList(componentPath.getPath() + "/?.lua");
        }
        return Collections.emptyList();
    }


    @Override
    protected boolean isLibraryProducingTargetType(PackageTarget target) {
        return LUA_TARGET_TYPES.contains(target.getType().toLowerCase());
    }


    @Override
    protected void warnNoLibrariesFound(BuiltPackageVersion packageVersion) {
        // Do nothing, no warning is issued for Lua libraries.
    }
    

    @Override
    protected String getPathSeparator() {
        return ";";
    }
}
