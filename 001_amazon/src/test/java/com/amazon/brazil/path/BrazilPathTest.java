/*
 * Tests variable expansion against a workspace laid out fresh in a temporary folder before each
 * test. The workspace has two local packages, App and Util, plus a version set and Config files,
 * and jars and directories under their build trees. brazilPath() roots a new BrazilPath in App's
 * source tree, and the workspace's package cacher serves every other package from the test data on
 * disk. Each test expands variable strings and compares them against paths built by build() and
 * cache(). Several tests rewrite a Config file and push its modification time forward, then call
 * brazilPath() again so that stale cached results must be recomputed.
 */
package com.amazon.brazil.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.brazil.common.Platform;
import com.amazon.brazil.path.recipe.Classpath;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.vendorguidancetools.VendorGuidanceCache;
import com.amazon.brazil.workspace.Workspace;
import com.amazon.brazil.workspace.WorkspacePackageVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.repository.PackageRepository;

/**
 * brazil-path's jobs on a workspace of two local packages (App depends on Util), whose version
 * set's other packages come from the test data of LocalTestWorkspacePackageCacher, or from that
 * data published to the package repository stand-in.
 */
public class BrazilPathTest {

    /**
     * Platform and flavor part of every package-version build path; build() and the jar and
     * directory setup share it, so expected paths match what expansion returns.
     */
    static final String BUILD = "RHEL5_64/DEV.STD.PTHREAD/build";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File ws;

