/*
 * Parses a config file into a nested map whose single top-level key is the package declaration,
 * then offers typed views of that package's entries. The package-level accessors all go through
 * getPackageDeclaration, which throws unless the parsed map has exactly one top-level key.
 * Dependencies, the flavor map, the deploy map and third-party software versions are built on
 * first call and cached in fields, while the other accessors rebuild their result on every call.
 * Syntax errors from the parser surface as BadConfigFileException, and any other parser exception
 * surfaces as ParseErrorException.
 */
package com.amazon.brazil.common;

import amazon.cheetah.core.EventBasedMapBuilder;
import amazon.cheetah.core.EventBasedPropertyListParser;
import amazon.cheetah.core.PropertyListParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Represents a Config file.
 */
public class ConfigFile {

    /**
     * The top-level key must start with this prefix, and getPackageName strips it, so
     * "package.Foo" yields "Foo".
     */
    private static final String PACKAGE_PREFIX = "package.";

    /**
     * Maps Config file dependency keys to their dependency types.
     */
    private static final Map<String, DependencyType> DEPENDENCIES = Collections
            .unmodifiableMap(new HashMap<String, DependencyType>() {
                {
                    // Each key names a section of the package map that getDependencies turns into
                    // Dependency objects of the paired type; sections whose keys are not listed
                    // here are skipped there.
                    put("dependencies", DependencyType.LIBRARY_DEP_TYPE);
                    put("build-tools", DependencyType.BUILD_TOOL_DEP_TYPE);
                    put("remove-dependencies", DependencyType.REMOVE_DEP_TYPE);
                    put("resolves-conflict-dependencies",
                            DependencyType.RESOLVES_CONFLICT_DEP_TYPE);
                    put("runtime-dependencies", DependencyType.RUNTIME_DEP_TYPE);
                    put("test-dependencies", DependencyType.TEST_DEP_TYPE);
                }
            });

    /**
     * Returns null for any name that is not one of the six section keys.
     */
    public static DependencyType getDependencyTypeByName(String name) {
        return DEPENDENCIES.get(name);
    }

    /**
     * Signals a problem with the file's content: a parser syntax error, a wrong number of package
     * declarations, or an invalid value found by an accessor.
     */
    public static class BadConfigFileException extends RuntimeException {

        private static final long serialVersionUID = -2200703942548041820L;

        public BadConfigFileException(String msg) {
            super(msg);
        }

        public BadConfigFileException(String msg, Throwable rootCause) {
            super(msg, rootCause);
        }
    }

    /**
     * Wraps any exception the parser throws other than a syntax error, so callers can tell an
     * unexpected failure apart from a malformed file.
     */
    public static class ParseErrorException extends RuntimeException {

        private static final long serialVersionUID = -4518790722685609149L;

        public ParseErrorException(String msg) {
            super(msg);
        }

        public ParseErrorException(String msg, Throwable rootCause) {
            super(msg, rootCause);
        }
    }

    /**
     * Null until getFlavorMap first succeeds; after that the same object is returned.
     */
    private FlavorMap flavorMap;

    /**
     * Assigned only once a deploy map has been built completely, so a failed build leaves it null
     * and the next call starts over.
     */
    private PatternMapper deployMap;

    /**
     * This Map has the parsed content of the Config file. The top-level keys in
     * this map should all match <tt>PACKAGE_PREFIX + packageName</tt>.
     */
    private Map<String, Object> contents;

    /**
     * This describes where the contents of the Config file came from, for error
     * messages.
     */
    private final String source;

    /**
     * Null until getDependencies first runs; after that the same set is returned on every call.
     */
    private Set<Dependency> dependencies = null;

    /**
     * Null until getThirdPartySoftwareVersions first runs.
     */
    private Map<String, ThirdPartySoftware> thirdPartySoftwareVersions = null;

    public ConfigFile(Reader reader, String theSource, boolean isStrict) {
        // Source must be set before init, because init passes it to the parser and uses it in
        // error messages.
        this.source = theSource;
        init(reader, isStrict);
    }

