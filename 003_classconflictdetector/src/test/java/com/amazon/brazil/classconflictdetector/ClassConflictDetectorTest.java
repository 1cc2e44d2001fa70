/*
 * Builds small jars and class directories in a temporary folder, joins them into a classpath
 * string and checks what the detector reports: duplicate resource names, differing class
 * definitions, pruning of identical ones, repeated path entries and warnings for unusable entries.
 * Entry contents are short strings rather than real class files, since definitions are compared by
 * a digest of their bytes.
 */
package com.amazon.brazil.classconflictdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassConflictDetectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a jar whose entries come as name/contents pairs and returns its path; parent folders
	 * are created so one name can appear in several directories.
	 */
	private String jar(String path, String... nameAndBytes) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		for (int i = 0; i < nameAndBytes.length; i += 2) {
			out.putNextEntry(new JarEntry(nameAndBytes[i]));
			out.write(nameAndBytes[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file.getPath();
	}

	/**
	 * Writes one file under path, creating package folders, and returns the directory itself for
	 * use as a classpath entry.
	 */
	private String classDir(String path, String className, String bytes) throws IOException {
		File file = new File(tmp.getRoot(), path + "/" + className);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes.getBytes("UTF-8"));
		out.close();
		return new File(tmp.getRoot(), path).getPath();
	}

	/**
	 * Joins with the platform separator, ':' on Linux, the form the detector's constructor takes.
	 */
	private static String cp(String... entries) {
		return String.join(File.pathSeparator, entries);
	}

	private static String messages(Iterator i) {
		StringBuffer sb = new StringBuffer();
		while (i.hasNext()) {
			sb.append(((Conflict) i.next()).getErrorMessage()).append("\n");
		}
		return sb.toString();
	}

	/** The files this process holds open (Linux). */
	private static Set<String> openFiles() throws IOException {
		Set<String> files = new HashSet<String>();
		// Each link under /proc/self/fd points to the file open on that descriptor; one closed
		// between listing and reading throws and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				files.add(Files.readSymbolicLink(fd.toPath()).toString());
			} catch (IOException closedMeanwhile) {
			}
		}
		return files;
	}

	@Test
	public void reportsSameJarNameInTwoLocationsAndDifferingClasses() throws IOException {
		// a1 and a2 share the name a.jar; all three jars hold p.Foo with different bytes and
		// p.Same with identical bytes.
		String a1 = jar("j1/a.jar", "p/Foo.class", "one", "p/Same.class", "same");
		String a2 = jar("j2/a.jar", "p/Foo.class", "two", "p/Same.class", "same");
		String b = jar("j3/b.jar", "p/Foo.class", "three", "p/Same.class", "same");

		ClassConflictDetector detector = new ClassConflictDetector(cp(a1, a2, b));

		assertTrue(detector.conflictsDetected());
		String resources = messages(detector.getResourceConflicts().iterator());
		assertTrue(resources, resources.startsWith("Duplicate a.jar in 2 locations:"));
		assertTrue(resources.contains(a1) && resources.contains(a2));

		// p.Foo is the only class whose definitions differ, so one conflict is expected and p.Same
		// is pruned.
		assertEquals(1, detector.getResourceSetClassConflicts().size());
		String classes = messages(detector.getResourceSetClassConflicts().iterator());
		assertTrue(classes, classes.startsWith("1 conflicting class definitions in following locations:"));
		assertTrue(classes, classes.contains("p.Foo"));
		assertFalse(classes, classes.contains("p.Same"));
		assertTrue(detector.getWarnings().isEmpty());
		// the jars read to compare class definitions are closed again
		assertFalse(openFiles().contains(new File(b).getCanonicalPath()));
	}

	@Test
	public void prunesIdenticalDefinitionsAcrossJarsAndDirectories() throws IOException {
		// The same bytes in a jar and in a directory give equal digests, so nothing is reported.
		String a = jar("a.jar", "p/Foo.class", "same");
		String dir = classDir("classes", "p/Foo.class", "same");

		ClassConflictDetector detector = new ClassConflictDetector(cp(a, dir));

		assertFalse(detector.conflictsDetected());
		assertTrue(detector.getResourceSetClassConflicts().isEmpty());
	}

	@Test
	public void differingDefinitionsUnderOneResourceNameAreNoClassConflict() throws IOException {
		// Both directories are named classes, giving one resource conflict; their differing p.Foo
		// is expected to raise no class conflict of either kind.
		String d1 = classDir("x/classes", "p/Foo.class", "one");
		String d2 = classDir("y/classes", "p/Foo.class", "two");

		ClassConflictDetector detector = new ClassConflictDetector(cp(d1, d2));

		assertEquals(1, detector.getResourceConflicts().size());
		assertTrue(detector.getClassConflicts().isEmpty());
		assertTrue(detector.getResourceSetClassConflicts().isEmpty());
	}

	@Test
	public void theSameFileTwiceIsOneEntry() throws IOException {
		String a = jar("a.jar", "p/Foo.class", "one");

		// One jar listed twice, with an empty element between, is expected to count once and so
		// raise no conflict.
		ClassConflictDetector detector = new ClassConflictDetector(cp(a, "", a));

		assertFalse(detector.conflictsDetected());
	}

	@Test
	public void missingAndUnknownEntriesAreWarnings() throws IOException {
		File text = tmp.newFile("notes.txt");
		String missing = new File(tmp.getRoot(), "missing.jar").getPath();
		File broken = tmp.newFile("broken.jar");

		// Warnings follow classpath order: a path that does not exist, a plain text file, and an
		// empty file with a .jar name that cannot be opened as a jar.
		ClassConflictDetector detector = new ClassConflictDetector(cp(missing, text.getPath(), broken.getPath()));

		assertEquals(3, detector.getWarnings().size());
		assertEquals("Specified classpath entry not found on file system: " + missing, detector.getWarnings().get(0));
		assertEquals("Ignoring classpath entry of unknown type for path " + text.getPath(), detector.getWarnings().get(1));
		assertTrue((String) detector.getWarnings().get(2), ((String) detector.getWarnings().get(2)).startsWith("Error processing .jar at " + broken.getPath()));
		assertFalse(detector.conflictsDetected());
	}
}