    /**
     * Creates missing parent directories and overwrites any existing file, which lets tests
     * rewrite Config files in place.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The single entry holds plain text, not class bytes; it is enough for the class name to
     * appear in several jars. Setup puts p.Shared in all three jars so javaPaths can check the
     * conflicting-class warning.
     */
    static void jar(File file, String className, String bytes) throws IOException {
        file.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        out.putNextEntry(new JarEntry(className.replace('.', '/') + ".class"));
        out.write(bytes.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /**
     * Declares one dependency of each kind (build, test, tool, runtime), so each closure picks a
     * different set. The extra text lands inside the package block, before its closing brace, so
     * tests can add resolve or remove stanzas.
     */
    static String appConfig(String extra) {
        return "package.App = {\n  interfaces = (1.0);\n  targets = { app = { type = javalibrary; }; app-extra = { type = javaant; }; };\n"
                + "  dependencies = { 1.0 = { Util = 1.0; Dep = 1.0; }; };\n"
                + "  test-dependencies = { 1.0 = { JUnit = 4.0; }; };\n"
                + "  build-tools = { 1.0 = { Tool = 1.0; }; };\n"
                + "  runtime-dependencies = { 1.0 = { Run = 1.0; }; };\n" + extra + "};\n";
    }

    /**
     * Util depends on Common 2.0 while Dep brings Common 1.0. Without this stanza run.name fails
     * with a major version conflict on Common; with it, 2.0 is chosen.
     */
    static final String RESOLVE = "  resolves-conflict-dependencies = { 1.0 = { Common = 2.0; }; };\n";

    @Before
    public void layOutWorkspace() throws IOException {
        ws = tmp.newFolder("ws");
        // App and Util are the workspace packages; everything else named in the version set comes
        // from the cacher.
        write(new File(ws, "packageInfo"), "base = { workspace = ws; versionSet = TestVS; };\n"
                + "packages = { App-1.0 = .; Util-1.0 = .; };\n");
        write(new File(ws, "release-info/versionSets/TestVS"), "versionSet.TestVS = { packages = {\n"
                + "  App-1.0 = 1.0.0.0; Util-1.0 = 1.0.0.0; Dep-1.0 = 1.0.3.0; Common-1.0 = 1.0.1.0; Common-2.0 = 2.0.1.0;\n"
                + "  JUnit-4.0 = 4.0.1.0; Tool-1.0 = 1.0.1.0; JDK17-1.0 = 1.0.1.0; Run-1.0 = 1.0.1.0; }; };\n");
        write(new File(ws, "src/App/Config"), appConfig(RESOLVE));
        write(new File(ws, "src/Util/Config"), "package.Util = { interfaces = (1.0);\n"
                + "  targets = { util = { type = javalibrary; }; };\n  dependencies = { 1.0 = { Common = 2.0; }; };\n};\n");
        jar(new File(ws, "build/App/App-1.0/" + BUILD + "/lib/app.jar"), "p.Shared", "app");
        jar(new File(ws, "build/App/App-1.0/" + BUILD + "/lib/app-extra.jar"), "p.Shared", "extra");
        jar(new File(ws, "build/Util/Util-1.0/" + BUILD + "/lib/util.jar"), "p.Shared", "util");
        // Only App's build tree gets these directories, and the directory recipes in
        // directoryLists return them for App.
        for (String dir : new String[] { "bin", "include", "generated-src", "test-data", "gopath", "lib.DEV" }) {
            new File(ws, "build/App/App-1.0/" + BUILD + "/" + dir).mkdirs();
        }
    }

    BrazilPath brazilPath() throws IOException {
        // Starts from src/App/src, a directory below the package root, and src.dir still expands
        // to src/App. A new instance on each call makes later calls see rewritten Config files.
        WorkspacePackageVersion app = Workspace.createWorkspacePackageVersion(Collections.<String, String>emptyMap(),
                Platform.RHEL5_64, new File(ws, "src/App/src"));
        app.getWorkspace().setRemotePackageCacher(new LocalTestWorkspacePackageCacher());
        return new BrazilPath(app);
    }

    /**
     * For example, build("Util") gives ws/build/Util/Util-1.0/ followed by BUILD, the directory
     * holding lib/util.jar.
     */
    String build(String pkg) {
        return new File(ws, "build/" + pkg + "/" + pkg + "-1.0/" + BUILD).getPath();
    }

    static String cache(String pv) {
        return new File("tst/com/amazon/brazil/path/testdata/cache/" + pv + "/build").getAbsolutePath();
    }

    static String expand(BrazilPath bp, String variable) {
        return bp.expandVariable(variable);
    }

    @Test
    public void variableForms() throws IOException {
        // Covers the short dashed names, closure.recipe[.extra] names, [Pkg] and {Pkg} roots,
        // wildcards, and the GraphName= long forms.
        BrazilPath bp = brazilPath();
        assertEquals("App", expand(bp, "package-name"));
        assertEquals("App", expand(bp, "pkg.name"));
        assertEquals("1.0", expand(bp, "pkg.interface"));
        assertEquals("App-1.0.x.x", expand(bp, "pkg.id"));
        assertEquals(build("App"), expand(bp, "build.dir"));
        assertEquals(new File(ws, "src/App").getPath(), expand(bp, "src.dir"));
        assertEquals(ws.getPath(), expand(bp, "workspace.dir"));
        assertEquals("App Dep Run Util Common", expand(bp, "run.name"));
        // Closure pkg, recipe lib, extra DEV: App's lib.DEV directory comes before its plain lib
        // directory.
        assertEquals(build("App") + "/lib.DEV:" + build("App") + "/lib", expand(bp, "pkg.lib.DEV"));
        // Rooted at Dep, the lib closure holds Dep and its own dependency Common; the brace form
        // gives the same result.
        assertEquals("Dep Common", expand(bp, "[Dep]lib.name"));
        assertEquals("Dep Common", expand(bp, "{Dep}lib.name"));
        assertEquals("App Dep Util Common", expand(bp, "[App]lib.name"));
        // [*] becomes one variable per package App declares directly, across all dependency kinds.
        // Common is only transitive and App is the root, so neither appears; the set comes back
        // sorted.
        assertEquals(new TreeSet<String>(Arrays.asList("[Dep]pkg.name", "[JUnit]pkg.name", "[Run]pkg.name", "[Tool]pkg.name",
                "[Util]pkg.name")), bp.expandWildcards("[*]pkg.name"));
        assertEquals(Collections.singleton("run.name"), bp.expandWildcards("run.name"));
        // The long form uses space-separated keys; with EXCLUDEROOT true, App's jars are absent
        // and only the dependency jars of the run closure remain.
        assertEquals(cache("Dep-1.0.3.0") + "/lib/Dep-lib.jar:" + cache("Run-1.0.1.0") + "/lib/Run-lib.jar:"
                + build("Util") + "/lib/util.jar:" + cache("Common-2.0.1.0") + "/lib/Common-lib.jar",
                expand(bp, "GraphName=run,[Dep]build RECIPE classpath EXCLUDEROOT true"));
        // Semicolon-separated keys also parse; the name recipe ignores EXTRA, and the tool closure
        // holds JDK17 even though App's Config does not name it.
        assertEquals("Tool JDK17", expand(bp, "GraphName=tool;RECIPE=name;EXTRA=ignored"));

        // Each row is a variable and the start of the message it must raise; only the prefix is
        // compared, so trailing detail can vary.
        String[][] errors = {
            { "bogus.name", "'bogus.name' uses unknown dependency closure type (bogus)" },
            { "run.bogus", "'run.bogus' uses unknown recipe (bogus)" },
            { "nodot", "'nodot' should contain the character '.'" },
            { "[Common]run.name", "Invalid variable '[Common]run.name': java.lang.IllegalArgumentException: App-1.0 does not declare" },
            { "GraphName=[Dep]bogus RECIPE name", "'GraphName=[Dep]bogus RECIPE name' uses unknown closure (bogus)" },
            { "GraphName=run RECIPE nope", "'GraphName=run RECIPE nope' uses unknown recipe (nope)" },
        };
        for (String[] error : errors) {
            try {
                expand(bp, error[0]);
                // fail throws an AssertionError, which is not a RuntimeException, so a variable
                // that wrongly succeeds is not swallowed by the catch.
                fail(error[0]);
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(error[1]));
            }
        }
        // Missing 3.0 is declared and also removed, and it is absent from the version set; rooting
        // a closure at it must raise UnknownPackage instead of a generic error.
        write(new File(ws, "src/App/Config"), appConfig(RESOLVE + "  remove-dependencies = { 1.0 = { Missing = 3.0; }; };\n"
                + "  runtime-dependencies = { 1.0 = { Missing = 3.0; }; };\n"));
        try {
            expand(brazilPath(), "[Missing]run.name");
            fail();
        } catch (BrazilPath.UnknownPackage expected) {
            assertEquals("'Missing 3.0' is not in your version set or workspace", expected.getMessage());
        }
    }

    @Test
    public void outputFormats() throws IOException {
        // One value holds a space and one an apostrophe, so each format's quoting is exercised.
        List<Formatter.KeyValue> values = Arrays.asList(new Formatter.KeyValue("run.name", "App Dep"),
                new Formatter.KeyValue("pkg.name", "it's"));
        String[][] expected = {
            { "json", "{\"p_run.name\":\"App Dep\",\"p_pkg.name\":\"it's\"}\n" },
            { "make", "p_run.name:=App$(SPACE)Dep\np_pkg.name:=it's\n" },
            { "perl", "'p_run.name' => 'App Dep',\n'p_pkg.name' => 'it\\'s',\n" },
            { "properties", "p_run.name=App Dep\n" },
            { "shell", "function p_ () {\n\t[ \"$1\" = 'run.name' ] && echo 'App Dep' && return\n"
                    + "\t[ \"$1\" = 'pkg.name' ] && echo 'it'\\''s' && return\n}\n" },
        };
        assertEquals(new TreeSet<String>(Arrays.asList("json", "make", "perl", "properties", "shell")),
                new TreeSet<String>(FormatterFactory.getAllFormatterNames()));
        for (String[] format : expected) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The lookup goes by the uppercased name, so the test also requires names to match
            // regardless of case. Each check uses contains because formats may add more text
            // around the expected lines.
            FormatterFactory.getFormatterByName(format[0].toUpperCase()).format(out, values, "p_");
            String text = out.toString("UTF-8");
            assertTrue(format[0] + ":\n" + text, text.contains(format[1]));
        }
        try {
            // In the shell format the prefix becomes a function name, so a name with a dash must
            // be rejected.
            FormatterFactory.getFormatterByName("shell").format(new ByteArrayOutputStream(), values, "no-dash");
            fail();
        } catch (RuntimeException expectedError) {
            assertTrue(expectedError.getMessage().startsWith("'no-dash' must be a valid shell 'name'"));
        }
    }

