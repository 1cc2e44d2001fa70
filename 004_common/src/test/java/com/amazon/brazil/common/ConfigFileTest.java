/*
 * Tests for reading Config text and the helpers that go with it. Each case parses a string and
 * checks the getters, the defaults, the rejected inputs, the deploy rules, pattern mapping and the
 * order of interface versions. Parsing is strict except where the lenient constructor is used on
 * purpose. No state is shared between the tests.
 */
package com.amazon.brazil.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class ConfigFileTest {

    /**
     * Builds a ConfigFile from text under the name "test-Config", which parse errors carry. The
     * third argument, true, selects the strict mode that rejects a key given twice.
     */
    private static ConfigFile config(String text) {
        return new ConfigFile(new StringReader(text), "test-Config", true);
    }

    /**
     * Sets one of each section that readsEveryPartOfAConfigFile checks. The 2.0 dependency block
     * and the repeated lib in cached-directories are there to be dropped or merged.
     */
    private static final String FULL = "# a Config file\n"
            + "package.Foo = {\n"
            + "    interfaces = (1.0);\n"
            + "    scope = webservices;\n"
            + "    deploy = { generic = true; map = (\"default\", (\"+etc/*.cfg\", \"conf/*.cfg\")); };\n"
            + "    flavors = { map = single; };\n"
            + "    useExplicitPackageMk = true;\n"
            + "    build-environment = { chroot = basic; };\n"
            + "    caching-behavior = { cached-directories = (lib, lib, bin); };\n"
            + "    third-party-software-versions = { openssl = { versions = (\"1.1\"); }; };\n"
            + "    dependencies = { 1.0 = { Bar = 2.0; Baz = latest; }; 2.0 = { Old = 1.0; }; };\n"
            + "    build-tools = { 1.0 = { Tool = 1.x; }; };\n"
            + "    test-dependencies = { 1.0 = { JUnit = 4.0; }; };\n"
            + "    runtime-dependencies = { 1.0 = { Jre = 17; }; };\n"
            + "    resolves-conflict-dependencies = { 1.0 = { Bar = 2.0; }; };\n"
            + "    remove-dependencies = { 1.0 = { Gone = 1.0; }; };\n"
            + "    targets = { Foo-1.0 = { type = javalibrary; visibility = external; }; };\n"
            + "};\n";

    @Test
    public void readsEveryPartOfAConfigFile() {
        ConfigFile config = config(FULL);

        assertEquals("Foo", config.getPackageName());
        assertEquals("1.0", config.getMajorVersion());
        assertEquals("webservices", config.getScope());
        // Only the block under the declared interface 1.0 counts, so Old from the 2.0 block is
        // absent. "latest" is expected as an empty version, as for Baz. Bar appears twice because
        // a library dependency and a resolves-conflict dependency are different Dependency values.
        assertEquals(new HashSet<Dependency>(Arrays.asList(
                new Dependency("Bar", "2.0", DependencyType.LIBRARY_DEP_TYPE),
                new Dependency("Baz", "", DependencyType.LIBRARY_DEP_TYPE),
                new Dependency("Tool", "1.x", DependencyType.BUILD_TOOL_DEP_TYPE),
                new Dependency("JUnit", "4.0", DependencyType.TEST_DEP_TYPE),
                new Dependency("Jre", "17", DependencyType.RUNTIME_DEP_TYPE),
                new Dependency("Bar", "2.0", DependencyType.RESOLVES_CONFLICT_DEP_TYPE),
                new Dependency("Gone", "1.0", DependencyType.REMOVE_DEP_TYPE))), config.getDependencies());

        PackageTarget target = config.getTargetsByName().get("Foo-1.0");
        assertEquals("javalibrary", target.getType());
        assertEquals("external", target.getContents().get("visibility"));

        assertEquals(FlavorMap.getFlavorMapByName("single"), config.getFlavorMap());
        assertEquals(new HashSet<String>(Arrays.asList("etc/app.cfg", "conf/app.cfg")), config.getDeployMap().map("etc/app.cfg"));
        assertTrue(config.isDeployGeneric());
        assertTrue(config.isExplicitPackageMk());
        assertEquals("basic", config.getBuildEnvironment().get("chroot"));
        // The list (lib, lib, bin) comes back as the set {lib, bin}, so the repeated entry is
        // merged.
        assertEquals(new HashSet<String>(Arrays.asList("lib", "bin")), config.getCachingBehavior().getCachedDirectories());
        assertTrue(config.getThirdPartySoftwareVersions().containsKey("openssl"));
    }

    @Test
    public void defaultsOfAMinimalConfigFile() {
        // Every omitted section falls back to a default: no dependencies or targets, the single
        // flavor map, generic deploy and explicit package.mk off, and an empty build environment.
        ConfigFile config = config("package.Foo = { interfaces = (1.0); };");

        assertTrue(config.getDependencies().isEmpty());
        assertTrue(config.getTargetsByName().isEmpty());
        assertEquals(FlavorMap.getFlavorMapByName("single"), config.getFlavorMap());
        assertFalse(config.isDeployGeneric());
        assertFalse(config.isExplicitPackageMk());
        assertTrue(config.getBuildEnvironment().isEmpty());
        // Without caching-behavior nothing is cached wholesale, and the cached-directory list is
        // null rather than empty, so callers must check for null.
        assertFalse(config.getCachingBehavior().isCacheAllDirectories());
        assertNull(config.getCachingBehavior().getCachedDirectories());
    }

    @Test
    public void rejectsBadMajorVersionsAndFiles() {
        // Each text has an invalid interfaces list: a non-numeric name, two versions, none at all,
        // or a version holding a ';'.
        String[] bad = {
            "package.Foo = { interfaces = (Latest); };",
            "package.Foo = { interfaces = (1.0, 2.0); };",
            "package.Foo = { interfaces = (); };",
            "package.Foo = { interfaces = (\"1.0;rm\"); };",
        };
        for (String text : bad) {
            try {
                config(text).getMajorVersion();
                fail("accepted " + text);
            } catch (ConfigFile.BadConfigFileException expected) {
            }
        }
        // The top-level key must start with "package.", so a bare Foo fails when the name is read.
        try {
            config("Foo = { interfaces = (1.0); };").getPackageName();
            fail("accepted a key without package.");
        } catch (ConfigFile.BadConfigFileException expected) {
        }
        // Only names known to FlavorMap are accepted, and the error message quotes the bad name.
        try {
            config("package.Foo = { interfaces = (1.0); flavors = { map = many; }; };").getFlavorMap();
            fail("accepted an unknown flavor map");
        } catch (ConfigFile.BadConfigFileException expected) {
            assertTrue(expected.getMessage().contains("'many'"));
        }
    }

    @Test
    public void malformedTextAndRepeatedKeysInStrictMode() {
        try {
            config("package.Foo = {\n interfaces = (1.0)\n};");
            fail("accepted a missing ';'");
        } catch (ConfigFile.BadConfigFileException expected) {
            assertTrue(expected.getCause().getMessage(), expected.getCause().getMessage().startsWith("test-Config, line 3"));
        }
        // Strict mode rejects scope given twice as soon as the file is built. In lenient mode
        // (third argument false) the later value, b, wins.
        String repeated = "package.Foo = { interfaces = (1.0); scope = a; scope = b; };";
        try {
            config(repeated);
            fail("accepted a repeated key in strict mode");
        } catch (ConfigFile.BadConfigFileException expected) {
        }
        assertEquals("b", new ConfigFile(new StringReader(repeated), "lenient", false).getScope());
    }

    @Test
    public void defaultDeployRules() {
        FileMapper map = config("package.Foo = { interfaces = (1.0); };").getDeployMap();

        // Jars under lib deploy to the same path. Headers, static archives and unit-test binaries
        // in bin are dropped, while a lib file whose name only contains UnitTest is kept.
        assertEquals(Collections.singleton("lib/foo.jar"), map.map("lib/foo.jar"));
        assertTrue(map.map("include/foo.h").isEmpty());
        assertTrue(map.map("lib/libfoo.a").isEmpty());
        assertTrue(map.map("bin/FooUnitTest").isEmpty());
        assertEquals(Collections.singleton("lib/perlInsideUnitTest.pm"), map.map("lib/perlInsideUnitTest.pm"));
        // couldRequireSubdirectory tells whether a directory may hold deployable files, so include
        // can be skipped and lib must be walked.
        assertFalse(map.couldRequireSubdirectory("include"));
        assertTrue(map.couldRequireSubdirectory("lib"));
    }

    @Test
    public void patternMapperRules() {
        PatternMapper mapper = new PatternMapper();
        mapper.addMapping("+lib/**.jar", "jars/**.jar");
        mapper.addMapping("-lib/**");
        mapper.addMapping("+**");

        assertEquals(Collections.singleton("jars/a/b.jar"), mapper.map("/lib/a/b.jar"));
        assertTrue(mapper.map("lib/notes.txt").isEmpty());
        // A backslash counts as a separator, so bin\run maps through +** to bin/run.
        assertEquals(Collections.singleton("bin/run"), mapper.map("bin\\run"));
        // An exclude may not name a destination, and every pattern needs a leading + or -.
        try {
            mapper.addMapping("-lib/*", "x/*");
            fail("an exclude took a destination");
        } catch (PatternMapper.PatternMapperException expected) {
        }
        try {
            mapper.addMapping("lib/*");
            fail("a pattern without a mode");
        } catch (PatternMapper.PatternMapperException expected) {
        }
    }

    @Test
    public void versionComparator() {
        // Each entry must compare below the next. A trailing word such as beta sorts before the
        // plain version, parts compare as numbers so that 1.2 < 1.10, and 2a sorts below 2.0.
        String[] ordered = { "1.0.beta", "1.0", "1.0.1", "1.2", "1.10", "2a", "2.0" };
        for (int i = 0; i + 1 < ordered.length; i++) {
            assertTrue(ordered[i] + " < " + ordered[i + 1],
                    PackageVersion.packageInterfaceComparator().compare(ordered[i], ordered[i + 1]) < 0);
            assertTrue(PackageVersion.packageInterfaceComparator().compare(ordered[i + 1], ordered[i]) > 0);
        }
        assertEquals(0, PackageVersion.packageInterfaceComparator().compare("1.0", "1.0"));
    }
}
