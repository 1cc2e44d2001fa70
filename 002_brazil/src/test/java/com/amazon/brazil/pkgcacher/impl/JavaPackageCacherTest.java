/*
 * Exercises the package cacher end to end against a stub repository served over HTTP from a
 * temporary folder. setUp writes a listing object, a Config and three tar archives into that
 * folder, starts the stub and points a cacher at it. Each test then drives the cacher's public
 * calls and checks the files it leaves under the cache root. The archives hold directories,
 * symlinks, gzip data, an executable and entries aimed outside their target, so one run covers
 * unpacking, link handling, modes and containment. tearDown closes the cacher and then stops the
 * stub.
 */
package com.amazon.brazil.pkgcacher.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.brazil.common.Flavor;
import com.amazon.brazil.common.PackageFullVersion;
import com.amazon.brazil.common.Platform;
import com.amazon.brazil.util.IOUtils;
import com.amazon.brazil.www.NotFoundException;
import com.amazon.brazil.www.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.repository.PackageRepository;

public class JavaPackageCacherTest {

    private static final Platform PLATFORM = Platform.RHEL5_64;
    /**
     * Built from an empty environment map; the asserted flavor directory shows the test expects
     * this to resolve to DEV.STD.PTHREAD.
     */
    private static final Flavor FLAVOR = Flavor.fromEnvironment(Collections.<String, String>emptyMap());
    private static final PackageFullVersion FOO = PackageFullVersion.fromNameMVAndFullVersion("Foo-1.0", "1.0.2.3");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Folder the stub serves; tests may add, rewrite or delete objects in it after setUp.
     */
    private File repo;
    private File cacheRoot;
    private PackageRepository server;
    private JavaPackageCacher cacher;

    /** Tar entries: name, then contents (null: directory; "->x": a symlink to x). */
    private void archive(String key, boolean gzip, Object... entries) throws IOException {
        // Writes a tar of the given entries as repository object key, gzipped when asked; entries
        // must come as name/contents pairs.
        OutputStream out = new FileOutputStream(new File(repo, key));
        if (gzip) {
            out = new GZIPOutputStream(out);
        }
        TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
        for (int i = 0; i < entries.length; i += 2) {
            String name = (String) entries[i];
            Object contents = entries[i + 1];
            TarArchiveEntry entry;
            if (contents == null) {
                // A trailing slash makes commons-compress treat the entry as a directory.
                entry = new TarArchiveEntry(name + "/");
            } else if (contents instanceof String && ((String) contents).startsWith("->")) {
                // A symlink entry carries no data; its target is the text after the arrow, so
                // '->foo.jar' links to foo.jar.
                entry = new TarArchiveEntry(name, TarArchiveEntry.LF_SYMLINK);
                entry.setLinkName(((String) contents).substring(2));
            } else {
                entry = new TarArchiveEntry(name);
                // Byte arrays go in as they are, so gzip or pack200 data stays binary; strings are
                // written as UTF-8.
                byte[] bytes = contents instanceof byte[] ? (byte[]) contents : ((String) contents).getBytes(StandardCharsets.UTF_8);
                entry.setSize(bytes.length);
                // Octal 0100755 is a regular file with rwxr-xr-x and 0100644 one with rw-r--r--;
                // only bin/ entries get execute bits, which the first test checks on bin/run and
                // lib/foo.jar.
                entry.setMode(name.startsWith("bin/") ? 0100755 : 0100644);
                tar.putArchiveEntry(entry);
                tar.write(bytes);
                tar.closeArchiveEntry();
                // The file entry is already written and closed, so it skips the empty
                // put-and-close that directories and symlinks share below.
                continue;
            }
            tar.putArchiveEntry(entry);
            tar.closeArchiveEntry();
        }
        // Closing the tar stream writes its end-of-archive records and closes the gzip and file
        // streams beneath it.
        tar.close();
    }

