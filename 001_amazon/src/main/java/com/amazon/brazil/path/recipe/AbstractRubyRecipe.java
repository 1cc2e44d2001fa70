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

/**
 * Base for recipes that produce Ruby paths. The Ruby variant is chosen by the extra parameter
 * (ruby1.8 by default) and describes where in a component the Ruby libraries and gems live;
 * subclasses pick which of the variant's paths they produce.
 */
public abstract class AbstractRubyRecipe extends AbstractLibraryRecipe {

    /**
     * Compared against the lowercased target type.
     */
    private static final Set<String> RUBY_TARGET_TYPES =
        new HashSet<String>(Arrays.asList("ruby", "rubyextension"));

    /**
     * Describes the directory layout of one Ruby implementation.
     */
    public interface RubyVariant {

        /**
         * Name of the variant, as given in the extra parameter.
         */
        public String getName();

        /**
         * The component the paths are relative to.
         */
        public String getComponent();

        /**
         * Subdirectories of the component that hold Ruby libraries.
         */
        public List<String> getRubyLibPaths();

        /**
         * Subdirectories of the component that hold Ruby gems.
         */
        public List<String> getRubyGemPaths();
    }

    /**
     * Default layout: paths under the lib component, fixed at version 1.8.
     */
    private static class Ruby18Variant implements RubyVariant {

        @Override
        public String getComponent() {
            return "lib";
        }

        @Override
        public String getName() {
            return "ruby1.8";
        }

        @Override
        public List<String> getRubyGemPaths() {
            return Arrays.asList("ruby/gems/1.8");
        }

        @Override
        public List<String> getRubyLibPaths() {
            return Arrays.asList(
                "ruby/1.8",
                "ruby/1.8/i686-linux",
                "ruby/1.8/x86_64-linux",
                "ruby/site_ruby/1.8",
                "ruby/site_ruby/1.8/i686-linux",
                "ruby/site_ruby/1.8/x86_64-linux");
        }
    }

    /**
     * The component is named after the variant; the version field is not used in any path.
     */
    private static class JRubyVariant implements RubyVariant {

        private final String name;
        private final String version;

        public JRubyVariant(String name, String version) {
            this.name = name;
            this.version = version;
        }

        @Override
        public String getComponent() {
            return getName();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getRubyGemPaths() {
            return Arrays.asList("ruby/gems/shared");
        }

        @Override
        public List<String> getRubyLibPaths() {
            return Arrays.asList("ruby/1.9/site_ruby", "ruby/shared", "ruby/1.9");
        }
    }

    /**
     * Paths are built from the version string and sit directly under the variant's component, e.g.
     * 1.9.1 gives site_ruby/1.9.1.
     */
    private static class NewRubyVariant implements RubyVariant {

        private final String name;
        private final String version;

        public NewRubyVariant(String name, String version) {
            this.name = name;
            this.version = version;
        }

        @Override
        public String getComponent() {
            return getName();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getRubyGemPaths() {
            return Arrays.asList("gems/" + version);
        }

        @Override
        public List<String> getRubyLibPaths() {
            return Arrays.asList(
                version,
                version + "/i686-linux",
                version + "/x86_64-linux",
                "site_ruby/" + version,
                "site_ruby/" + version + "/i686-linux",
                "site_ruby/" + version + "/x86_64-linux");
        }
    }

    // Layout with the Ruby libraries and gems under lib/ruby/<version>
    private static class NewPrefixedCRubyVariant implements RubyVariant {

        private final String name;
        private final String version;

        public NewPrefixedCRubyVariant(String name, String version) {
            this.name = name;
            this.version = version;
        }

        @Override
        public String getComponent() {
            return getName();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<String> getRubyGemPaths() {
            return Arrays.asList("lib/ruby/gems/" + version);
        }

        @Override
        public List<String> getRubyLibPaths() {
            return Arrays.asList(
                "lib/ruby/" + version,
                "lib/ruby/" + version + "/i686-linux",
                "lib/ruby/" + version + "/x86_64-linux",
                "lib/ruby/site_ruby/" + version,
                "lib/ruby/site_ruby/" + version + "/i686-linux",
                "lib/ruby/site_ruby/" + version + "/x86_64-linux");
        }
    }
    /**
     * Keyed by variant name; a later variant with the same name replaces the earlier one.
     */
    private static Map<String, RubyVariant> variants = new HashMap<String, RubyVariant>();

    static {
        // Default variant, used when no extra parameter is given
        addVariant(new Ruby18Variant());

        // variants for later ruby versions and jruby
        addVariant(new NewRubyVariant("ruby1.9", "1.9.1"));
        // The component for this variant is "jruby1.7.x", the same as its name.
        addVariant(new JRubyVariant("jruby1.7.x", "1.7.x"));

        addVariant(new NewPrefixedCRubyVariant("ruby2.1.x", "2.1.0"));
    }

    private static void addVariant(RubyVariant variant) {
        variants.put(variant.getName(), variant);
    }

    /**
     * Thrown if the extra parameter names a Ruby variant that we don't know about.
     */
    private static class InvalidRubyVersion extends RuntimeException {

        public InvalidRubyVersion(String msg) {
            super(msg);
        }
    }

    /**
     * Selects which of the variant's paths this recipe produces.
     */
    protected abstract List<String> getPathsFromVariant(RubyVariant variant);

    /**
     * Not used; the component comes from the Ruby variant.
     */
    @Override
    protected String getComponent(BuiltPackageVersion packageVersion) {
        // Returns null because pathGenerator takes the component from the variant instead.
        return null;
    }

    /**
     * Not used; the subdirectories come from the Ruby variant.
     */
    @Override
    protected List<String> getLibrarySubdirectoryNames() {
        return null;
    }

    @Override
    protected boolean isLibraryProducingTargetType(PackageTarget target) {
        return RUBY_TARGET_TYPES.contains(target.getType().toLowerCase());
    }

    /**
     * Does nothing.
     */
    @Override
    protected void warnNoLibrariesFound(BuiltPackageVersion packageVersion) {
    }

    @Override
    protected List<String> pathGenerator(BuiltPackageVersion packageVersion, PathContext context) {

        // An empty or null extra picks the ruby1.8 default.
        RubyVariant variant = variants.get(
            StringUtils.isEmpty(context.getExtra()) ? "ruby1.8" : context.getExtra());

        if (variant == null) {

            // The message lists all known names; the order follows the HashMap keys.
            throw new InvalidRubyVersion(
                "extra parameter '" + context.getExtra() + "' must be a known Ruby version (" +
                StringUtils.join(", ", variants.keySet()) + ")");
        }

        List<String> paths = new LinkedList<String>();

        String component = variant.getComponent();

        // Packages without the variant's component contribute nothing, and no exception is thrown.
        if (packageVersion.doesProvideComponent(component)) {

            packageVersion.requireComponentPath(
                component, "Trying to generate Ruby library paths."
            );

            for (String subdirectoryName : getPathsFromVariant(variant)) {

                File subcomponentPath =
                    packageVersion.getSubcomponentPath(
                        component,
                        subdirectoryName
                    );

                // Subdirectories for which no path is returned are skipped, so the list can be
                // shorter than the variant's list.
                if (subcomponentPath != null) {
                    paths.add(subcomponentPath.getPath());
                }
            }
        }

        if (paths.size() == 0) {
            // This class's warnNoLibrariesFound does nothing, so an empty result gives no message
            // unless a subclass overrides it.
            warnNoLibrariesFound(packageVersion);
        }
        return paths;
    }
}
