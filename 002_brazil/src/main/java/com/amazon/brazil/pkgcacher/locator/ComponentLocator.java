package com.amazon.brazil.pkgcacher.locator;

import java.net.URL;

/**
 * A ComponentLocator knows which environments contain which components (or component sources).
 * It allows developers to query for particular ComponentReaders.
 */
public interface ComponentLocator {

    /**
     * @return a ComponentReader for the configuration file in this environment.
     */
    public ComponentReader getConfigReader(String packageName, String fullVersion,
                                           String platform);

    /**
     * Retrieves a particular component resource.
     *
     * @return a ComponentReader for the requested component in the requested version.
     */
    public ComponentReader getComponentReader(String packageName, String fullVersion, String platform,
                                              String flavor, String componentName,
                                              String extension);

    /**
     * This retrieves a particular component's source.
     */
    public ComponentReader getSourceReader(String packageName, String fullVersion, String platform,
                                           String extension);

    /**
     * This retrieves the table of contents at the platform level.
     */
    public ComponentReader getS3TocReader(String packageName, String fullVersion, String platform);

    /**
     * Set the endpoint of your component model.
     */
    public void setEndpoint(URL endpoint);

    /**
     * @return the endpoint to your component model.
     */
    public URL getEndpoint();
}
