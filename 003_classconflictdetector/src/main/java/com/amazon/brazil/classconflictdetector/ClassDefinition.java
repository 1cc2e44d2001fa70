package com.amazon.brazil.classconflictdetector;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The binary definition of one class, compared through a digest of its bytes.
 */
public abstract class ClassDefinition {

	/**
	 * Equal hashes mean identical class bytes, and definitions are compared through this value.
	 */
	public abstract String getDefinitionHash();

	/**
	 * Hex digest of every byte the stream holds; the stream is closed.
	 */
	protected String hashInputStream(InputStream stream) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e.getMessage(), e);
		}

		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
		} finally {
			stream.close();
		}

		StringBuffer sb = new StringBuffer();
		byte[] bytes = digest.digest();
		for (int i = 0; i < bytes.length; i++) {
			// The mask gives 0 to 255, so negative bytes print as two hex digits; -1 gives ff.
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
