/*
 * Holds the body stream and content encoding of an HTTP response, which UserAgent fills in after a
 * request; callers wrap the stream with createReader and release it with close.
 */
package com.amazon.brazil.www;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * A struct-like Object that operates as a response from a Service.
 */
public class Response {

    private String    contentEncoding = null;
    private InputStream inputStream   = null;


    public InputStream getInputStream() {
        return this.inputStream;
    }


    public void setInputStream(InputStream input) {
        this.inputStream = input;
    }


    public String getContentEncoding() {
        return this.contentEncoding;
    }


    public void setContentEncoding(String enc) {
        this.contentEncoding = enc;
    }


    /**
     * @return a reader using the content encoding if supported, otherwise UTF-8.
     */
    public Reader createReader() {
        // A response with no stream, including one already closed, yields null instead of a
        // reader.
        if (null == getInputStream()) {
            return null;
        }
        Reader reader = null;
        try {
            // An encoding name the platform rejects is swallowed here, so reader stays null and
            // the next block falls back to UTF-8.
            if (getContentEncoding() != null) {
                reader = new InputStreamReader(getInputStream(), getContentEncoding());
            }
        } catch (UnsupportedEncodingException e) {
            // No-op
        }

        try {
            if (null == reader) {
                reader = new InputStreamReader(getInputStream(), "UTF-8");
            }
            return reader;
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(ex);
        }
    }


    /**
     * Close this response after consuming its contents
     */
    public void close() {
        if (null != getInputStream()) {
            try {
                getInputStream().close();
                // Clearing the field makes a second close do nothing and makes later createReader
                // calls return null; if close throws, the field stays set.
                inputStream = null;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
