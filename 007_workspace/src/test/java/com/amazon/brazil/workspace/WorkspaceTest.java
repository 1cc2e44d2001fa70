/*
 * Exercises workspace resolution end to end against a package repository built in a temporary
 * folder and served over local HTTP. Each test starts from the same fixture: two published
 * packages, Dep and Lib; a workspace whose packageInfo pins Lib and keeps App as local source; a
 * version set naming all three; and a prebuilt App jar. The tests then check how a directory maps
 * to its package, how packageInfo is edited and reread, and how overrides outrank the version set.
 * They also check which package cacher is chosen, how the flavor is found, what the cacher
 * extracts and when the environment farm is rebuilt.
 */
package com.amazon.brazil.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.brazil.common.Dependency;
import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.pkgcacher.BrazilPackageCacher;
import com.amazon.brazil.pkgcacher.RemotePackageCacher;
import com.amazon.brazil.pkgcacher.impl.JavaPackageCacher;
import com.amazon.brazil.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.repository.PackageRepository;

public class WorkspaceTest {

    /**
     * The published file names embed this platform, and the expected build paths spell it out as
     * RHEL5_64.
     */
    private static final Platform PLATFORM = Platform.RHEL5_64;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File ws;
    private File repo;
    private PackageRepository server;

    static void write(File file, String text) throws IOException {
        // Creates any missing parent directories, so deep paths such as
        // release-info/versionSets/MyVS can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A package of the repository: its Config and one tar archive a component, each with one file. */
    private void publish(String name, String fullVersion, String config, String... components) throws IOException {
        String prefix = name + "-" + fullVersion + "-" + PLATFORM + "-";
        // The table of contents lists one tar name per line; the generic-flavor tar holds the
        // package source and is listed first.
        StringBuilder toc = new StringBuilder(prefix + "generic-flavor.tar\n");
        write(new File(repo, prefix + "Config"), config);
        tar(new File(repo, prefix + "generic-flavor.tar"), "generic-flavor/src/" + name + ".java");
        for (String component : components) {
            // Each component gets its own DEV.STD.PTHREAD tar, whose single entry is
            // component/name.component, for example lib/Dep.lib.
            toc.append(prefix).append("DEV.STD.PTHREAD-").append(component).append(".tar\n");
            tar(new File(repo, prefix + "DEV.STD.PTHREAD-" + component + ".tar"), component + "/" + name + "." + component);
        }
        // The table of contents is written only after all the archives it names exist.
        write(new File(repo, "s3toc-" + name + "-" + fullVersion + "-" + PLATFORM), toc.toString());
    }

    private static void tar(File file, String entryName) throws IOException {
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(file));
        TarArchiveEntry entry = new TarArchiveEntry(entryName);
        // Each entry's content is its own name, so the size equals the name's length; this holds
        // because the names are ASCII, where each char is one UTF-8 byte, and a later test reads
        // lib/Dep.lib back as that text.
        entry.setSize(entryName.length());
        tar.putArchiveEntry(entry);
        tar.write(entryName.getBytes(StandardCharsets.UTF_8));
        tar.closeArchiveEntry();
        tar.close();
    }

