/*
 * Builds a PYTHONPATH for the Python or Jython version named by the context's mandatory extra
 * parameter. It plugs into the library recipe base by supplying the per-package pathGenerator: the
 * variant table turns the version name into a sub-path under each package's lib component. Only
 * packages with a target of type python are treated as library producers. Unlike the Perl recipe
 * there is no default version, so an empty or unknown extra throws as soon as a path is generated.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractLibraryRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PythonLib extends AbstractLibraryRecipe {
    /**
     * Every version uses the same shape, a single directory named '<version>/site-packages', e.g.
     * python2.7/site-packages.
     */
    private static class PythonLayoutVariant implements Variant {
        private String name;

        public PythonLayoutVariant(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getComponent() {
            return "python";
        }

        public List<String> getPythonLibPath() {
            return Arrays.asList(name + "/site-packages");
        }
    }

    private interface Variant {
        String getName();
        String getComponent();
        List<String> getPythonLibPath();
    }

    /**
     * Keyed by version name and filled once by the static block; extra must match a key exactly,
     * case included.
     */
    private static Map<String,Variant> variants = new HashMap<String, PythonLib.Variant>();

    static {
        addVariant(new PythonLayoutVariant("python2.5"));
        addVariant(new PythonLayoutVariant("python2.6"));
        addVariant(new PythonLayoutVariant("python2.7"));
        addVariant(new PythonLayoutVariant("python3.1"));
        addVariant(new PythonLayoutVariant("python3.2"));
        addVariant(new PythonLayoutVariant("python3.3"));
        addVariant(new PythonLayoutVariant("python3.4"));
        addVariant(new PythonLayoutVariant("jython2.5"));
        addVariant(new PythonLayoutVariant("jython2.7"));
    }

    private static void addVariant(Variant v) {
        variants.put(v.getName(), v);
    }

    private static final Set<String> PYTHON_TARGET_TYPES = new HashSet<String>(Arrays.asList(
            "python"));

    private static class InvalidPythonVersion extends RuntimeException {
        public InvalidPythonVersion(String msg) {
            super(msg);
        }
    }

    public String getHelp() {
        return "" +
                "Create PYTHONPATH for version of Python passed as 'extra' (mandatory) parameter. For example " +
                "build.pythonlib.python2.7 returns the PYTHONPATH appropriate to pass to Python 2.7";
    }

    @Override
    public String getName() {
        return "pythonpath";
    }

    /**
     * The same component for every package and version; the version selects only the sub-path
     * inside it.
     */
    @Override
    protected String getComponent(BuiltPackageVersion packageVersion) {
        return "lib";
    }

    @Override
    protected void warnNoLibrariesFound(BuiltPackageVersion packageVersion) {
        // Intentionally silent.
    }

    /**
     * Case-insensitive match on the single type 'python'.
     */
    @Override
    protected boolean isLibraryProducingTargetType(PackageTarget target) {
        return PYTHON_TARGET_TYPES.contains(target.getType().toLowerCase());
    }

    // Not used here; the paths come from the variant in pathGenerator.
    @Override
    protected List<String> getLibrarySubdirectoryNames() {
        return null;
    }

    /**
     * Validates extra on each call, because the version comes from the context rather than from
     * the package.
     */
    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {
        List<String> paths;
        if (StringUtils.isEmpty(context.getExtra()))
            throw new InvalidPythonVersion("Python version must be explicitly specified as an extra parameter");

        Variant variant = variants.get(context.getExtra());
        if (variant == null) {
            throw new InvalidPythonVersion("extra parameter '" + context.getExtra() + "' must be a known Python "
                    + "version (" + StringUtils.join(", ", variants.keySet()) + ")");
        }

        String component = getComponent(packageVersion);

        // The package must have a lib component; the message records why it was required.
        packageVersion.requireComponentPath(component, "Trying to generate the 'python' brazil path recipe.");

        paths = new LinkedList<String>();
        // Only sub-paths that resolve to a non-null path are kept, so a package without that
        // version's site-packages contributes nothing.
        for (String subdirectoryName : variant.getPythonLibPath()) {
            File subcomponentPath = packageVersion.getSubcomponentPath(component, subdirectoryName);
            if(subcomponentPath != null) {
                paths.add(subcomponentPath.getPath());
            }
        }

        // An empty result goes to the silent warning hook and is still returned as an empty list.
        if (paths.size() == 0)
            warnNoLibrariesFound(packageVersion);

        return paths;
    }
}
