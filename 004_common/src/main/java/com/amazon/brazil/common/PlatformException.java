/*
 * Unchecked exception used by platform detection to report failures; its toString puts
 * "PlatformException: " before the standard text.
 */
package com.amazon.brazil.common;

public class PlatformException extends RuntimeException
{
	private static final long serialVersionUID = 1140092902842841234L;

	public PlatformException(String message) {
		super(message);
	}

	public PlatformException(Exception e) {
		super(e);
	}

	public PlatformException(String message, Throwable t) {
		super(message, t);
	}

	@Override
	public String toString()
	{
		return "PlatformException: " + super.toString();
	}
}
