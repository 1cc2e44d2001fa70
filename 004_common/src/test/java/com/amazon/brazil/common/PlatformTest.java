/*
 * Tests how Platform picks the current platform. An override variable wins; otherwise the command
 * under BRAZIL_BUILD_HOME is run and its output is read as the platform name. Unknown names and
 * failing commands raise PlatformException. The environment and command mocks are static, so each
 * test is followed by a reset.
 */
package com.amazon.brazil.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class PlatformTest {

    @After
    public void reset() {
        Platform.resetMocks();
    }

    @Test
    public void overrideThenSdeToolsCommand() {
        // RHEL3 is an override name that must resolve to X86_LINUX_GCC32_GLIBC23.
        Platform.mockEnv(Collections.singletonMap("BRAZIL_PLATFORM_OVERRIDE", "RHEL3"));
        assertEquals(Platform.X86_LINUX_GCC32_GLIBC23, Platform.getCurrentPlatform());

        Platform.resetMocks();
        final String[] ran = new String[1];
        Platform.mockEnv(Collections.singletonMap("BRAZIL_BUILD_HOME", "/sde"));
        // The capture records the command path and answers with a trailing newline, which must not
        // stop AL2012 from being recognized.
        Platform.mockOutputCapture(new Platform.OutputCapture() {
            public String exec(String... cmd) {
                ran[0] = cmd[0];
                return "AL2012\n";
            }
        });
        assertEquals(Platform.AL2012, Platform.getCurrentPlatform());
        assertEquals("/sde/bin/get-current-platform", ran[0]);
    }

    @Test
    public void runsTheSdeToolsStandIn() {
        // Runs the script under ../stubs/sdetools, resolved from the working directory, which must
        // report RHEL5_64.
        File root = new File("../stubs/sdetools").getAbsoluteFile();
        Platform.mockEnv(Collections.singletonMap("BRAZIL_BUILD_HOME", root.getPath()));
        assertEquals(Platform.RHEL5_64, Platform.getCurrentPlatform());
    }

    @Test
    public void unknownPlatformAndFailingCommand() {
        Map<String, String> env = new HashMap<String, String>();
        env.put("BRAZIL_PLATFORM_OVERRIDE", "PDP11");
        Platform.mockEnv(env);
        try {
            Platform.getCurrentPlatform();
            fail();
        } catch (PlatformException expected) {
            assertEquals("UnknownPlatform: 'PDP11'. Please file a ContactUs with DeveloperTools", expected.getMessage());
        }

        // An empty override counts as none, so the lookup falls back to the command, which cannot
        // run under /nonexistent.
        env.put("BRAZIL_PLATFORM_OVERRIDE", "");
        env.put("BRAZIL_BUILD_HOME", "/nonexistent");
        try {
            Platform.getCurrentPlatform();
            fail();
        } catch (PlatformException expected) {
        }
    }
}