    /**
     * Gzip-compresses UTF-8 text in memory, for archive entries and for byte-for-byte comparisons.
     */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return bytes.toByteArray();
    }

    private void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws IOException {
        repo = tmp.newFolder("repo");
        cacheRoot = tmp.newFolder("cache");
        // Package name, full version and platform, the start of each component, Config and source
        // key the cacher is expected to request.
        String prefix = "Foo-1.0.2.3-RHEL5_64-";
        // The s3toc object lists the archive keys of this version: three DEV.STD.PTHREAD
        // components, one RLS archive and the generic-flavor source archive.
        write(new File(repo, "s3toc-Foo-1.0.2.3-RHEL5_64"), prefix + "DEV.STD.PTHREAD-lib.tgz\n"
                + prefix + "DEV.STD.PTHREAD-bin.tar\n" + prefix + "DEV.STD.PTHREAD-build-logs.tar\n"
                + prefix + "RLS.STD.PTHREAD-lib.tgz\n" + prefix + "generic-flavor.tgz\n");
        write(new File(repo, prefix + "Config"), "package.Foo = { interfaces = (1.0); };\n");
        // lib holds a plain file, a relative symlink, a gzip file, an entry climbing out with
        // '..', and a symlink to the temp root followed by a file written through it; the last two
        // are what the test expects never to land outside the flavor directory.
        archive(prefix + "DEV.STD.PTHREAD-lib.tgz", true, "lib", null, "lib/foo.jar", "jar", "lib/link.jar", "->foo.jar",
                "lib/notes.txt.gz", gzip("notes"), "../escape", "x", "lib/out", "->" + tmp.getRoot(), "lib/out/escaped", "x");
        // bin is an uncompressed tar, so both archive forms get read.
        archive(prefix + "DEV.STD.PTHREAD-bin.tar", false, "bin", null, "bin/run", "#!/bin/sh\n");
        // Source files sit under generic-flavor/src, the directory cachePackageSource is expected
        // to return.
        archive(prefix + "generic-flavor.tgz", true, "generic-flavor/src", null, "generic-flavor/src/Foo.java", "class Foo {}");
        server = new PackageRepository(0, repo);
        // The endpoint is the stub's root URL, handed to the cacher directly rather than read from
        // a config file.
        cacher = new JavaPackageCacher(cacheRoot, new UserAgent(), new URL("http://127.0.0.1:" + server.getPort() + "/"));
    }

    @After
    public void tearDown() {
        cacher.close();
        server.stop();
    }

    @Test
    public void cachesConfigComponentsAndSourceFromTheRepository() throws IOException {
        File config = cacher.cachePackageConfig(FOO, PLATFORM);
        assertEquals("package.Foo = { interfaces = (1.0); };\n", IOUtils.slurp(config));

        // The listing names lib, bin and build-logs for DEV.STD.PTHREAD, but only lib and bin are
        // expected; build-logs, the RLS archive and generic-flavor are left out.
        assertEquals(new HashSet<String>(Arrays.asList("lib", "bin")), cacher.getPackageComponentNames(FOO, PLATFORM, FLAVOR));

        File flavorDir = cacher.cachePackageComponents(FOO, PLATFORM, FLAVOR, Arrays.asList("lib", "bin"));
        assertEquals(new File(cacheRoot, "pkg/RHEL5_64/Foo/1.0.2.3/DEV.STD.PTHREAD"), flavorDir);
        File lib = new File(flavorDir, "lib");
        assertEquals("jar", IOUtils.slurp(new File(lib, "foo.jar")));
        // The symlink must be recreated with its relative target, not resolved into a copy.
        assertEquals("foo.jar", Files.readSymbolicLink(new File(lib, "link.jar").toPath()).toString());
        // The archive's notes.txt.gz is expected as notes.txt holding the decompressed text.
        assertEquals("notes", IOUtils.slurp(new File(lib, "notes.txt")));
        assertFalse(new File(flavorDir, "escape").exists());
        // Neither the '../escape' entry nor the link to the temp root may be written: the link
        // must not exist and nothing may appear through it.
        assertFalse(Files.isSymbolicLink(new File(lib, "out").toPath()) || new File(tmp.getRoot(), "escaped").exists());
        assertTrue(new File(flavorDir, "bin/run").canExecute());
        assertFalse(new File(lib, "foo.jar").canExecute());

        File src = cacher.cachePackageSource(FOO, PLATFORM);
        assertEquals("class Foo {}", IOUtils.slurp(new File(src, "Foo.java")));
        // Locks sit under lck/ in the same layout, one .LCK per package version and one per
        // component below its flavor; cache.log records each cached component.
        assertTrue(new File(cacheRoot, "lck/RHEL5_64/Foo/1.0.2.3.LCK").exists());
        assertTrue(new File(cacheRoot, "lck/RHEL5_64/Foo/1.0.2.3/DEV.STD.PTHREAD/lib.LCK").exists());
        assertTrue(IOUtils.slurp(new File(cacheRoot, "cache.log")).contains("cached(RHEL5_64/Foo/1.0.2.3/DEV.STD.PTHREAD/lib)"));

        // cached once: the repository is not asked again
        server.stop();
        assertEquals(flavorDir, cacher.cachePackageComponents(FOO, PLATFORM, FLAVOR, Collections.singleton("lib")));
    }

    @Test
    public void missingPackagesAndArchivesAreNotFound() {
        // Bar-1.0 has neither a Config nor an s3toc object in the repository, so both lookups must
        // throw NotFoundException.
        try {
            cacher.cachePackageConfig(PackageFullVersion.fromNameMVAndFullVersion("Bar-1.0", "1.0.0.0"), PLATFORM);
            fail();
        } catch (NotFoundException expected) {
        }
        try {
            cacher.getPackageComponentNames(PackageFullVersion.fromNameMVAndFullVersion("Bar-1.0", "1.0.0.0"), PLATFORM, FLAVOR);
            fail();
        } catch (NotFoundException expected) {
        }
        // The bin archive is removed while the listing still names it, so only the archive fetch
        // can fail.
        new File(repo, "Foo-1.0.2.3-RHEL5_64-DEV.STD.PTHREAD-bin.tar").delete();
        try {
            cacher.cachePackageComponents(FOO, PLATFORM, FLAVOR, Collections.singleton("bin"));
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void compressLogEntriesAreUnzippedOrUnpacked() throws IOException {
        // A one-entry jar is packed with Pack200 so the archive can carry a packed a.jar.
        File jar = tmp.newFile("plain.jar");
        JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar));
        jarOut.putNextEntry(new JarEntry("p/A.txt"));
        jarOut.write("a".getBytes(StandardCharsets.UTF_8));
        jarOut.close();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        Pack200.newPacker().pack(new JarFile(jar), packed);

        // Replaces the bin archive; its compress-log entry marks data.txt.gz as gzip and a.jar as
        // pack200 and leaves other.gz unlisted.
        archive("Foo-1.0.2.3-RHEL5_64-DEV.STD.PTHREAD-bin.tar", false, "bin", null,
                "bin/brazil-compress-log", "{\"compressed-files\": {\"data.txt.gz\": {\"format\": \"gzip\"},"
                        + " \"a.jar\": {\"format\": \"pack200\"}}}",
                "bin/data.txt.gz", gzip("data"), "bin/a.jar", packed.toByteArray(), "bin/other.gz", gzip("left"));

        File bin = new File(cacher.cachePackageComponents(FOO, PLATFORM, FLAVOR, Collections.singleton("bin")), "bin");

        // Listed files are expanded in place under the same name; the unlisted other.gz must stay
        // byte-identical and the log itself must not be kept.
        assertEquals("data", IOUtils.slurp(new File(bin, "data.txt.gz")));
        assertArrayEquals(gzip("left"), Files.readAllBytes(new File(bin, "other.gz").toPath()));
        assertFalse(new File(bin, "brazil-compress-log").exists());
        JarFile unpacked = new JarFile(new File(bin, "a.jar"));
        // p/A.txt held the single byte 'a', so a size of 1 shows the jar was rebuilt from its
        // packed form.
        assertEquals(1, unpacked.getJarEntry("p/A.txt").getSize());
        unpacked.close();
    }

    @Test
    public void endpointFromS3ProxyConfig() throws IOException {
        File root = tmp.newFolder("other");
        // The config holds a comment line, a blank line and a URL ending in a doubled slash; the
        // expected endpoint ends in a single slash.
        write(new File(root, "s3proxy.config"), "# the repository\n\nhttp://127.0.0.1:" + server.getPort() + "/s3proxy//\n");
        JavaPackageCacher configured = new JavaPackageCacher(root, null);
        try {
            assertEquals(new URL("http://127.0.0.1:" + server.getPort() + "/s3proxy/"), configured.getEndpoint());
            // A request through the configured endpoint must still reach the stub.
            assertTrue(configured.cachePackageConfig(FOO, PLATFORM).isFile());
        } finally {
            configured.close();
        }
    }

    @Test
    public void cleanupPurgesTheOldestPackageVersionsFirst() throws IOException {
        File[] versions = new File[3];
        long now = System.currentTimeMillis();
        for (int i = 0; i < versions.length; i++) {
            write(new File(repo, "Foo-1.0.2." + (7 + i) + "-RHEL5_64-Config"), "package.Foo = { interfaces = (1.0); };\n");
            versions[i] = cacher.cachePackageConfig(PackageFullVersion.fromNameMVAndFullVersion("Foo-1.0", "1.0.2." + (7 + i)), PLATFORM)
                    .getParentFile();
        }
        versions[0].setLastModified(now - 20000000);
        versions[1].setLastModified(now - 30000000);
        versions[2].setLastModified(now - 10000000);

        final int[] deleted = { 0 };
        // Counts its calls and answers true on the second, so the counter shows how far each
        // cleanup got.
        JavaPackageCacher.IsEnough afterTwo = new JavaPackageCacher.IsEnough() {
            public boolean isEnough() {
                return ++deleted[0] == 2;
            }
        };
        cacher.cleanupCache(6 * 3600, afterTwo);
        assertEquals(1, deleted[0]);
        assertTrue(versions[0].exists() && versions[2].exists());
        assertFalse(versions[1].exists());

        cacher.cleanupCache(3600, afterTwo);
        assertFalse(versions[0].exists());
        assertTrue(versions[2].exists());
    }
}