    @Test
    public void closures() throws IOException {
        // Each row is a closure and the package names its name recipe yields, in expansion order.
        BrazilPath bp = brazilPath();
        String[][] expected = {
            { "pkg", "App" }, { "direct", "Dep Util" }, { "testdirect", "Dep JUnit Util" }, { "tool", "Tool JDK17" },
            { "tooldirect", "Tool" }, { "all", "App Dep JUnit Run Tool JDK17 Util Common" }, { "build", "Dep Util Common" },
            { "lib", "App Dep Util Common" }, { "testbuild", "Dep JUnit Util Common" }, { "testlib", "App Dep JUnit Util Common" },
            { "run", "App Dep Run Util Common" }, { "testrun", "App Dep JUnit Run Util Common" },
            { "ht2-build", "Tool" }, { "ht2-test", "JUnit" },
        };
        for (String[] closure : expected) {
            assertEquals(closure[0], closure[1], expand(bp, closure[0] + ".name"));
        }
        // Every DependencyClosureType needs a row; adding a type without extending the table fails
        // here.
        assertEquals(DependencyClosureType.values().length, expected.length);

        // Without the resolve stanza, both major versions of Common are reachable and the closure
        // must report the conflict.
        write(new File(ws, "src/App/Config"), appConfig(""));
        try {
            expand(brazilPath(), "run.name");
            fail();
        } catch (RuntimeException conflict) {
            assertTrue(conflict.getMessage(), conflict.getMessage().startsWith("Major version conflicts for the following packages:\n"
                    + "  Common has 2 major versions:"));
        }
        // Removing Common 1.0 from App's dependencies settles the conflict as well, giving the
        // same names as the resolve stanza.
        write(new File(ws, "src/App/Config"), appConfig("  remove-dependencies = { 1.0 = { Common = 1.0; }; };\n"));
        assertEquals("App Dep Run Util Common", expand(brazilPath(), "run.name"));

        // Util now depends on App, so App to Util to App forms a cycle, which the build closure
        // must report.
        write(new File(ws, "src/Util/Config"), "package.Util = { interfaces = (1.0); dependencies = { 1.0 = { App = 1.0; }; }; };\n");
        try {
            expand(brazilPath(), "build.name");
            fail();
        } catch (RuntimeException cycle) {
            assertTrue(cycle.getMessage(), cycle.getMessage().startsWith("A cycle exists in the following subgraph:"));
        }
    }

