package com.amazon.brazil.pkgcacher.impl;

import com.amazon.brazil.pkgcacher.locator.ComponentReader;
import com.amazon.brazil.www.UserAgent;

import java.io.InputStream;
import java.net.URL;

/**
 * Reads one object of the package repository: the body of a GET of its URL.
 */
class S3ComponentReader implements ComponentReader {

    private final UserAgent ua;
    private final URL url;

    public S3ComponentReader(UserAgent ua, URL url) {
        this.ua = ua;
        this.url = url;
    }

    /**
     * @throws com.amazon.brazil.www.NotFoundException when the repository has no such object
     */
    public InputStream getInputStream() {
        // Each call asks the user agent for the URL again and buffers nothing here, so the caller
        // closes every stream it gets.
        return ua.request(url).getInputStream();
    }

    public URL getUrl() {
        return url;
    }
}