    @Before
    public void setUp() throws IOException {
        repo = tmp.newFolder("repo");
        // Port 0 lets the server take any free port; getPort gives the real port for the URLs
        // below.
        server = new PackageRepository(0, repo);
        publish("Dep", "1.0.3.0", "package.Dep = { interfaces = (1.0); deploy = { map = (\"-bin/**\"); }; };\n", "lib", "bin");
        // Lib 2.0 depends on Dep 1.0, which is the one dependency the cacher test expects to read
        // back from Lib's Config.
        publish("Lib", "2.0.5.1", "package.Lib = { interfaces = (2.0); dependencies = { 2.0 = { Dep = 1.0; }; }; };\n", "lib");

        ws = tmp.newFolder("ws");
        write(new File(ws, "packageInfo"), "# my workspace\nbase = {\n    workspace = \"ws\";\n    versionSet = \"MyVS\";\n"
                + "    cacherImplementation = \"java=" + tmp.newFolder("cache") + "\";\n};\n"
                + "packages = {\n    App-1.0 = .;\n    Lib-2.0 = 2.0.5.1;\n};\n");
        // The packageMasterOverride points the cachers at the local server, which is how package
        // downloads reach the fixture repository.
        write(new File(ws, "release-info/versionSets/MyVS"), "versionSet.MyVS = {\n  BrazilToolsVersion = 2.0;\n  eventId = 42;\n"
                + "  packageMasterOverride = \"http://127.0.0.1:" + server.getPort() + "/\";\n  platforms = (RHEL5_64, AL2012);\n"
                + "  targets = { App-1.0 = 1; };\n"
                + "  packages = { App-1.0 = 1.0.0.0; Lib-2.0 = 2.0.1.0; Dep-1.0 = 1.0.3.0; };\n};\n");
        write(new File(ws, "src/App/Config"), "package.App = { interfaces = (1.0);\n"
                + "  dependencies = { 1.0 = { Lib = 2.0; Dep = 1.0; }; };\n};\n");
        write(new File(ws, "src/App/src/app/Main.java"), "class Main {}");
        // Only a lib directory exists under App's build output, so lib is App's only component;
        // the file's text, app, is checked after deployment.
        write(new File(ws, "build/App/App-1.0/RHEL5_64/DEV.STD.PTHREAD/build/lib/app.jar"), "app");
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so that its port is released after each test.
        server.stop();
    }

    private WorkspacePackageVersion app(Map<String, String> env, String dir) throws FileNotFoundException {
        return Workspace.createWorkspacePackageVersion(env, PLATFORM, new File(ws, dir));
    }

    @Test
    public void findsThePackageFromItsSourceOrBuildDirectory() throws IOException {
        Map<String, String> env = Collections.emptyMap();
        // Resolving from deep inside the source tree walks up to src/App and finds App-1.0 from
        // its Config.
        WorkspacePackageVersion fromSrc = app(env, "src/App/src/app");
        assertEquals("App-1.0", fromSrc.getNameMajorVersion().toString());
        assertEquals(new File(ws, "src/App").getCanonicalFile(), fromSrc.getSourcePath().getCanonicalFile());
        assertEquals(IOUtils.abspath(new File(ws, "build/App/App-1.0/RHEL5_64/DEV.STD.PTHREAD/build")), fromSrc.getBuildPath());
        // Only lib exists under the build directory, so bin, which was never built, gets a null
        // path.
        assertEquals(Collections.singleton("lib"), fromSrc.getComponentNames());
        assertNull(fromSrc.getComponentPath("bin"));

        WorkspacePackageVersion fromBuild = app(env, "build/App/App-1.0/RHEL5_64/DEV.STD.PTHREAD/build/lib");
        assertEquals("App-1.0", fromBuild.getNameMajorVersion().toString());

        try {
            // release-info belongs to no package, so resolution throws, and the message ends with
            // that directory's path.
            app(env, "release-info");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith(new File(ws, "release-info").getPath()));
        }