    @Test
    public void packageFacts() throws IOException {
        BrazilPath bp = brazilPath();
        // Workspace packages show x.x in place of the build numbers; the others show the version
        // pinned in the version set.
        assertEquals("App-1.0.x.x,Dep-1.0.3.0,Run-1.0.1.0,Util-1.0.x.x,Common-2.0.1.0", expand(bp, "run.namefullversion"));
        assertEquals("App-1.0,Dep-1.0,Run-1.0,Util-1.0,Common-2.0", expand(bp, "run.namemajorversion"));
        assertEquals(build("App"), expand(bp, "package-build-root"));
        assertEquals(new File(ws, "src/App").getPath(), expand(bp, "package-src-root"));
        assertEquals(ws.getPath(), expand(bp, "workspace-root"));
        assertEquals("1.0", expand(bp, "package-major-version"));
        assertEquals("App-1.0.x.x", expand(bp, "package-name-full-version"));
        // For a cached package the source root is the src directory beside its build directory.
        assertEquals(new File(cache("Dep-1.0.3.0")).getParent() + "/src", expand(bp, "[Dep]package-src-root"));
        try {
            expand(bp, "[Dep]package-build-root");
            fail();
        } catch (RuntimeException expected) {
            // package-build-root is refused for any root other than the current package.
            assertEquals("'package-build-root' may only be used with the current package.", expected.getMessage());
        }
    }

    @Test
    public void javaPaths() throws IOException {
        // Collects the messages logged by Classpath so the conflicting-class warning can be
        // checked.
        final List<String> warnings = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Loggers are shared by name across the JVM, so the handler is removed in finally to keep
        // it from other tests.
        Logger.getLogger(Classpath.class.getName()).addHandler(handler);
        try {
            BrazilPath bp = brazilPath();
            // App's two jars come first, app-extra before app, then the jars of the other
            // packages; testlib has no runtime dependencies, so Run is absent.
            assertEquals(build("App") + "/lib/app-extra.jar:" + build("App") + "/lib/app.jar:" + cache("Dep-1.0.3.0") + "/lib/Dep-lib.jar:" + cache("JUnit-4.0.1.0")
                    + "/lib/JUnit-lib.jar:" + build("Util") + "/lib/util.jar:" + cache("Common-2.0.1.0") + "/lib/Common-lib.jar",
                    expand(bp, "testlib.classpath"));
            String conflict = null;
            for (String warning : warnings) {
                // Keeps the last warning that starts with the conflict text, and null if none
                // does.
                conflict = warning.startsWith("1 conflicting class definitions") ? warning : conflict;
            }
            assertTrue(warnings.toString(), conflict != null && conflict.contains(build("App") + "/lib/app.jar")
                    && conflict.contains(build("App") + "/lib/app-extra.jar") && conflict.endsWith("for the following classes:\n        p.Shared"));
            // Each jar path is relative to its own package build directory; the run closure
            // includes Run.
            assertEquals("lib/app-extra.jar:lib/app.jar:lib/Dep-lib.jar:lib/Run-lib.jar:lib/util.jar:lib/Common-lib.jar",
                    expand(bp, "run.relativeclasspath"));
            // Only the tool closure holds JDK17, so run.jdk expands to an empty string, not an
            // error.
            assertEquals(cache("JDK17-1.0.1.0") + "/jdk17", expand(bp, "tool.jdk"));
            assertEquals("", expand(bp, "run.jdk"));
        } finally {
            Logger.getLogger(Classpath.class.getName()).removeHandler(handler);
        }
    }

    @Test
    public void directoryLists() throws IOException {
        BrazilPath bp = brazilPath();
        String app = build("App");
        assertEquals(cache("Tool-1.0.1.0") + "/bin", expand(bp, "tool.bin"));
        assertEquals(app + "/bin", expand(bp, "run.bin"));
        // The extra DEV adds App's lib.DEV directory ahead of its lib; the other packages
        // contribute only lib.
        assertEquals(app + "/lib.DEV:" + app + "/lib:" + cache("Dep-1.0.3.0") + "/lib:" + build("Util") + "/lib:"
                + cache("Common-2.0.1.0") + "/lib", expand(bp, "lib.lib.DEV"));
        assertEquals(new File(ws, "src/Util").getPath(), expand(bp, "[Util]pkg.src"));
        assertEquals(app + "/include", expand(bp, "lib.includedirs"));
        assertEquals(app + "/generated-src", expand(bp, "pkg.generatedsrc"));
        assertEquals(app + "/test-data", expand(bp, "pkg.testdata"));
        // The gopath entry carries the package name in braces ahead of the path.
        assertEquals("{App}" + app + "/gopath", expand(bp, "pkg.gopath"));
        assertEquals("", expand(bp, "run.linklibs"));
        // pkg.config lists the version set file, packageInfo, then App's build directory and its
        // Config file, separated by spaces.
        String config = new File(ws, "release-info/versionSets/TestVS") + " " + new File(ws, "packageInfo") + " ";
        assertEquals(config + app + " " + new File(ws, "src/App/Config"), expand(bp, "pkg.config"));
        // With .all, cached packages' Config files are included too; the last entry is Common's.
        assertTrue(expand(bp, "run.config.all").endsWith(" " + new File(cache("Common-2.0.1.0")).getParent() + "/src/Config"));
        assertTrue(expand(bp, "run.config").endsWith(build("Util") + " " + new File(ws, "src/Util/Config")));
    }

