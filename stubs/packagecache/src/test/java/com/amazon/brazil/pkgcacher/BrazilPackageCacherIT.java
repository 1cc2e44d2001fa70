package com.amazon.brazil.pkgcacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.repository.PackageRepository;

/**
 * BrazilPackageCacher over the brazil-package-cache stand-in, which the build environment points
 * at (BRAZIL_BUILD_HOME, PACKAGE_CACHE_ROOT) and which needs this module's jar: run after packaging.
 */
public class BrazilPackageCacherIT {

    private static final PackageFullVersion FOO = PackageFullVersion.fromNameMVAndFullVersion("Foo-1.0", "1.0.2.3");
    private static final Flavor FLAVOR = Flavor.fromEnvironment(Collections.<String, String>emptyMap());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PackageRepository server;
    private BrazilPackageCacheProcess process;

    /** Entries: name, then contents (a String or bytes). */
    private static void tar(File file, Object... entries) throws IOException {
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            byte[] bytes = entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                    : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry((String) entries[i]);
            entry.setSize(bytes.length);
            tar.putArchiveEntry(entry);
            tar.write(bytes);
            tar.closeArchiveEntry();
        }
        tar.close();
    }

    @Before
    public void setUp() throws IOException {
        File repo = tmp.newFolder();
        String prefix = "Foo-1.0.2.3-" + Platform.RHEL5_64 + "-";
        Files.write(new File(repo, "s3toc-Foo-1.0.2.3-RHEL5_64").toPath(),
                (prefix + "DEV.STD.PTHREAD-lib.tar\n" + prefix + "generic-flavor.tar\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(repo, prefix + "Config").toPath(), "package.Foo = { interfaces = (1.0); };\n".getBytes(StandardCharsets.UTF_8));
        File jar = tmp.newFile("plain.jar");
        JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar));
        jarOut.putNextEntry(new JarEntry("p/A.txt"));
        jarOut.write('a');
        jarOut.close();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        Pack200.newPacker().pack(new JarFile(jar), packed);
        tar(new File(repo, prefix + "DEV.STD.PTHREAD-lib.tar"), "lib/foo.jar", "jar", "lib/packed.jar", packed.toByteArray(),
                "lib/brazil-compress-log", "{\"compressed-files\": {\"packed.jar\": {\"format\": \"pack200\"}}}");
        tar(new File(repo, prefix + "generic-flavor.tar"), "generic-flavor/src/Foo.java", "class Foo {}");
        server = new PackageRepository(0, repo);
        // started as cacherImplementation = json=<program> starts it: with no arguments
        process = new BrazilPackageCacheProcess(new String[] { BrazilPackageCacheProcess.DEFAULT_BPC_COMMAND[0] });
    }

    @After
    public void tearDown() {
        process.destroyProcess();
        server.stop();
    }

    private void cachesThroughTheProcess(BrazilPackageCacher cacher) throws IOException {
        cacher.setS3url("http://127.0.0.1:" + server.getPort() + "/");

        assertEquals("package.Foo = { interfaces = (1.0); };\n", IOUtils.slurp(cacher.cachePackageConfig(FOO, Platform.RHEL5_64)));
        assertEquals(Collections.singleton("lib"), cacher.getPackageComponentNames(FOO, Platform.RHEL5_64, FLAVOR));
        File flavorDir = cacher.cachePackageComponents(FOO, Platform.RHEL5_64, FLAVOR, Collections.singleton("lib"));
        assertEquals("DEV.STD.PTHREAD", flavorDir.getName());
        assertEquals("jar", IOUtils.slurp(new File(flavorDir, "lib/foo.jar")));
        new JarFile(new File(flavorDir, "lib/packed.jar")).close();
        // a component that the package lacks is left to the caller to find missing
        assertEquals(flavorDir, cacher.cachePackageComponents(FOO, Platform.RHEL5_64, FLAVOR, Collections.singleton("test-lib")));
        assertEquals("class Foo {}", IOUtils.slurp(new File(cacher.cachePackageSource(FOO, Platform.RHEL5_64), "Foo.java")));

        try {
            cacher.cachePackageConfig(PackageFullVersion.fromNameMVAndFullVersion("Bar-1.0", "1.0.0.0"), Platform.RHEL5_64);
            fail();
        } catch (CachingException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Bar-1.0.0.0-RHEL5_64-Config"));
        }
    }

    @Test
    public void cachesThroughOneProcess() throws Exception {
        assertTrue(process.isAvailable());
        assertFalse(new BrazilPackageCacheProcess(new String[] { "/nonexistent/brazil-package-cache" }).isAvailable());
        BrazilPackageCacher cacher = new BrazilPackageCacher(process);
        cachesThroughTheProcess(cacher);

        // a process that exited between requests is started again by the next one
        Field child = BrazilPackageCacheProcess.class.getDeclaredField("bpcProcess");
        child.setAccessible(true);
        ((Process) child.get(process)).destroyForcibly().waitFor();
        assertTrue(cacher.cachePackageConfig(FOO, Platform.RHEL5_64).isFile());
    }

    @Test
    public void cachesThroughAPoolOfProcesses() throws IOException {
        cachesThroughTheProcess(new BrazilPackageCacher(new BrazilPackageCacheProcessPool(2, null)));
    }
}