    /**
     * The parser pushes events into the builder, and contents is taken from the builder only after
     * parseInput returns, so a failed parse leaves contents unset and the constructor throws.
     */
    private void init(Reader reader, boolean isStrict) {
        try {
            EventBasedMapBuilder builder = new EventBasedMapBuilder();
            EventBasedPropertyListParser parser = new EventBasedPropertyListParser(
                    reader, this.source, builder);

            parser.setIsStrict(isStrict);
            parser.parseInput();

            this.contents = builder.getMap();
        } catch (PropertyListParseException ex) {
            throw new BadConfigFileException("Error parsing Config file at "
                    + this.source, ex);
        } catch (Exception ex) {
            throw new ParseErrorException(
                    "Config parser threw an unexpected exception while parsing "
                            + this.source, ex);
        }
    }

    public ConfigFile(File file) {
        // Uses non-strict parsing.
        this(file, false);
    }

    public ConfigFile(File file, boolean isStrict) {
        // The absolute path serves as the source in every later error message.
        this.source = file.getAbsolutePath();
        // Try-with-resources closes the reader even when init throws; an IOException from reading
        // or closing is rethrown unchecked.
        try (Reader reader = new InputStreamReader(newFileInputStream(file), "UTF-8")) {
            init(reader, isStrict);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns FileNotFoundException into an unchecked exception so the stream can be opened inside
     * the constructor's resource declaration; its message uses the path as given, not the absolute
     * path.
     */
    private static FileInputStream newFileInputStream(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("No Config file found at "
                    + file.getPath());
        }
    }

    /**
     * @return The name of the package described by this Config file
     * @throws BadConfigFileException
     *             If the Config file is malformed.
     */
    public String getPackageName() {
        // For a key of "package.Foo" this returns "Foo"; any other key throws.
        if (getPackageDeclaration().startsWith(PACKAGE_PREFIX)) {
            return getPackageDeclaration().substring(PACKAGE_PREFIX.length());
        } else {
            throw new BadConfigFileException(
                    "Expected config file key to begin with 'package.', but got '"
                            + getPackageDeclaration() + "' in " + "'" + source + "'");
        }
    }
    
    /**
     * Get the major version of the package. Unless exactly one major version is
     * listed in the interfaces list, an exception will be thrown.
     * @return the major version.
     */
    public String getMajorVersion() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());
        List<String> interfaces = (List<String>) map.get("interfaces");
        String return_interface;
        
