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
    public ComponentReader getConfigReader(String platform, String environmentName,
                                           String versionDSN);

    /**
     * Retrieves a particular component resource.
     *
     * @return a ComponentReader for the requested component in the requested version.
     */
    public ComponentReader getComponentReader(String platform, String branch, String buildtype,
                                              String package_, String packageVersion,
                                              String resource);

    /**
     * This retrieves a particular component's source.
     */
    public ComponentReader getSourceReader(String platform, String branch, String nodeGroup,
                                           String packageName);

    /**
     * This retrieves the table of contents at the platform level.
     */
    public ComponentReader getS3TocReader(String branch, String platform, String nodeGroup);

    /**
     * Set the endpoint of your component model.
     */
    public void setEndpoint(URL endpoint);

    /**
     * @return the endpoint to your component model.
     */
    public URL getEndpoint();
}