        WorkspacePackageVersion versioned = app(Collections.singletonMap("BRAZIL_PACKAGE_VERSION", "1.0.4.5"), "src/App");
        assertEquals("App-1.0.4.5", versioned.toString());
        assertTrue(versioned.getBuildPath().getPath().contains("/build/App/App-1.0.4.5/RHEL5_64/"));
        assertEquals("App-1.0.x.x", app(Collections.singletonMap("BRAZIL_PACKAGE_VERSION", "2.0.4.5"), "src/App").toString());
        assertEquals("App-1.0.x.x", app(Collections.singletonMap("BRAZIL_PACKAGE_VERSION", "junk"), "src/App").toString());
    }

    @Test
    public void editsPackageInfoAndWritesItOnlyWhenChanged() throws IOException {
        File packageInfo = new File(ws, "packageInfo");
        WorkspaceConfig config = new WorkspaceConfig(packageInfo, true);
        assertEquals("MyVS", config.getVersionSetName());
        assertEquals("ws", config.getWorkspaceName());
        assertEquals(".", config.getPackageOverrides().get(new PackageNameMajorVersion("App-1.0")).getOverride());

        // Setting the values already present leaves the file untouched, which the surviving first
        // comment line shows.
        config.setVersionSetName("MyVS").setWorkspaceName("ws").syncToDisk();
        assertTrue("unchanged, not rewritten", IOUtils.slurp(packageInfo).startsWith("# my workspace"));

        // The setters return the config, so they chain; none of these changes reaches the file
        // until syncToDisk.
        config.setVersionSetName("Other").setWorkspaceName("ws2").setCacherImplementation("json").setEclipseWorkspace(true);
        config.addPackageOverride(new PackageNameMajorVersion("New-3.0"), "../other");
        config.removePackageOverride(new PackageNameMajorVersion("Lib-2.0"));
        config.addPlatformOverride("AL2012");
        config.syncToDisk();

        WorkspaceConfig reread = new WorkspaceConfig(packageInfo, true);
        assertEquals("Other", reread.getVersionSetName());
        assertEquals("ws2", reread.getWorkspaceName());
        assertEquals("json", reread.getCacherImplementation());
        assertTrue(reread.isEclipseWorkspace());
        assertEquals("AL2012", reread.getPlatformOverride());
        // After removePackageOverride drops Lib-2.0 and New-3.0 is added, only App and New remain.
        assertEquals(new HashSet<PackageNameMajorVersion>(Arrays.asList(new PackageNameMajorVersion("App-1.0"),
                new PackageNameMajorVersion("New-3.0"))), reread.getPackageOverrides().keySet());
        assertEquals("../other", reread.getPackageOverrides().get(new PackageNameMajorVersion("New-3.0")).getOverride());

        // A file with no base block still loads, but asking for the version set name then fails
        // with a runtime exception.
        write(new File(ws, "broken"), "packages = { App-1.0 = .; };\n");
        try {
            new WorkspaceConfig(new File(ws, "broken")).getVersionSetName();
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void platformOverrideInPackageInfo() throws IOException {
        Workspace workspace = new Workspace(ws);
        workspace.addPlatformOverrideToPackageInfo("AL2012");
        // A fresh Workspace rereads packageInfo, which confirms the override was written to disk
        // and not only held in memory.
        assertEquals(Platform.AL2012, new Workspace(ws).getPlatform());
    }

    @Test
    public void readsTheVersionSetFile() {
        VersionSetFile vs = VersionSetFile.parseVersionSet(new File(ws, "release-info/versionSets/MyVS"));
        assertEquals("MyVS", vs.getName());
        assertEquals("2.0", vs.getBrazilToolsVersion());
        assertEquals(Long.valueOf(42), vs.getEventId());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/", vs.getPackageMasterOverride());
        assertEquals(new HashSet<Platform>(Arrays.asList(Platform.RHEL5_64, Platform.AL2012)), vs.getPlatforms());
        assertEquals(Collections.singleton(new PackageNameMajorVersion("App-1.0")), vs.getTargets());
        assertEquals("Dep-1.0.3.0", vs.getVersionSetEntries().get("Dep-1.0").toString());
        assertEquals(3, vs.getVersionSetEntries().size());
    }

    /**
     * Keys each package by its name and major version, records its class and full version, and
     * keeps the keys sorted through the TreeMap.
     */
    private static Map<String, String> describe(Iterable<BuiltPackageVersion> pvs) {
        Map<String, String> result = new TreeMap<String, String>();
        for (BuiltPackageVersion pv : pvs) {
            result.put(pv.getNameMajorVersion().toString(), pv.getClass().getSimpleName() + " " + pv);
        }
        return result;
    }

    @Test
    public void packageInfoOverridesWinOverTheVersionSetAndAddedOverridesWinOverBoth() throws IOException {
        File other = tmp.newFolder("other");
        // A second workspace that holds only Dep's source; the override below points at its src
        // folder.
        write(new File(other, "packageInfo"), "base = { workspace = other; versionSet = MyVS; };\n");
        write(new File(other, "src/Dep/Config"), "package.Dep = { interfaces = (1.0); };\n");
        WorkspaceConfig config = new WorkspaceConfig(new File(ws, "packageInfo"));
        config.addPackageOverride(new PackageNameMajorVersion("Dep-1.0"), other.getPath() + "/src");
        config.syncToDisk();

        Workspace workspace = app(Collections.<String, String>emptyMap(), "src/App").getWorkspace();
        Map<String, String> pvs = describe(workspace.getPackageVersions());
        assertEquals("WorkspacePackageVersion App-1.0.x.x", pvs.get("App-1.0"));
        assertEquals("CachingPackageVersion Lib-2.0.5.1", pvs.get("Lib-2.0"));
        assertEquals("WorkspacePackageVersion Dep-1.0.x.x", pvs.get("Dep-1.0"));
        for (BuiltPackageVersion pv : workspace.getPackageVersions()) {
            if (pv.getName().equals("Dep")) {
                // The overridden Dep builds under the other workspace's build tree, not under this
                // one's.
                assertEquals(IOUtils.abspath(new File(other, "build/Dep/Dep-1.0/RHEL5_64/DEV.STD.PTHREAD/build")),
                        ((WorkspacePackageVersion) pv).getBuildPath());
            }
        }

        // An override added in code replaces the packageInfo pin, here moving Lib to 2.0.9.9.
        workspace.addPackageOverride(new CachingPackageVersion(PackageFullVersion.fromNameMVAndFullVersion("Lib-2.0", "2.0.9.9"),
                PLATFORM, workspace.getFlavor(), workspace.getRemotePackageCacher()));
        assertEquals("CachingPackageVersion Lib-2.0.9.9", describe(workspace.getPackageVersions()).get("Lib-2.0"));

        // Replacing packageInfo with one that lacks versionSet makes listing the package versions
        // fail, with a message naming the missing setting.
        write(new File(ws, "packageInfo"), "base = { workspace = ws; };\n");
        try {
            new Workspace(ws).getPackageVersions();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Missing base = { versionSet = '...' } from"));
        }
    }

    private RemotePackageCacher cacher(String implementation) throws IOException {
        // Each call rewrites cacherImplementation in packageInfo and builds a new Workspace, so
        // the choice is read back from disk.
        WorkspaceConfig config = new WorkspaceConfig(new File(ws, "packageInfo"));
        config.setCacherImplementation(implementation);
        config.syncToDisk();
        return new Workspace(ws).getRemotePackageCacher();
    }

    @Test
    public void theCacherAWorkspacePicks() throws IOException {
        // The java cacher's component endpoint is the version set's packageMasterOverride with
        // s3proxy/ appended.
        URL endpoint = new URL("http://127.0.0.1:" + server.getPort() + "/s3proxy/");
        File root = tmp.newFolder("javaroot");
        JavaPackageCacher java = (JavaPackageCacher) cacher("java=" + root);
        assertEquals(root, java.getCacheRoot());
        assertEquals(endpoint, java.getComponentLocator().getEndpoint());

        String home = System.getProperty("user.home");
        // With no root given after java, the cache lives in brazil-cache under user.home, so the
        // property is pointed at a temporary folder and restored in finally for the tests that
        // follow.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        try {
            assertEquals(new File(System.getProperty("user.home"), "brazil-cache"), ((JavaPackageCacher) cacher("java")).getCacheRoot());
        } finally {
            System.setProperty("user.home", home);
        }

        // The json implementation takes the packageMasterOverride itself as its S3 URL.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/", ((BrazilPackageCacher) cacher("json")).getS3url());
        // the build points BRAZIL_BUILD_HOME at the SDETools stand-in, which has the cache process
        assertTrue(cacher("bogus") instanceof BrazilPackageCacher);
    }

    @Test
    public void flavorFromTheEnvironmentAndOverMk() throws IOException {
        Map<String, String> env = Collections.singletonMap("FLAVOR", "RLS.STD");
        // The FLAVOR value from the environment gains the PTHREAD suffix.
        assertEquals("RLS.STD.PTHREAD", app(env, "src/App").getWorkspace().getFlavor().toString());
        // over.mk outranks the environment, and its assignment is still found despite the comment
        // line, the surrounding spaces and the other variable.
        write(new File(ws, "over.mk"), "# flavor\n  FLAVOR = PROF.STD  \nOTHER=1\n");
        WorkspacePackageVersion app = app(env, "src/App");
        assertEquals("PROF.STD.PTHREAD", app.getWorkspace().getFlavor().toString());
        // The build path follows the chosen flavor.
        assertEquals(IOUtils.abspath(new File(ws, "build/App/App-1.0/RHEL5_64/PROF.STD.PTHREAD/build")), app.getBuildPath());
    }

    @Test
    public void versionSetPackagesComeThroughTheCacher() throws IOException {
        Workspace workspace = app(Collections.<String, String>emptyMap(), "src/App").getWorkspace();
        CachingPackageVersion dep = null;
        // Dep is not overridden in packageInfo, so it comes from the version set through the
        // cacher as a CachingPackageVersion.
        for (BuiltPackageVersion pv : workspace.getPackageVersions()) {
            if (pv.getName().equals("Dep")) {
                dep = (CachingPackageVersion) pv;
            }
        }
        assertEquals("Dep", dep.getConfigFile().getPackageName());
        // The component names match the component tars listed in Dep's table of contents.
        assertEquals(new HashSet<String>(Arrays.asList("lib", "bin")), dep.getComponentNames());
        // The extracted component file holds its own entry name, as written by tar.
        assertEquals("lib/Dep.lib", IOUtils.slurp(new File(dep.getComponentPath("lib"), "Dep.lib")));
        assertTrue(dep.doesProvideComponent("bin"));
        assertNull(dep.getComponentPath("test-lib"));
        assertFalse(dep.doesProvideComponent("test-lib"));
        // The generic-flavor archive supplies the source path.
        assertTrue(new File(dep.getSourcePath(), "Dep.java").isFile());

        Set<Dependency> libDeps = null;
        for (BuiltPackageVersion pv : workspace.getPackageVersions()) {
            if (pv.getName().equals("Lib")) {
                libDeps = pv.getAllDirectDependencies();
            }
        }
        // Lib's direct dependencies come from its downloaded Config, which names only Dep 1.0 as a
        // library dependency.
        assertEquals(Collections.singleton(new Dependency("Dep", "1.0", DependencyType.LIBRARY_DEP_TYPE)), libDeps);
    }

    @Test
    public void environmentIsOneFarmReusedUntilSomethingChanges() throws IOException, InterruptedException {
        WorkspacePackageVersion app = app(Collections.<String, String>emptyMap(), "src/App");
        Workspace workspace = app.getWorkspace();
        File root = new File(tmp.getRoot(), "env/root");
        EnvironmentBuilder builder = new EnvironmentBuilder();
        builder.setWorkspace(workspace);
        builder.setEnvironmentRoot(root);
        builder.setPackageVersions(new HashSet<BuiltPackageVersion>(workspace.getPackageVersions()));

        assertEquals(root, builder.build());
        assertTrue(new File(root, ".envroot").isFile());
        // lib merges App's built jar with the lib components of both cached packages.
        assertEquals("app", IOUtils.slurp(new File(root, "lib/app.jar")));
        assertEquals("lib/Dep.lib", IOUtils.slurp(new File(root, "lib/Dep.lib")));
        assertEquals("lib/Lib.lib", IOUtils.slurp(new File(root, "lib/Lib.lib")));
        assertFalse("Dep's deploy map leaves out bin", new File(root, "bin").exists());
        // Source trees are not deployed into the environment.
        assertFalse(new File(root, "src").exists());

        // A marker file shows whether the next build reused the farm or built it again.
        new File(root, "marker").createNewFile();
        builder.build();
        assertTrue("reused", new File(root, "marker").exists());

        // The pause of over a second gives the rewritten Config a later modification time than the
        // first build, even on file systems that keep only whole seconds.
        Thread.sleep(1100);
        // App's Config changes and drops the Lib dependency, which forces a rebuild.
        write(new File(ws, "src/App/Config"), "package.App = { interfaces = (1.0); dependencies = { 1.0 = { Dep = 1.0; }; }; };\n");
        builder.build();
        // The marker is gone, so the farm was rebuilt, and App's jar is deployed again.
        assertFalse("rebuilt", new File(root, "marker").exists());
        assertTrue(new File(root, "lib/app.jar").exists());
    }
}
