/*
 * Scans a jar once, at construction, into a map from dotted class name to a definition for that
 * jar entry; the jar is closed again before the constructor returns.
 */
package com.amazon.brazil.classconflictdetector;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A classpath jar entry.
 */
public class JarClasspathEntry extends ClasspathEntry {

	private final File jar;
	private final Map classes;

	public JarClasspathEntry(String path) throws IOException {
		jar = new File(path);
		classes = getClasses(jar);
	}

	/**
	 * Only the file name, without its folder, so jars of the same name in two folders share a
	 * resource name.
	 */
	public String getResourceName() {
		return getFile().getName();
	}

	public File getFile() {
		return jar;
	}

	public Map getClasses() {
		return classes;
	}

	private static Map getClasses(File jar) throws IOException {
		Map results = new HashMap();
		// Passing false skips signature verification while listing entries.
		JarFile jarFile = new JarFile(jar, false);
		try {
			Enumeration entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = (JarEntry) entries.nextElement();
				String name = entry.getName();
				if (!entry.isDirectory() && name.endsWith(".class")) {
					// "com/x/Foo.class" gives "com.x.Foo"
					String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
					results.put(className, new JarClassDefinition(jar, name));
				}
			}
		} finally {
			jarFile.close();
		}
		return results;
	}
}
