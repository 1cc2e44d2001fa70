/*
 * Tests a static, process-wide guidance cache. Entries loaded from a JSON list are looked up by
 * package and major version, and a cache file is either read or regenerated by an external refresh
 * command, depending on its age. The first test loads the list directly and checks single lookups,
 * the order of better versions and the defaults for unknown packages. The second test drives the
 * file path with small generated shell scripts. Because the cache is static, it is cleared after
 * every test.
 */
package com.amazon.brazil.vendorguidancetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VendorGuidanceTest {

    /**
     * Four versions of one package are listed out of version order (1.0, 3.0, 2.0, 1.5), so the
     * ascending order asserted later comes from the lookup, not from the input; org.json accepts
     * the unquoted keys and values.
     */
    private static final String GUIDANCE = "["
            + "{packageName: Foo, majorVersion: '1.0', value: DEPRECATED, upgradeable: true, reason: old, deadline: '2027-01-01', setByUser: alice},"
            + "{packageName: Foo, majorVersion: '3.0', value: APPROVED, upgradeable: false, reason: null, deadline: null, setByUser: null},"
            + "{packageName: Foo, majorVersion: '2.0', value: RECOMMENDED, upgradeable: false, reason: null, deadline: null, setByUser: bob},"
            + "{packageName: Foo, majorVersion: '1.5', value: RECOMMENDED, upgradeable: false, reason: null, deadline: null, setByUser: bob}]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clear() {
        VendorGuidanceCache.clearCache();
    }

    @Test
    public void guidanceFromALoadedList() {
        VendorGuidanceCache.loadGuidance(new JSONArray(GUIDANCE));

        MajorVersionVendorGuidance guidance = new MajorVersionVendorGuidance("Foo-1.0");
        assertEquals("DEPRECATED", guidance.getValue());
        assertTrue(guidance.isNegative());
        assertTrue(guidance.isUpgradeable());
        assertEquals("old", guidance.getReason());
        assertEquals("alice", guidance.getSetByUser());

        // Versions with better guidance than 1.0 come back sorted ascending as 1.5, 2.0, 3.0,
        // although the input gives 3.0 before 2.0 and 1.5.
        List<MajorVersionVendorGuidance> better = guidance.getBetterGuidanceForPackage();
        assertEquals(3, better.size());
        assertEquals("1.5", better.get(0).getMajorVersion());
        assertEquals("2.0", better.get(1).getMajorVersion());
        assertEquals("3.0", better.get(2).getMajorVersion());
        // For 2.0, which is RECOMMENDED, nothing counts as better, not even the APPROVED 3.0.
        assertTrue(new MajorVersionVendorGuidance("Foo", "2.0").getBetterGuidanceForPackage().isEmpty());

        // A version or a package with no entry does not fail: it yields the value NONE, is not
        // negative and has no reason.
        MajorVersionVendorGuidance none = new MajorVersionVendorGuidance("Foo", "9.0");
        assertEquals("NONE", none.getValue());
        assertFalse(none.isNegative());
        assertNull(none.getReason());
        assertEquals("NONE", new MajorVersionVendorGuidance("Bar-1.0").getValue());
        assertTrue(new MajorVersionVendorGuidance("Bar-1.0").getBetterGuidanceForPackage().isEmpty());
    }

    private File script(String body) throws IOException {
        // Created in the rule's temporary folder, so it is deleted after the test.
        File script = File.createTempFile("refresh", ".sh", tmp.getRoot());
        FileWriter writer = new FileWriter(script);
        writer.write("#!/bin/sh\n" + body + "\n");
        writer.close();
        // The script's path is passed as the refresh command, so it needs the shebang line and the
        // execute bit to run on its own.
        script.setExecutable(true);
        return script;
    }

    @Test
    public void cacheFileRefreshedWhenMissingOrExpired() throws IOException {
        // Skips the test rather than failing it unless a fixed tool path exists on the machine.
        Assume.assumeTrue("needs the SDETools root at /apollo/env/SDETools (README)",
                new File("/apollo/env/SDETools/bin/refreshVendorGuidanceFile").exists());
        File cache = new File(tmp.getRoot(), "cache");
        File source = tmp.newFile("guidance.json");
        FileWriter writer = new FileWriter(source);
        writer.write(GUIDANCE);
        writer.close();
        File refresh = script("cp " + source + " " + cache);

        // No cache file exists yet, so the refresh script copies the four-entry list into place
        // before it is read; the last argument is the maximum age in milliseconds, here one hour.
        VendorGuidanceCache.loadGuidanceFromCache(refresh.getPath(), cache.getPath(), 3600000);
        assertEquals(4, VendorGuidanceCache.getGuidance("Foo").size());

        writer = new FileWriter(cache);
        writer.write("[]");
        writer.close();
        // The file was just written and is well under an hour old, so it is read as it is, and its
        // empty list leaves Foo without guidance.
        VendorGuidanceCache.loadGuidanceFromCache(refresh.getPath(), cache.getPath(), 3600000);
        assertNull("a fresh cache file is read as it is", VendorGuidanceCache.getGuidance("Foo"));

        // Backdating the file by two hours makes it older than the one-hour limit, so the script
        // runs again and restores the four entries.
        cache.setLastModified(System.currentTimeMillis() - 7200000);
        VendorGuidanceCache.loadGuidanceFromCache(refresh.getPath(), cache.getPath(), 3600000);
        assertEquals(4, VendorGuidanceCache.getGuidance("Foo").size());

        cache.delete();
        try {
            // With no cache file present, a refresh command that exits with status 3 makes the
            // load throw, and the message ends with that status.
            VendorGuidanceCache.loadGuidanceFromCache(script("exit 3").getPath(), cache.getPath(), 3600000);
            fail();
        } catch (VendorGuidanceLoadException expected) {
            assertTrue(expected.getMessage().endsWith(" exited with 3"));
        }
    }
}
