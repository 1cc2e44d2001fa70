package com.amazon.brazil.pkgcacher.locator;

import java.io.InputStream;
import java.net.URL;

/**
 * A ComponentReader exposes metadata applicable to a single component.  This includes
 * the InputStream and source URL.
 * <p/>
 * Callers typically retrieve a particular implementation of this interface by querying
 * a ComponentLocator for the location of particular components.
 */
public interface ComponentReader {

    /**
     * @return the InputStream of this component
     */
    public InputStream getInputStream();

    /**
     * @return the URL of this component.
     */
    public URL getUrl();
}
