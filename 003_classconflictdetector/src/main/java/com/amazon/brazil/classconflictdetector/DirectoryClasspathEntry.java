/*
 * Scans a directory tree once, at construction, and maps each .class file to a dotted class name
 * built from its subdirectory path, paired with a definition that hashes the file only when asked.
 */
package com.amazon.brazil.classconflictdetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A classpath directory entry.
 */
public class DirectoryClasspathEntry extends ClasspathEntry {
	
	private final File dir;
	private final Map classes;
	
	public DirectoryClasspathEntry(String path) throws IOException {
		dir = new File(path);
		classes = getClasses(new ArrayList(), dir);
	}

	public String getResourceName() {
		// Only the last path segment is used, so two directories both named classes share one
		// resource name.
		return getFile().getName();
	}

	public File getFile() {
		return dir;
	}
	
	public Map getClasses() {
		return classes;
	}
	
	/**
	 * Returns an empty map when listFiles yields null, as for an unreadable directory. Each
	 * subdirectory gets its own copy of the path list, so sibling folders never see each other's
	 * names.
	 */
	private static Map getClasses(ArrayList pathElements, File dir) throws IOException {
		Map results = new HashMap();
		File[] files = dir.listFiles();
		if (files == null) {
			return results;
		}
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				ArrayList newPathElements = (ArrayList) pathElements.clone();
				newPathElements.add(file.getName());
				results.putAll(getClasses(newPathElements, file));
				
			} else if (file.getName().endsWith(".class")) {
				results.put(makeClassName(pathElements, file.getName()), new FileClassDefinition(file));
			}
		}
		return results;
	}
	
	/**
	 * Segments are joined with dots and the text from the file's last dot on is removed: com, x
	 * and Foo.class give com.x.Foo.
	 */
	private static String makeClassName(ArrayList pathElements, String fileName) {
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < pathElements.size(); i++) {
			sb.append(pathElements.get(i)).append(".");
			
		}
		
		sb.append(fileName.substring(0, fileName.lastIndexOf(".")));
		return sb.toString();
	}
}
