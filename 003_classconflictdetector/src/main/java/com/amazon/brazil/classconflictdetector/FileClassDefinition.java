/*
 * Hashes one .class file's contents on first request and caches the result; a read failure is
 * rethrown unchecked and caches nothing, so a later call tries again.
 */
package com.amazon.brazil.classconflictdetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileClassDefinition extends ClassDefinition {
	private final File theClass;
	private String hash = null;
	
	public FileClassDefinition(File theClass) {
		this.theClass = theClass;
	}
	
	public String getDefinitionHash() {
		if (null == hash) {
			try {
				hash = hashInputStream(new FileInputStream(theClass));	
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		
		return hash;
	}
}
