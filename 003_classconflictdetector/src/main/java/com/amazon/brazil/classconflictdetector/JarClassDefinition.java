package com.amazon.brazil.classconflictdetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarClassDefinition extends ClassDefinition {
	private final File theJar;
	private final String entryName;
	private String hash = null;
	
	public JarClassDefinition(File theJar, String entryName) {
		this.theJar = theJar;
		this.entryName = entryName;
	}
	
	public String getDefinitionHash() {
		// The hash is computed lazily and cached; the jar is reopened, and closed again, on every
		// miss, and an I/O error becomes unchecked.
		if (null == hash) {
			try {
				InputStream stream = null; 
				// The second argument turns off signature verification when the jar is read.
				JarFile jarFile = new JarFile(theJar, false);
				try {
					JarEntry entry = jarFile.getJarEntry(entryName);
					stream = jarFile.getInputStream(entry);
					hash = hashInputStream(stream);
					stream.close();
				} finally {
					// also closes the entry's stream when hashing fails
					jarFile.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		
		return hash;
	}
}
