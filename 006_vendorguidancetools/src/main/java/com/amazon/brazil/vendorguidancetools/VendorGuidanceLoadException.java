/*
 * Unchecked exception raised when vendor guidance cannot be fetched, read or parsed.
 */
package com.amazon.brazil.vendorguidancetools;

public class VendorGuidanceLoadException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public VendorGuidanceLoadException(String s) {
        super(s);
    }

    public VendorGuidanceLoadException(Throwable t) {
        super(t);
    }
}
