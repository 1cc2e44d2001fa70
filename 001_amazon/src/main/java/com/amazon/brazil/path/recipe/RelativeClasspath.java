/*
 * Lists the classpath as jar paths relative to a runtime tree root, built only from each package's
 * declared targets and the inherited classpath variants.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class RelativeClasspath extends Classpath {
    public String getHelp() {
        return "" +
                "Create a .json file with the CLASSPATH expressed as relative-paths to .jar files " +
                "from a runtime symlink tree's root";
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion) {
        // A TreeSet drops jars named by more than one variant or target and returns the rest
        // sorted.
        final SortedSet<String> jarPaths = new TreeSet<String>();
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            for (final ClasspathVariant cpv : classpathVariants) {
                if (cpv.isJarProducing(target)) {
                    // Note that the existence of the file is explicitly NOT checked by this code.
                    for (String jarName : cpv.getJarNames(target)) {
                        // Each jar is placed under lib, e.g. jar name core becomes lib/core.jar
                        // where the separator is '/'.
                        String path = "lib" + File.separator + jarName + ".jar";
                        jarPaths.add(path);
                    }
                }
            }
        }

        return new ArrayList<String>(jarPaths);
    }
}
