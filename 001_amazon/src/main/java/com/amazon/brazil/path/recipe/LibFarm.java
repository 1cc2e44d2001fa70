/*
 * Builds one directory that merges the lib components and, unless the extra value is "libonly",
 * the include components of every package in the dependency graph. It then rewrites libtool .la
 * files so that paths into each package's build lib directory point at the merged tree instead.
 * createPath collects the component directories in topological order and hands them to
 * joinElements. joinElements registers each component's children in a Farm, takes the .la entries
 * back out, creates the farm under a unique file, and writes patched .la copies into it through
 * sed, using a regex built from the graph's package names.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageVersion;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.path.Recipe;
import com.amazon.brazil.path.TopologicalOrder;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.util.io.Farm;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This recipe creates a symlink farm of the lib (and include) components.
 * In particular, it fixes *.la files to point into the farm instead of
 * each build dependency's own lib directory.
 * 
 * Possible Extra values: libonly
 */
public class LibFarm implements Recipe<File> {

    public String getHelp() {
        return "Create a symlink farm of libraries, and fix *.la files in the process";
    }

    public String getName() {
        return "libfarm";
    }

    public File createPath(PathContext context) {
        // Only the components this recipe reads are cached, so "libonly" skips caching include
        // directories it would never use.
        final boolean libOnly = "libonly".equals(context.getExtra());
        if (libOnly) {
            context.cacheComponents("lib");
        } else {
            context.cacheComponents("lib", "include");
        }
        List<File> components = new ArrayList<File>();
        // Topological order fixes the order in which components are added to the farm, so entries
        // with the same name are offered to it in dependency order.
        for (BuiltPackageVersion packageVersion : TopologicalOrder.verticesOf(context.getGraph())) {
            // 'include' directories are only added when not restricted to libraries.
            if (packageVersion.doesProvideComponent("include") && !libOnly) {
                components.add(packageVersion.getComponentPath("include"));
            }
            if (packageVersion.doesProvideComponent("lib")) {
                components.add(packageVersion.getComponentPath("lib"));
            }
        }
        try {
            return joinElements(components, context);
        } catch (IOException e) {
            // IOException is checked but createPath cannot declare it, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * A file paired with its path relative to the parent of the component directory it was found
     * under, e.g. "lib/pkgconfig/foo.la"; the leading component name is what lets it match farm
     * keys.
     */
    private static class Path {
        public final File file;
        public final String relativePath;
        public Path(File file) {
            this.file = file;
            this.relativePath = file.getName();
        }
        public Path(Path parent, File subdir) {
            this.file = subdir;
            this.relativePath = parent.relativePath + File.separator + subdir.getName();
        }
        public File[] listFiles() {
            File[] result = file.listFiles();
            if (null == result) { return new File[0]; }
            return result;
        }
        public File relativeTo(File root) {
            return new File(root, relativePath);
        }

        /**
         * Farm keys are always built with "/", so the platform separator is normalised to make
         * removeContents find the entry added by joinElements.
         */
        public String relativeFarmPath() {
            return relativePath.replace(File.separator, "/");
        }
    }

    private List<Path> findLas(List<File> elements) {
        LinkedList<Path> las = new LinkedList<Path>();
        LinkedList<Path> todo = new LinkedList<Path>();
        for (File elm: elements) {
            todo.add(new Path(elm));
        }

        while (!todo.isEmpty()) {
            Path path = todo.remove();
            for (File file: path.listFiles()) {
                if (file.isDirectory()) {
                    todo.add(new Path(path, file));
                } else if (file.getName().endsWith(".la")) {
                    las.add(new Path(path, file));
                }
            }
        }
        return las;
    }

    /**
     * Components are merged at the level of their children: the "lib" directories of two packages
     * both land under "lib/" in the farm rather than replacing one another.
     */
    private File joinElements(List<File> elements, PathContext context) throws IOException {
        Farm farm = new Farm();
        for (File component: elements) {
            String componentName = component.getName();
            if (component.isDirectory()) {
                for (File subcomponent: component.listFiles()) {
                     // The .COMPONENT_CACHED file is unwanted build metadata.
                    if (".COMPONENT_CACHED".equals(subcomponent.getName())) {
                        continue;
                    }

                    // Privately scoped headers under include/__private are
                    // left out of the farm.
                    if ("include".equals(componentName) && "__private".equals(subcomponent.getName())) {
                        continue;
                    }

                    farm.addContents(componentName + "/" + subcomponent.getName(), subcomponent);
                }
            } else {
                // A component that is not a directory is linked as a whole under its own name, and
                // only if it exists.
                if (component.exists()) {
                    farm.addContents(componentName, component);
                }
            }
        }

        /* We need to move libtool *.la files to the symlink farm and fix them
         * because their absolute paths change from each package's lib directory to the farm's lib */
        List<Path> las = findLas(elements);
        // The .la entries are dropped before the farm is created so that no farm entry occupies
        // the paths where the rewritten copies are written below.
        for (Path la: las) {
            farm.removeContents(la.relativeFarmPath());
        }

        // The farm must exist before the patched .la files can be written, because each copy goes
        // to the same relative path inside farmRoot.
        File farmRoot = context.getUniqueFile();
        farm.create(farmRoot);

        // Patch out any paths we just created in the *.la,  and replace with the new farm location.
        Pattern regex = createPackageBuildRootPattern(context.getGraph().vertexSet());
        // Every matched package build lib path becomes "<farmRoot>/lib", so all rewritten .la
        // files point at the merged lib directory.
        String replacement = IOUtils.catdir(farmRoot.getPath(), "lib");
        for (Path la: las) {
            FileInputStream in = new FileInputStream(la.file);
            try {
                // Each .la is read from its package's own lib directory and written into the farm,
                // leaving the source file untouched.
                FileOutputStream out = new FileOutputStream(la.relativeTo(farmRoot));
                try {
                    sed(regex, replacement, in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        return farmRoot;
    }

    private void sed(Pattern regex, String replacement, InputStream inStream, OutputStream outStream) throws IOException {
        // ISO-8859-1 maps every byte to one char and back, so bytes outside ASCII pass through the
        // rewrite unchanged.
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "ISO-8859-1"));
        // Autoflush makes each println reach outStream before the caller closes it, since this
        // writer is never closed or flushed explicitly; readLine strips terminators, so each line
        // is ended with the platform line separator.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream, "ISO-8859-1"), true);

        String line;
        while (null != (line = in.readLine())) {
            String output = regex.matcher(line).replaceAll(replacement);
            out.println(output);
        }
    }

    private static Pattern createPackageBuildRootPattern(Set<? extends PackageVersion> pkgs) {
        StringBuilder sb = new StringBuilder();
        // The lookbehind only allows a match that starts right after a space or quote, as in the
        // quoted or space-separated values of a .la file.
        sb.append("(?<=[ '])");
        sb.append("/[^ ']+");
        sb.append("/(");
        boolean first = true;
        for (PackageVersion pkg: pkgs) {
            if (first) { first = false; }
            else { sb.append("|"); }
            // Group 1 captures whichever package name matched, which the back reference below must
            // repeat.
            sb.append(pkg.getName());
        }
        sb.append(")");
        // The version directory repeats the package name (the back reference \1) before
        // "-<anything>.<digits>.<digits>", e.g. "Foo/Foo-1.0.12.3/x/y/build/lib".
        sb.append("/").append(esc('1'));
        sb.append("-[^/ ']+").append(esc('.')).append("[0-9]+").append(esc('.')).append("[0-9]+");
        sb.append("/[^/ ']+");
        sb.append("/[^/ ']+");
        sb.append("/build(/[^/ ']+)*");
        // The lookahead requires "lib" to end the segment, so ".../build/library" is not matched.
        sb.append("/lib(?=[/ '])");

        return Pattern.compile(sb.toString());
    }

    /**
     * Builds a regex escape, used for the back reference "\1" and for literal dots.
     */
    private static String esc(char ch) {
        return "\\" + ch;
    }
}