        /* this regex is very important - we don't want to allow interface values to be used
         * unchecked as major versions
         */
        Pattern validCharactersPattern = Pattern.compile("^[\\w\\.]+$");
        // Only a list of exactly one entry is accepted; for example "1.0" is returned, "Latest" is
        // rejected because the check ignores case, and "1.0-beta" is rejected because the hyphen
        // is neither a word character nor a dot.
        if (interfaces.size() == 1) {
        	return_interface = interfaces.get(0);
        	if ("latest".equals(return_interface.toLowerCase())) {
        		throw new BadConfigFileException("Invalid interfaces listed in Config file for "
                        + getPackageName() + "; interface may not be 'latest'");
        	}
        	if (!validCharactersPattern.matcher(return_interface).matches()) {
        		throw new BadConfigFileException("Invalid interfaces listed in Config file for "
                        + getPackageName() + "; interface (" + return_interface + ") may only contain only contain alphanumeric, dot, or underscore.");
        	}
        	return return_interface;
        } else {
            // Reached for any list size other than one.
            throw new BadConfigFileException(
                    "Multiple interfaces listed in Config file for "
                            + getPackageName()
                            + "; please list exactly one");
        }
    }

    /**
     * @return the scope of the package described by this Config file
     */
    public String getScope() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());
        // Returns null when the package has no scope key.
        return (String) map.get("scope");
    }

    /**
     * @return The raw build-system string from the Config file for this package.
     *         This is not validated and may be <code>null</code>.
     */
    public String getBuildSystem() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());
        return (String) map.get("build-system");
    }

	/**
     * @return a string describing where this Config file came from, via a
     *         filename or similar.
     */
    public String getSource() {
        return source;
    }

    public PackageNameMajorVersion getPackageNameMajorVersion() {
        // Throws whatever getPackageName or getMajorVersion throws.
        return new PackageNameMajorVersion(getPackageName(), getMajorVersion());
    }

    public Set<Dependency> getDependencies() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());

        // Built only on the first call; later calls return the cached set and ignore any change to
        // contents.
        if (this.dependencies == null) {
            Set<Dependency> dependencies = new HashSet<Dependency>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object key = entry.getKey();
                DependencyType type = DEPENDENCIES.get(key);
                if (type != null) {
                    // Each dependency section maps a major version to a map of package name to
                    // version description, and only the entry for this package's own major version
                    // is read; for example, with interfaces (1.0) and dependencies { 1.0 = { Foo =
                    // 2.1 } }, the result holds Dependency("Foo", "2.1", LIBRARY_DEP_TYPE).
                    Map<String, Object> deps = ((Map<String, Map<String, Object>>) entry.getValue())
                            .get(this.getMajorVersion());
                    // A section with no entry for this major version adds nothing.
                    if (deps != null) {
                        for (Map.Entry<String, Object> dependency : deps
                                .entrySet()) {
                            // The set keeps one object for each distinct name, version and type,
                            // so one package listed in two sections gives two entries.
                            dependencies.add(new Dependency(dependency.getKey(),
                                    (String) dependency.getValue(), type));
                        }
                    }
                }
            }
            // Assigned only after the loop finishes, so if getMajorVersion throws, the cache stays
            // null and the next call tries again.
            this.dependencies = dependencies;
        }
        return this.dependencies;
    }

    @SuppressWarnings("unchecked")
    public Map<String, PackageTarget> getTargetsByName() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());
        Map<String, Object> targets = (Map<String, Object>) map.get("targets");
        Map<String, PackageTarget> targetsByName = new HashMap<String, PackageTarget>();
        // With no targets section the result is an empty map, not null.
        if (targets != null) {
            for (Map.Entry<String, Object> target : targets.entrySet()) {
                Map<String, Object> targetContents = (Map<String, Object>) target
                        .getValue();
                // Each target is keyed by its name and keeps its whole raw contents map alongside
                // its "type" value.
                targetsByName.put(target.getKey(),
                        new PackageTarget(target.getKey(),
                                (String) targetContents.get("type"),
                                targetContents));
            }
        }
        return targetsByName;
    }

    /**
     * Parse the Config file to determine the appropriate
     * <code>FlavorMap</code>.
     * 
     * @return The appropriate flavor map for the package represented by this
     *         Config file.
     */
    @SuppressWarnings("unchecked")
    public FlavorMap getFlavorMap() {

        // Resolved only once; if the name turns out invalid, the exception leaves the field null.
        if (null == flavorMap) {
            Map<String, Object> map = (Map<String, Object>) contents
                    .get(getPackageDeclaration());
            Map<String, Object> flavorMap = (Map<String, Object>) map
                    .get("flavors");

            String flavorMapName;

            // For example, a flavors section without a map key, or no flavors section at all,
            // gives "single".
            if (null == flavorMap || null == flavorMap.get("map")) {
                // By default, use single flavor
                flavorMapName = "single";
            } else {
                flavorMapName = (String) flavorMap.get("map");
            }

            if (FlavorMap.isValidFlavorMapName(flavorMapName)) {
                this.flavorMap = FlavorMap.getFlavorMapByName(flavorMapName);
            } else {
                throw new BadConfigFileException("Config file at "
                        + this.getSource() + " declares a flavor map of '"
                        + flavorMapName + "', which " + "is not a valid value");
            }
        }

        // Outside the block, flavorMap refers to the field, not to the local raw map of the same
        // name.
        return flavorMap;

    }

    @SuppressWarnings("unchecked")
    public FileMapper getDeployMap() {
        if ( deployMap == null ) {
            Map<String,Object> map = (Map<String, Object>)contents.get( getPackageDeclaration() );
            Map deploy = (Map)map.get( "deploy" );
            // A missing deploy section or a missing map list falls back to the single entry
            // "default".
            List entries = deploy != null ? (List)deploy.get( "map" ) : null;
            if ( entries == null )
                entries = Collections.singletonList( "default" );

            // Built under a local name and cached only once complete, so an invalid entry
            // leaves nothing half built behind.
            PatternMapper deployMap = new PatternMapper();
            for ( Object entry : entries ) {
                // "default" expands in place into the DEFAULT_DEPLOY_MAP rules, so explicit rules
                // listed before or after it keep their position around those rules.
                if ( "default".equals( entry ) ) {
                    for ( String pat : DEFAULT_DEPLOY_MAP )
                        deployMap.addMapping( pat );
                }
                else if ( entry instanceof String ) {
                    deployMap.addMapping((String)entry);
                }
                else if ( entry instanceof List ) {
                    // A two-element list is passed to addMapping as two arguments, while a plain
                    // string is passed as one.
                    List<String> pair = (List<String>)entry;
                    if ( pair.size() != 2 )
                        throw new BadConfigFileException(
                                 "Config file at " + getSource() +
                                 " has a deploy map entry that is not a string or a length-2 list" + pair.size() );
                    deployMap.addMapping( pair.get(0), pair.get(1) );
                }
                else {
                    throw new BadConfigFileException(
                                 "Config file at " + getSource() +
                                 " has a deploy map entry that is not a string or a length-2 list" );
                }
            }
            // Appended after every configured and default rule, so it always comes last.
            deployMap.addMapping("+**"); // add implied trailing rule
            // Cached only here, once every entry has been added.
            this.deployMap = deployMap;
        }
        return deployMap;
    }

    @SuppressWarnings("unchecked")
    public boolean isDeployGeneric() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());

        Map<String, Object> deploy = (Map<String, Object>) map.get("deploy");
        // Only the exact string "true" counts; values such as "1" or "TRUE" give false.
        if (deploy != null && deploy.containsKey("generic")) {
            return ((String) deploy.get("generic")).equals("true");
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public boolean isExplicitPackageMk() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());
        if (map.containsKey("useExplicitPackageMk")) {
            // As with generic, only the exact string "true" enables this.
            return ((String) map.get("useExplicitPackageMk")).equals("true");
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public Map<String, ThirdPartySoftware> getThirdPartySoftwareVersions() {
        if (thirdPartySoftwareVersions == null) {
            Map<String, Object> map = (Map<String, Object>) contents
                    .get(getPackageDeclaration());
            Map<String, Object> configSoftwares = (Map<String, Object>) map
                    .get("third-party-software-versions");
            // An absent third-party-software-versions section leaves an empty map cached.
            thirdPartySoftwareVersions = new HashMap<String, ThirdPartySoftware>();
            if (configSoftwares != null) {
                for (Map.Entry<String, Object> configSoftwareEntry : configSoftwares
                        .entrySet()) {
                    String name = configSoftwareEntry.getKey();
                    Map<String, Object> configSoftware = (Map<String, Object>) configSoftwareEntry
                            .getValue();
                    // Each software entry must carry a versions list, for example Foo = { versions
                    // = (1.0, 2.0) }; an entry without one throws.
                    if (!configSoftware.containsKey("versions")) {
                        throw new BadConfigFileException(
                                "Config file at "
                                        + getSource()
                                        + " for third-party-software-versions."
                                        + name + " is missing versions list");
                    }
                    thirdPartySoftwareVersions
                            .put(name,
                                    new ThirdPartySoftware(
                                            name,
                                            (List<String>) configSoftware
                                                    .get("versions")));
                }
            }
        }
        return thirdPartySoftwareVersions;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getBuildEnvironment() {
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());
        Map<String, String> environmentMap = (Map<String, String>) map
                .get("build-environment");
        // A missing section gives an immutable empty map; otherwise the parsed map itself is
        // returned.
        if (environmentMap == null) {
            return Collections.emptyMap();
        } else {
            return environmentMap;
        }
    }

    @SuppressWarnings("unchecked")
    public CachingBehavior getCachingBehavior() {

        // A CachingBehavior with default values is returned even when the package has no
        // caching-behavior section.
        CachingBehavior cb = new CachingBehavior();
        Map<String, Object> map = (Map<String, Object>) contents
                .get(getPackageDeclaration());
        if (map.get(CachingBehavior.KEY_CACHING_BEHAVIOR) != null) {
            Map<String, Object> behaviour = (Map<String, Object>) map
                    .get(CachingBehavior.KEY_CACHING_BEHAVIOR);

            // The branches exclude each other: cache-all set to "true" or "1" wins, otherwise
            // cached-directories is used, otherwise additional-directories; so when both directory
            // lists are present, additional-directories is ignored.
            if (behaviour.get(CachingBehavior.KEY_CACHE_ALL) != null
                    && (behaviour.get(CachingBehavior.KEY_CACHE_ALL).equals(
                            "true") || behaviour.get(
                            CachingBehavior.KEY_CACHE_ALL).equals("1"))) {
                cb.setCacheAllDirectories(true);
            } else if (behaviour.get(CachingBehavior.KEY_CACHED_DIRS) != null) {
                List<String> cachedDirs = (List<String>) behaviour
                        .get(CachingBehavior.KEY_CACHED_DIRS);
                // Copying into a HashSet drops repeated directory names.
                cb.setCachedDirectories(new HashSet<String>(cachedDirs));
            } else if (behaviour.get(CachingBehavior.KEY_ADDITIONAL_DIRS) != null) {
                List<String> additionalDirs = (List<String>) behaviour
                        .get(CachingBehavior.KEY_ADDITIONAL_DIRS);
                cb.setAdditionalDirectories(new HashSet<String>(additionalDirs));
            }
        }
        return cb;
    }

    @SuppressWarnings("unchecked")
    private String getPackageDeclaration() {
        // Both an empty map and a map with two package keys throw.
        if (contents.size() == 1) {
            return contents.keySet().iterator().next();
        } else {
            throw new BadConfigFileException("Config file at " + getSource()
                    + " must contain exactly one package declaration");
        }
    }

    /**
     * Rules that a "default" deploy map entry expands into, passed to addMapping in this order;
     * each keeps its leading '+' or '-' as written.
     */
    private static List<String> DEFAULT_DEPLOY_MAP = Arrays.asList(
        "-include/**",
        "-generated-ant/**",
        "-generated-make/**",
        "-generated-src/**",
        "-brazil-documentation/**",
        "-brazil-unit-tests/**",
        "-private/**",
        "-var/**",
        "-**/package.po/**",
        "-**/package.po",
        "-**/classpath/**",
        "-**/classpath",
        "-bin/**.a",
        "-lib/**.a",
        "-**/*.ldmap",
        "+**/perlInsideUnitTest*/**",
        "+**/perlInsideUnitTest*",
        "-**/*UnitTest*/**",
        "-**/*UnitTest*",
        "-**/pm_to_blib/**",
        "-**/pm_to_blib",
        "-**/module.mk/**",
        "-**/module.mk",
        "-**/Makefile/**",
        "-**/Makefile",
        "-**/Makefile.PL/**",
        "-**/Makefile.PL",
        "-**/.exists/**",
        "-**/.exists",
        "-**/.packlist/**",
        "-**/.packlist",
        "-**/perllocal.pod/**",
        "-**/perllocal.pod",
        "-**/pm_to_blib/**",
        "-**/pm_to_blib",
        "-**/perllocal.pod/**",
        "-**/perllocal.pod",
        "-**/DEV.STD.PTHREAD/**",
        "-**/RLS.STD.PTHREAD/**",
        "-**/PROF.STD.PTHREAD/**",
        "-**/DEBUG.STD.PTHREAD/**",
        "-**/DEV.STD.NPTHREAD/**",
        "-**/DEV.TUX8.PTHREAD/**"
    );

}