    @Test
    public void resultsAreCachedUntilAConfigChanges() throws IOException {
        // The first expansion must write both the closure file and the result file under App's
        // private/tmp build area.
        assertEquals("App Dep Run Util Common", expand(brazilPath(), "run.name"));
        File pathCache = new File(build("App"), "private/tmp/brazil-path/path-cache");
        assertTrue(new File(pathCache, "App-1.0_run.deps").isFile());
        File[] cached = pathCache.listFiles((dir, name) -> name.endsWith("App-1.0_run_name"));
        assertEquals(1, cached.length);
        long written = cached[0].lastModified();
        assertEquals("App Dep Run Util Common", expand(brazilPath(), "run.name"));
        // A second BrazilPath finds the cached result and leaves its modification time untouched.
        assertEquals("reused, not written again", written, cached[0].lastModified());

        File utilConfig = new File(ws, "src/Util/Config");
        write(utilConfig, "package.Util = { interfaces = (1.0); dependencies = { 1.0 = { JUnit = 4.0; }; }; };\n");
        // The time is set five seconds ahead so the Config is newer than the cache files even on a
        // file system with coarse timestamps.
        utilConfig.setLastModified(System.currentTimeMillis() + 5000);
        // Util now brings JUnit instead of Common, and Common now arrives only through Dep, so
        // both the names and their order change.
        assertEquals("App Dep Common Run Util JUnit", expand(brazilPath(), "run.name"));
    }

    @Test
    public void aClosureWithoutThePackageSeesItsOwnConfigChange() throws IOException {
        // The build closure leaves out App itself, yet App's Config decides its contents.
        assertEquals("Dep Util Common", expand(brazilPath(), "build.name"));
        File appConfig = new File(ws, "src/App/Config");
        write(appConfig, appConfig(RESOLVE).replace("Util = 1.0; ", ""));
        appConfig.setLastModified(System.currentTimeMillis() + 5000);
        // Dropping Util from App's dependencies must invalidate the cached closure and give Dep
        // Common.
        assertEquals("Dep Common", expand(brazilPath(), "build.name"));
    }

