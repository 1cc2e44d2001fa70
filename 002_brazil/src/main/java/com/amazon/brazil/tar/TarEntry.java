package com.amazon.brazil.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

/**
 * One entry of a tar archive.
 */
public class TarEntry {

    private final TarArchiveEntry entry;

    /**
     * Package-private, so entries are made by this package's TarInputStream rather than by
     * callers.
     */
    TarEntry(TarArchiveEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    /**
     * @return the type flag of the entry's header, e.g. '2' for a symbolic link
     */
    public byte getLinkFlag() {
        return entry.getLinkFlag();
    }

    public String getLinkName() {
        return entry.getLinkName();
    }

    /**
     * The mode as the header stores it, which can include file-type bits above the permissions, as
     * in 0100755.
     */
    public int getMode() {
        return entry.getMode();
    }
}
