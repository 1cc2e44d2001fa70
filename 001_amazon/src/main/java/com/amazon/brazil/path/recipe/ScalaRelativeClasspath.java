/*
 * Lists the same Scala jars as its parent but as paths relative to a runtime tree root, reusing
 * getJarNames so only jars that exist are included.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

public class ScalaRelativeClasspath extends ScalaClasspath {
    public String getHelp() {
        return "" +
                "Create a .json file with the CLASSPATH expressed as relative-paths to .jar files " +
                "from a runtime symlink tree's root";
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
        final String extraContext = context.getExtra();
        final SortedSet<String> jars = getJarNames(packageVersion, extraContext);
        List<String> jarPaths = new ArrayList<String>(jars.size());
        for (String jar : jars) {
            // E.g. extra 2.11 and jar core give Scala2.11/core.jar; order follows the sorted
            // names.
            String path = SCALA_PREFIX + extraContext + File.separator + jar + ".jar";
            jarPaths.add(path);
        }
        return jarPaths;
    }
}
