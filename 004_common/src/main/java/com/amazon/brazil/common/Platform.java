package com.amazon.brazil.common;

import com.amazon.brazil.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum Platform {

	X86_LINUX_GCC32_GLIBC23,
	RHEL4,
	RHEL4_64,
	RHEL5,
	RHEL5_64,
	AL2012,
	AL2012_32;

	private static final Map<String, Platform> PLATFORM_NAME_MAP;

	static {
		Map<String, Platform> map = new HashMap<String, Platform>() {
			{
				// The name "RHEL3" maps to a constant of a different name.
				put("RHEL3", X86_LINUX_GCC32_GLIBC23);
				put("RHEL4", RHEL4);
				put("RHEL4_64", RHEL4_64);
				put("RHEL5", RHEL5);
				put("RHEL5_64", RHEL5_64);
				put("AL2012", AL2012);
				put("AL2012_32", AL2012_32);
			}
		};
		PLATFORM_NAME_MAP = Collections.unmodifiableMap(map);
	}

	private static final Map<String, String> realEnv = System.getenv();
	private static Map<String, String> env = realEnv;
	private static Platform cachedPlatform;

	/**
	 * The result is cached after the first success; synchronized so the cache and mocks are read
	 * consistently.
	 */
	public static synchronized Platform getCurrentPlatform()
			throws PlatformException {

		if (cachedPlatform != null) {
			return cachedPlatform;
		}

		final String platformName = getCurrentPlatformName();
		// An unknown name still leaves cachedPlatform null, so later calls retry the lookup.
		cachedPlatform = PLATFORM_NAME_MAP.get(platformName);

		if (cachedPlatform == null) {
			throw new PlatformException("UnknownPlatform: '" + platformName
					+ "'. "
					+ "Please file a ContactUs with DeveloperTools");
		}
		return cachedPlatform;
	}

	private static final OutputCapture realOutputCapture = new OutputCapture() {

		@Override
		public String exec(String... cmd) throws PlatformException {
			Process p;
			String output;
			try {
				final ProcessBuilder pb = new ProcessBuilder(cmd);
				// The child runs with an empty environment apart from a fixed PATH.
				pb.environment().clear();
				pb.environment().put("PATH", "/usr/bin:/bin");
				// stderr is merged into stdout so one read drains both and the child cannot block
				// on a full pipe.
				p = pb.redirectErrorStream(true).start();
				output = slurp(p.getInputStream());
			} catch (IOException e) {
				throw new PlatformException(e.getMessage()
						+ " when running command: " + Arrays.toString(cmd), e);
			}
			try {
				// Waiting happens only after all output is read; a nonzero exit reports that
				// output.
				if (p.waitFor() != 0) {
					throw new PlatformException(Arrays.toString(cmd)
							+ " FAILED: " + output);
				}
			} catch (InterruptedException e) {
				throw new PlatformException(e.getMessage()
						+ " when waiting for command to finish: "
						+ Arrays.toString(cmd), e);
			}
			return output;
		}

		private String slurp(InputStream stream) throws IOException {
			Reader in = new InputStreamReader(stream, "UTF-8");
			final StringBuilder sb = new StringBuilder();
			try {
				char[] buff = new char[8192];
				int len;
				while ((len = in.read(buff)) > 0) {
					sb.append(buff, 0, len);
				}
			} finally {
				in.close();
			}
			return sb.toString();
		}
	};

	private static OutputCapture outputCapture = realOutputCapture;

	interface OutputCapture {

		/**
		 * Runs the given command with output redirection. Output and error
		 * streams are combined into a single output string.
		 *
		 * @param cmd
		 *            The command line to run
		 * @return The String of the command's output and error streams combined
		 * @throws PlatformException
		 *             if the command fails or throws an IOException
		 */
		public String exec(String... cmd) throws PlatformException;

	}

	private static String getCurrentPlatformName() throws PlatformException {

		// allow overriding by env var
		final String platformIdentifierFromEnv = env
				.get("BRAZIL_PLATFORM_OVERRIDE");

		// A non-empty override skips the external command entirely.
		if (!StringUtils.isEmpty(platformIdentifierFromEnv)) {
			return platformIdentifierFromEnv;
		}

		// find and invoke "get-current-platform"
		String sdeToolsRoot = "/apollo/env/SDETools";
		if (env.get("BRAZIL_BUILD_HOME") != null) {
			sdeToolsRoot = env.get("BRAZIL_BUILD_HOME");
		}

		try {
			return outputCapture.exec(sdeToolsRoot + "/bin/get-current-platform").trim();
		}
		catch (PlatformException e) {
			String osName = System.getProperty("os.name");
			// On Linux the original failure is kept; elsewhere it becomes an unsupported-OS
			// message.
			if (osName.equals("Linux")) {
				throw e;
			}
			else {
				throw new PlatformException("Operating system, " + osName + ", is not supported.");
			}
		}
	}

	/*
	 * For unit test only. Force all calls to getCurrentPlatform to use the
	 * given Env.
	 */
	static void mockEnv(Map<String, String> testEnv) {
		env = testEnv;
	}

	static void mockOutputCapture(OutputCapture oc) {
		outputCapture = oc;
	}

	/*
	 * For unit test only. Reset any mocked variables to their real, system
	 * default.
	 */
	static synchronized void resetMocks() {
		// Clears the cache too, since a cached value would otherwise hide the restored
		// environment.
		cachedPlatform = null;
		env = realEnv;
		outputCapture = realOutputCapture;
	}

	/** For testing only. Reset to collect the new values of the test */
	static synchronized void clearCache() {
		cachedPlatform = null;
	}
}
