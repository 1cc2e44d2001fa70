/*
 * Builds a library search path from every package in the graph, taking from each package its
 * flavored lib component (named "lib." plus the context's extra value) when one is set and
 * provided, followed by its plain lib component.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.util.ArrayList;
import java.util.List;

public class Lib extends AbstractParallelRecipe<String> {
    public String getHelp() {
        return "Create LD_LIBRARY_PATH of all lib directories.";
    }

    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        return true;
    }

    protected List<String> pathGenerator(BuiltPackageVersion packageVersion,
                                         PathContext context)
    {
        List<String> result = new ArrayList<String>(2);
        String flavor = context.getExtra();
        // With extra "debug" and both components present, the result is [lib.debug path, lib
        // path], so the flavored directory comes first; with no extra, only "lib" is checked.
        if (!StringUtils.isEmpty(flavor) && packageVersion.doesProvideComponent("lib." + flavor)) {
            result.add(packageVersion.getComponentPath("lib." + flavor).getPath());
        }
        if (packageVersion.doesProvideComponent("lib")) {
            result.add(packageVersion.getComponentPath("lib").getPath());
        }
        return result;
    }

}