    private static void tar(File archive, File dir, String prefix) throws IOException {
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive));
        // Only regular files get entries; their names are the given prefix plus the path relative
        // to dir.
        for (File file : IOUtils.recursiveListFiles(dir)) {
            String name = prefix + dir.toPath().relativize(file.toPath());
            if (file.isFile()) {
                tar.putArchiveEntry(tar.createArchiveEntry(file, name));
                tar.write(Files.readAllBytes(file.toPath()));
                tar.closeArchiveEntry();
            }
        }
        tar.close();
    }

    /** Publishes the LocalTestWorkspacePackageCacher test data as repository archives. */
    private static void publish(File repo) throws IOException {
        // For each package version in the test data, the repository gets its Config, a tar of its
        // sources, one tar per build component, and a table-of-contents file naming those tars.
        for (File pv : new File("tst/com/amazon/brazil/path/testdata/cache").listFiles()) {
            String prefix = pv.getName() + "-" + Platform.RHEL5_64 + "-";
            StringBuilder toc = new StringBuilder(prefix + "generic-flavor.tar\n");
            Files.copy(new File(pv, "src/Config").toPath(), new File(repo, prefix + "Config").toPath());
            tar(new File(repo, prefix + "generic-flavor.tar"), new File(pv, "src"), "generic-flavor/src/");
            for (File component : new File(pv, "build").listFiles()) {
                toc.append(prefix).append("DEV.STD.PTHREAD-").append(component.getName()).append(".tar\n");
                tar(new File(repo, prefix + "DEV.STD.PTHREAD-" + component.getName() + ".tar"), component, component.getName() + "/");
            }
            Files.write(new File(repo, "s3toc-" + pv.getName() + "-" + Platform.RHEL5_64).toPath(), toc.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void versionSetPackagesFromTheRepository() throws IOException {
        File repo = tmp.newFolder("repo");
        publish(repo);
        // Port 0 makes the server take a free port, which the version set override then points at.
        PackageRepository server = new PackageRepository(0, repo);
        try {
            File vs = new File(ws, "release-info/versionSets/TestVS");
            write(vs, IOUtils.slurp(vs).replace("versionSet.TestVS = {",
                    "versionSet.TestVS = { packageMasterOverride = \"http://127.0.0.1:" + server.getPort() + "/\";"));
            String cacheRoot = System.getenv("PACKAGE_CACHE_ROOT");
            // Repository packages are unpacked under PACKAGE_CACHE_ROOT, so expected paths are
            // built from that variable.
            String dep = cacheRoot + "/pkg/RHEL5_64/Dep/1.0.3.0/DEV.STD.PTHREAD/lib/Dep-lib.jar";
            // Runs once with the default cacher and once with the json one; the cacher text is the
            // assertion message, so a failure shows which run broke.
            for (String cacher : new String[] { "", "cacherImplementation = json;" }) {
                write(new File(ws, "packageInfo"), "base = { workspace = ws; versionSet = TestVS; " + cacher + " };\n"
                        + "packages = { App-1.0 = .; Util-1.0 = .; };\n");
                // No cacher is set on this workspace, so Dep, Tool and Common have to be fetched
                // from the server.
                BrazilPath bp = new BrazilPath(Workspace.createWorkspacePackageVersion(Collections.<String, String>emptyMap(),
                        Platform.RHEL5_64, new File(ws, "src/App")));
                assertEquals(cacher, dep + ":" + build("Util") + "/lib/util.jar", expand(bp, "direct.classpath"));
                assertEquals(cacheRoot + "/pkg/RHEL5_64/Tool/1.0.1.0/DEV.STD.PTHREAD/bin", expand(bp, "tool.bin"));
                assertTrue(new File(expand(bp, "[Dep]pkg.src"), "Config").isFile());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Adds a local package Multi, on which App depends, with a target and a component for each
     * script-language, model and Scala recipe, and a libtool archive.
     */
    void addMulti() throws IOException {
        // Multi must appear in packageInfo, the version set and App's dependencies before the
        // closures reach it.
        write(new File(ws, "packageInfo"), "base = { workspace = ws; versionSet = TestVS; };\n"
                + "packages = { App-1.0 = .; Util-1.0 = .; Multi-1.0 = .; };\n");
        File vs = new File(ws, "release-info/versionSets/TestVS");
        write(vs, IOUtils.slurp(vs).replace("App-1.0 = 1.0.0.0;", "App-1.0 = 1.0.0.0; Multi-1.0 = 1.0.0.0;"));
        write(new File(ws, "src/App/Config"), appConfig(RESOLVE).replace("Dep = 1.0;", "Dep = 1.0; Multi = 1.0;"));
        write(new File(ws, "src/Multi/Config"), "package.Multi = { interfaces = (1.0); scope = shared;\n"
                + "  dependencies = { 1.0 = { Util = 1.0; }; };\n  targets = {\n"
                + "    m-perl = { type = perl; }; m-py = { type = python; }; m-rb = { type = ruby; }; m-lua = { type = lua; };\n"
                + "    m-model = { type = coralmodel; }; m-config = { type = coralconfig; }; m-wsdl = { type = codigowsdl; };\n"
                + "    m-scala = { type = scalalibrary; }; m-zi = { type = zinterface; }; m-bo = { type = zinterface; flags = (BOTranslation); };\n"
                + "  };\n};\n");
        // One file per recipe's expected location in Multi's build tree; the file contents only
        // identify where each file came from.
        String multi = build("Multi") + "/";
        for (String file : new String[] { "perl/lib/perl5.8/M.pm", "perl/M/Front.pm", "lib/python2.7/site-packages/m.py",
                "lib/ruby/1.8/m.rb", "lib/ruby/gems/1.8/m.gem", "ruby1.9/1.9.1/m.rb", "lua/m.lua", "mason/one/m", "mason/two/m",
                "model/m.xml", "coral-config/m.cfg", "include/m.wsdl", "Scala2.10/m-scala.jar", "conf/sub/multi.cfg",
                "conf/shared.cfg", "lib/m-zi.jar", "lib/m-bo.jar" }) {
            write(new File(multi + file), "multi " + file);
        }
        // App and Multi both provide conf/shared.cfg so the config farm test can check which copy
        // wins.
        write(new File(build("App") + "/conf/sub/app.cfg"), "app");
        write(new File(build("App") + "/conf/shared.cfg"), "app shared");
        // The libtool archive points outside the workspace; symlinkFarms expects libdir and the
        // libutil.la entry rewritten into the farm, with the -L entry kept.
        write(new File(multi + "lib/libm.la"), "libdir='/remote/build/Multi/Multi-1.0.7.2/RHEL5_64/DEV.STD.PTHREAD/build/lib'\n"
                + "dependency_libs=' /remote/build/Util/Util-1.0.3.1/RHEL5_64/DEV.STD.PTHREAD/build/lib/libutil.la -lutil"
                + " -L/opt/Other/Other-1.0.3.1/RHEL5_64/DEV.STD.PTHREAD/build/lib'\n");
    }

    @Test
    public void symlinkFarms() throws IOException {
        addMulti();
        BrazilPath bp = brazilPath();
        File farm = new File(expand(bp, "run.libfarm"));
        // Farms are built under App's private/tmp/brazil-path directory and named after the
        // variable.
        assertEquals(new File(build("App"), "private/tmp/brazil-path/run.libfarm"), farm);
        assertEquals(new File(build("App"), "lib/app.jar").getPath(), Files.readSymbolicLink(new File(farm, "lib/app.jar").toPath()).toString());
        assertTrue(Files.isSymbolicLink(new File(farm, "lib/util.jar").toPath()));
        assertTrue(Files.isSymbolicLink(new File(farm, "lib/Dep-lib.jar").toPath()));
        assertTrue(new File(farm, "include/m.wsdl").isFile());
        File la = new File(farm, "lib/libm.la");
        // The libtool archive must be a patched copy, so the farm can point at itself without
        // changing Multi's original, which is checked next.
        assertTrue("patched copy, not a link", la.isFile() && !Files.isSymbolicLink(la.toPath()));
        assertEquals("libdir='" + farm + "/lib'\n"
                + "dependency_libs=' " + farm + "/lib/libutil.la -lutil -L/opt/Other/Other-1.0.3.1/RHEL5_64/DEV.STD.PTHREAD/build/lib'\n",
                IOUtils.slurp(la));
        assertTrue(IOUtils.slurp(new File(build("Multi"), "lib/libm.la")).startsWith("libdir='/remote/"));
        // The libonly extra leaves out the include directory.
        assertTrue(!new File(expand(bp, "run.libfarm.libonly"), "include").exists());

        // The extra lists the components to gather; App's copy of shared.cfg takes precedence over
        // Multi's.
        File conf = new File(expand(bp, "run.configfarm.conf,include"));
        assertEquals("app shared", IOUtils.slurp(new File(conf, "conf/shared.cfg")));
        assertEquals("app", IOUtils.slurp(new File(conf, "conf/sub/app.cfg")));
        assertEquals("multi conf/sub/multi.cfg", IOUtils.slurp(new File(conf, "conf/sub/multi.cfg")));
        assertTrue(new File(conf, "include/m.wsdl").exists());
        // A config farm without components, or with a slash in the component list, is refused with
        // a message pointing to help text.
        for (String bad : new String[] { "run.configfarm", "run.configfarm.a/b" }) {
            try {
                expand(bp, bad);
                fail(bad);
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("wiki.example/?ConfigFarmRequiresComponent"));
            }
        }

        File runtime = new File(expand(bp, "run.runtimefarm"));
        // The runtime farm is marked by a .envroot file and gets only the directories the default
        // deploy map includes.
        assertTrue(new File(runtime, ".envroot").isFile());
        assertTrue(new File(runtime, "lib/app.jar").exists());
        assertTrue(new File(runtime, "lib/Common-lib.jar").exists());
        assertTrue("the default deploy map leaves out include", !new File(runtime, "include").exists());
        assertTrue(new File(runtime, "perl/M/Front.pm").exists());
        // A marker file shows whether the next expansion reuses the existing farm or rebuilds it.
        new File(runtime, "marker").createNewFile();
        assertEquals(runtime.getPath(), expand(brazilPath(), "run.runtimefarm"));
        assertTrue("reused", new File(runtime, "marker").exists());
        File multiConfig = new File(ws, "src/Multi/Config");
        write(multiConfig, IOUtils.slurp(multiConfig).replace("scope = shared;", "scope = interface;"));
        // Changing Multi's scope in its Config, with a later timestamp, must make the farm be
        // rebuilt, which removes the marker.
        multiConfig.setLastModified(System.currentTimeMillis() + 5000);
        assertEquals(runtime.getPath(), expand(brazilPath(), "run.runtimefarm"));
        assertTrue("rebuilt", !new File(runtime, "marker").exists());
    }

    @Test
    public void graphOutputs() throws IOException {
        addMulti();
        BrazilPath bp = brazilPath();
        String dot = IOUtils.slurp(new File(expand(bp, "testrun.graphviz")));
        assertTrue(dot, dot.startsWith("digraph G {"));
        // Multi's shared scope shows as a filled red node; each edge carries the dependency kind
        // it came from as a comment.
        assertTrue(dot, dot.contains("  \"Multi-1.0.x.x\" /*shared*/ [fillcolor=\"red\", style=\"filled\"];\n"));
        assertTrue(dot, dot.contains("  \"App-1.0.x.x\" -> \"JUnit-4.0.1.0\"\n    /*test-dependencies*/"));
        assertTrue(dot, dot.contains("  \"App-1.0.x.x\" -> \"Multi-1.0.x.x\"\n    /*dependencies*/ [color=\"black\"];"));

        org.json.JSONObject manifest = new org.json.JSONObject(IOUtils.slurp(new File(expand(bp, "run.packagemanifest"))));
        assertEquals("App", manifest.getJSONArray("rootPackages").getJSONObject(0).getString("name"));
        // The run closure with Multi holds six packages: App, Dep, Multi, Run, Util and Common.
        assertEquals(6, manifest.getJSONArray("packages").length());
        assertTrue(manifest.toString(), manifest.toString().contains(new File(ws, "src/Multi").getPath()));

        // Without a conflict, the check returns the closure's full versions.
        assertEquals("App-1.0.x.x,Dep-1.0.3.0,Multi-1.0.x.x,Run-1.0.1.0,Util-1.0.x.x,Common-2.0.1.0",
                expand(bp, "run.assertnomajorversionconflicts"));
        write(new File(ws, "src/App/Config"), appConfig(""));
        // Guidance is loaded through a static call, so it is cleared in finally to keep it out of
        // other tests; with it, the conflict message marks Common 1.0 as deprecated and lists each
        // version's consumer.
        VendorGuidanceCache.loadGuidance(new org.json.JSONArray("[{packageName: Common, majorVersion: '1.0', value: DEPRECATED,"
                + " upgradeable: true, reason: old, deadline: null, setByUser: null}]"));
        try {
            expand(brazilPath(), "run.assertnomajorversionconflicts");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Major version conflicts for the following packages:\n  Common has 2 major versions:\n"
                    + "    1.0 (DEPRECATED)\n        consumed by Dep-1.0\n    2.0\n        consumed by Util-1.0", expected.getMessage());
        } finally {
            VendorGuidanceCache.clearCache();
        }
    }

    @Test
    public void scriptLanguagePaths() throws IOException {
        addMulti();
        BrazilPath bp = brazilPath();
        String multi = build("Multi");
        // With no extra, perllib gives Multi's perl directory followed by perl/lib/perl5.8.
        assertEquals(multi + "/perl:" + multi + "/perl/lib/perl5.8", expand(bp, "run.perllib"));
        try {
            expand(bp, "run.perllib.perl4");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("'perl4' is not a known perl version"));
        }
        assertEquals(multi + "/lib/python2.7/site-packages", expand(bp, "run.pythonpath.python2.7"));
        try {
            // pythonpath has no default version and fails unless one is given as the extra.
            expand(bp, "run.pythonpath");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().endsWith("Python version must be explicitly specified as an extra parameter"));
        }
        // rubylib defaults to the 1.8 directory; the ruby1.9 extra switches to the ruby1.9 tree.
        assertEquals(multi + "/lib/ruby/1.8", expand(bp, "run.rubylib"));
        assertEquals(multi + "/ruby1.9/1.9.1", expand(bp, "run.rubylib.ruby1.9"));
        assertEquals(multi + "/lib/ruby/gems/1.8", expand(bp, "run.gempath"));
        assertEquals(multi + "/lua/?.lua", expand(bp, "run.lualib"));
        // The order of the mason directories is not fixed, so they are compared as sets.
        assertEquals(new TreeSet<String>(Arrays.asList(multi + "/mason/one", multi + "/mason/two")),
                new TreeSet<String>(Arrays.asList(expand(bp, "run.mason").split(","))));
    }

    @Test
    public void modelServiceAndScalaPaths() throws IOException {
        addMulti();
        BrazilPath bp = brazilPath();
        String multi = build("Multi");
        // Model validation prints to stderr, so it is captured here and System.err is restored in
        // finally.
        java.io.PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            assertEquals(multi + "/model", expand(bp, "[Multi]lib.coralmodel"));
        } finally {
            System.setErr(err);
        }
        // Validation fails because Multi is not a model-only package, yet the model path is still
        // returned.
        assertTrue(printed.toString(), printed.toString().startsWith("ERROR:\nERROR: CORALMODEL validation failed for Multi-1.0.x.x\n"
                + "ERROR: Multi-1.0.x.x has a dependecy on Multi-1.0.x.x; a CORALMODEL package should only depend on other CORALMODEL packages."));
        assertEquals(multi + "/model", expand(bp, "run.coralmodelnul"));
        assertEquals(multi + "/coral-config", expand(bp, "run.coralconfig"));
        assertEquals(multi + "/include", expand(bp, "run.codigowsdl"));
        assertEquals(multi + "/Scala2.10/m-scala.jar", expand(bp, "run.scalaclasspath.2.10"));
        assertEquals("Scala2.10/m-scala.jar", expand(bp, "run.scalarelativeclasspath.2.10"));
        // No Scala 2.11 output exists, so the recipe yields an empty string.
        assertEquals("", expand(bp, "run.scalaclasspath.2.11"));
        // pkg.classpath holds the m-zi jar but not m-bo, whose target carries the BOTranslation
        // flag.
        assertEquals(multi + "/lib/m-zi.jar", expand(bp, "[Multi]pkg.classpath"));
    }
}
