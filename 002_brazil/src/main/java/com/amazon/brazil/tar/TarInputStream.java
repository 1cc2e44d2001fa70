package com.amazon.brazil.tar;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Reads a tar archive entry by entry: after {@link #getNextEntry()}, the stream reads that entry's
 * contents and ends (-1) at the end of the entry.
 */
public class TarInputStream extends InputStream {

    private final TarArchiveInputStream tar;

    public TarInputStream(InputStream in) {
        tar = new TarArchiveInputStream(in);
    }

    /**
     * @return the next entry, or null at the end of the archive
     */
    public TarEntry getNextEntry() throws IOException {
        // Commons-compress skips whatever is still unread of the previous entry before it reads
        // this header.
        TarArchiveEntry entry = tar.getNextTarEntry();
        return entry == null ? null : new TarEntry(entry);
    }

    @Override
    public int read() throws IOException {
        return tar.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // Overridden so bulk reads go straight to the tar stream instead of through InputStream's
        // default, which reads one byte at a time.
        return tar.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        // This also closes the stream given to the constructor.
        tar.close();
    }
}
