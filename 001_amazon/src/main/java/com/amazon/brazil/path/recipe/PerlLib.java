/*
 * Builds the PERL5LIB directory list for one perl version, chosen by the context's extra parameter
 * and defaulting to perl5.8. A static table maps each known version name to a layout variant,
 * which says which component and sub-path hold that version's modules. generatePathElements looks
 * up the variant and runs over the topologically ordered packages through the context's thread
 * pool. It collects component roots and versioned library sub-paths into two separate lists, then
 * joins them front first, so every module root comes before every versioned lib directory.
 */
package com.amazon.brazil.path.recipe;

import com.amazon.Lists;
import com.amazon.brazil.common.PackageTarget;
import com.amazon.brazil.path.AbstractParallelRecipe;
import com.amazon.brazil.path.PathContext;
import com.amazon.brazil.util.StringUtils;
import com.amazon.brazil.workspace.BuiltPackageVersion;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PerlLib extends AbstractParallelRecipe<File> {
    /**
     * Layout where all versions share the 'perl' component and each version's modules sit under
     * lib/<version>; e.g. perl5.8 resolves to perl/lib/perl5.8, and the perl component root itself
     * may also be put on the path.
     */
    private static class OldLayoutVariant implements Variant {
        private String name;

        public OldLayoutVariant(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getComponent() {
            return "perl";
        }

        public String getPerlLibPath() {
            return "lib/" + name;
        }

        public boolean includeModulesInPerlComponentRoot() {
            return true;
        }
    }

    /**
     * Layout where each version has its own component named after the version, with modules
     * directly under its lib; e.g. perl5.10 resolves to perl5.10/lib, and no component root is
     * added.
     */
    private static class NewLayoutVariant implements Variant  {
        private String name;

        public NewLayoutVariant(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getComponent() {
            return name;
        }

        public String getPerlLibPath() {
            return "lib";
        }

        public boolean includeModulesInPerlComponentRoot() {
            return false;
        }
    }

    private interface Variant {
        String getName();
        String getComponent();
        String getPerlLibPath();
        boolean includeModulesInPerlComponentRoot();
    }

    /**
     * Keyed by variant name, filled once by the static block and only read afterwards, so the
     * extra parameter must match a key exactly.
     */
    private static Map<String,Variant> variants = new HashMap<String, PerlLib.Variant>();

    static {
        addVariant(new OldLayoutVariant("perl-5.6.0"));
        addVariant(new OldLayoutVariant("perl-std-5.6.1"));
        addVariant(new OldLayoutVariant("perl-inside-5.6.1"));
        addVariant(new OldLayoutVariant("perl5.8"));
        addVariant(new NewLayoutVariant("perl5.10"));
        addVariant(new NewLayoutVariant("perl-imdb-5.12"));
    }

    private static void addVariant(Variant v) {
        variants.put(v.getName(), v);
    }

    /**
     * Compared against lower-cased target types, so 'Perl' or 'CPAN' in a config also count.
     */
    private static final Set<String> PERL_TARGET_TYPES = new HashSet<String>(Arrays.asList(
            "perl", "perlmodule", "cpan", "perlapplication", "zinterface"));

    private static class InvalidPerlVersion extends RuntimeException {
        public InvalidPerlVersion(String msg) {
            super(msg);
        }
    }

    public String getHelp() {
        return "" +
                "Create PERL5LIB for version of perl passed as 'extra' parameter.  For example build.perllib.perl5.10 " +
                "returns the PERL5LIB appropriate to pass to perl5.10.  Defaults to the perl5.8 version";
    }

    /**
     * A package contributes when any one of its targets has a perl-related type; the first match
     * ends the scan.
     */
    protected boolean doesContribute(BuiltPackageVersion packageVersion) {
        for (PackageTarget target : packageVersion.getConfigFile().getTargetsByName().values()) {
            if (PERL_TARGET_TYPES.contains(target.getType().toLowerCase())) return true;
        }
        return false;
    }

    @Override
    protected List<File> generatePathElements(List<BuiltPackageVersion> topoPackages, final PathContext context) {
        // An empty extra falls back to perl5.8; any other value must be a table key, or
        // InvalidPerlVersion is thrown listing the known names in the map's iteration order.
        final Variant variant = variants.get(
                StringUtils.isEmpty(context.getExtra()) ? "perl5.8" : context.getExtra());
        if (variant == null) {
            throw new InvalidPerlVersion("'" + context.getExtra() + "' is not a known perl version " +
                    "(must be one of " + StringUtils.join(", ", variants.keySet()) + ")");
        }

        // Synchronized because the callback below adds to these lists from the thread pool's
        // workers.
        final List<File> frontPathElements = Collections.synchronizedList(new ArrayList<File>());
        final List<File> backPathElements = Collections.synchronizedList(new ArrayList<File>());
        // Ignores hidden entries and the lib directory, so a component root counts as holding
        // modules only if it has something else, e.g. a .pm file or a package directory.
        FilenameFilter excludeLib = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return !(name.startsWith(".") || "lib".equals(name));
            }
        };


        com.amazon.concurrent.Lists.parEach(context.getThreadPool(), topoPackages,
                new Lists.Callback<BuiltPackageVersion>() {
                    public void call(BuiltPackageVersion packageVersion) {
                        if (doesContribute(packageVersion, context)) {
                            // Old layouts only: the perl component root goes on the front list
                            // when it is a directory with at least one entry that passes
                            // excludeLib.
                            if (variant.includeModulesInPerlComponentRoot()) {
                                File componentRoot = packageVersion.getComponentPath("perl");
                                if (componentRoot != null && componentRoot.isDirectory() &&
                                        componentRoot.list(excludeLib).length > 0) frontPathElements.add(componentRoot);
                            }

                            File path = packageVersion.getSubcomponentPath(variant.getComponent(),
                                    variant.getPerlLibPath());

                            // A sub-path that does not resolve comes back as null and is skipped
                            // rather than failing the package.
                            if (path != null) backPathElements.add(path);
                        }
                    }
                });

        // Appending the back list makes the result hold all component roots first, then all
        // versioned lib directories.
        frontPathElements.addAll(backPathElements);
        return frontPathElements;
    }
}
