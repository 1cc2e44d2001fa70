/*
 * Reads, edits and writes back a workspace configuration held as a nested map parsed from a
 * property-list file. The constructors fill the shared contents map, from a Reader, from a UTF-8
 * file or as a fresh map with a base section. The getters and setters work on the base, packages
 * and platformOverride entries, and each setter raises the dirty flag only when a stored value
 * really changes. syncToDisk then rewrites the whole map to the source path, with a generated
 * header, and clears the flag.
 */
package com.amazon.brazil.workspace;

import amazon.cheetah.core.EventBasedMapBuilder;
import amazon.cheetah.core.EventBasedPropertyListParser;
import amazon.cheetah.core.PropertyListParseException;

import com.amazon.brazil.common.PackageNameMajorVersion;
import com.amazon.brazil.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkspaceConfig {

    /**
     * Path that syncToDisk writes to and that error messages quote; the File constructors set it
     * to the absolute path.
     */
    private String source;
    /**
     * Starts true, so a config built from a Reader or from names is written on the first sync;
     * only a successful File load or a completed sync clears it.
     */
    private boolean dirty = true;

    /**
     * Top-level map: "base" holds a nested map of string settings, "packages" maps
     * name-major-version strings to paths, and "platformOverride" holds a string.
     */
    private Map<String, Object> contents;

    /**
     * Leaves dirty at its initial true, so even unchanged content is rewritten on the next
     * syncToDisk.
     */
    public WorkspaceConfig(final Reader input,
            String source,
            boolean strict) {
        this.source = source;
        init(input, strict);
    }

    @SuppressWarnings("unchecked")
    private void init(final Reader input,
            final boolean strict) {
        try {
            /*
             * Because EventBasedPropertyListParser expects a 
             * Reader object, in order to determine the character
             * encoding we need to use an InputStreamReader.
             * Without this we are relying on the system's default 
             * Character encoding.
             */
            final EventBasedMapBuilder parserBuilder = new EventBasedMapBuilder();
            // The builder gathers parse events, and its map becomes contents once parseInput
            // finishes.
            final EventBasedPropertyListParser p = new EventBasedPropertyListParser(input, source, parserBuilder);
            p.setIsStrict(strict);

            p.parseInput();
            // The parser result is cast unchecked; later getters cast the values again, to String
            // or Map, as they read them.
            contents = (Map<String, Object>) parserBuilder.getMap();
        } catch (final PropertyListParseException ex) {
            // Parse errors are rethrown unchecked with the source path, so callers need not
            // declare PropertyListParseException.
            throw new RuntimeException("Error parsing Config file at " + source, ex);
        }

    }

    public WorkspaceConfig(File configFile) {
        this(configFile, false);
    }

    public WorkspaceConfig(File configFile,
            boolean strict) {
        source = configFile.getAbsolutePath();

        // Try-with-resources closes the reader even when parsing fails; read errors come out as
        // RuntimeException.
        try (Reader reader = new InputStreamReader(newFileInputStream(configFile), "UTF-8")) {
            init(reader, strict);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        // Cleared only after a successful parse, since the loaded content already matches the
        // file.
        dirty = false;
    }

    private static FileInputStream newFileInputStream(final File configFile) {
        try {
            return new FileInputStream(configFile);
        } catch (final FileNotFoundException ex) {
            // Turns a missing file into an unchecked error carrying its path; the original
            // exception is not attached as the cause.
            throw new RuntimeException("No Config file found at " + configFile.getPath());
        }
    }

    /**
     * Leaves contents and source null; syncToDisk throws IllegalStateException until source is
     * set.
     */
    public WorkspaceConfig() {
    }

    public WorkspaceConfig(String workspaceName,
            String versionSetName,
            String source) {
        contents = new HashMap<String, Object>();
        // The base map must exist before the setters below run, because getBaseDeclaration throws
        // when "base" is missing.
        contents.put("base", new HashMap<String, Object>());
        setVersionSetName(versionSetName);
        setWorkspaceName(workspaceName);
        this.source = source;
    }

    public String getVersionSetName() {
        final Map<String, Object> baseMap = getBaseDeclaration();

        return (String) baseMap.get("versionSet");
    }

    public WorkspaceConfig setVersionSetName(final String versionSetName) {
        final Map<String, Object> baseMap = getBaseDeclaration();
        final Object old = baseMap.put("versionSet", versionSetName);

        // Marks dirty when the value is new or different; setting "a" twice marks it only the
        // first time, while setting null where nothing was stored still marks it.
        if (old == null || !old.equals(versionSetName)) {
            dirty = true;
        }

        return this;
    }

    public String getWorkspaceName() {
        final Map<String, Object> baseMap = getBaseDeclaration();

        return (String) baseMap.get("workspace");
    }

    public WorkspaceConfig setWorkspaceName(final String workspaceName) {
        final Map<String, Object> baseMap = getBaseDeclaration();
        final Object old = baseMap.put("workspace", workspaceName);

        if (old == null || !old.equals(workspaceName)) {
            dirty = true;
        }

        return this;
    }

    public String getCacherImplementation() {
        final Map<String, Object> baseMap = getBaseDeclaration();

        return (String) baseMap.get("cacherImplementation");
    }

    public WorkspaceConfig setCacherImplementation(final String packageCacher) {
        final Map<String, Object> baseMap = getBaseDeclaration();
        final Object old = baseMap.put("cacherImplementation", packageCacher);

        if (old == null || !old.equals(packageCacher)) {
            dirty = true;
        }

        return this;
    }

    public String getSource() {
        return source;
    }

    public WorkspaceConfig setEclipseWorkspace(boolean isEclipseWorkspace) {
        final Map<String, Object> baseMap = getBaseDeclaration();
        // Stored as the string "true" or "false", so that syncToDisk writes it as a quoted string
        // like the other values.
        final Object old = baseMap.put("isEclipseWorkspace", (isEclipseWorkspace) ? "true" : "false");
        // The old string is parsed case-insensitively, so an existing "TRUE" followed by a call
        // with true leaves dirty unchanged.
        if (old == null || (Boolean.parseBoolean((String) old)) != isEclipseWorkspace) {
            dirty = true;
        }
        return this;
    }

    public boolean isEclipseWorkspace() {
        final Map<String, Object> baseMap = getBaseDeclaration();
        final String isEclipseWorkspace = (String) baseMap.get("isEclipseWorkspace");
        if (isEclipseWorkspace != null) {
            // Only the exact lowercase "true" counts; a missing key or any other string gives
            // false.
            return isEclipseWorkspace.equals("true");
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public Map<PackageNameMajorVersion, PackageOverride> getPackageOverrides() {
        // A new map is built on each call, so changes to it do not reach contents.
        final Map<PackageNameMajorVersion, PackageOverride> packageOverrides = new HashMap<PackageNameMajorVersion, PackageOverride>();
        final Map<String, Object> packageMap = (Map<String, Object>) contents.get("packages");

        if (packageMap != null) {
            for (final Map.Entry<String, Object> entry : packageMap.entrySet()) {
                // Each key is parsed back into a name and major version, and source goes into each
                // override so that errors can name the file that declared it.
                final PackageNameMajorVersion pmv = new PackageNameMajorVersion(entry.getKey());
                packageOverrides.put(pmv, new PackageOverride(pmv, (String) entry.getValue(), source));
            }
        }

        return packageOverrides;
    }

    @SuppressWarnings("unchecked")
    public void addPackageOverride(final PackageNameMajorVersion pmv,
            final String path) {
        // The packages section is created on the first add and put into contents, so later reads
        // and syncs see it.
        Map<String, Object> packageMap = (Map<String, Object>) contents.get("packages");

        if (packageMap == null) {
            packageMap = new HashMap<String, Object>();
            contents.put("packages", packageMap);
        }

        // Stored under pmv.toString(), the same string form that getPackageOverrides hands back to
        // the PackageNameMajorVersion constructor.
        final Object old = packageMap.put(pmv.toString(), path);

        if (old == null || !old.equals(path)) {
            dirty = true;
        }
    }

    @SuppressWarnings("unchecked")
    public void removePackageOverride(final PackageNameMajorVersion pmv) {
        final Map<String, Object> packageMap = (Map<String, Object>) contents.get("packages");

        // Marks dirty only when an entry was actually removed; removing an absent override changes
        // nothing.
        if (packageMap != null && packageMap.remove(pmv.toString()) != null) {
            dirty = true;
        }
    }

    /**
     * Sync the configuration to disk. Will only write the file if it has
     * been modified via an api.
     * 
     * A simple navigation of the nested Map structure is made, with insignificant whitespace added.
     * Comments and whitespace from the original document are not carried over.
     * @throws IOException if an error occurs doing file I/O
     */
    public synchronized void syncToDisk()
            throws IOException {
        if (source == null) {
            throw new IllegalStateException("Can't write to disk if no source path is set.");
        }

        // Don't overwrite if we don't need to.
        if (!dirty) {
            return;
        }

        /*
         * Write through an OutputStreamWriter so the file is encoded
         * as UTF-8 rather than the platform's default encoding.
         */
        try {
            // If writing fails with an IOException, it propagates before dirty is cleared below,
            // so a later sync tries again.
            final BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(source), "UTF-8"));

            try {
                output.append("# This file was automatically modified/generated on ").append(new Date().toString()).append(
                        " by BrazilWorkspaceLib\n").append(
                        "# Feel free to edit this file by hand as necessary,\n").append(
                        "# but please be aware that any usage of `brazil' will result in a loss\n").append(
                        "# of any comments, as well as whitespace formatting and key ordering.\n");

                // Level 0 writes the top-level entries without surrounding braces and without
                // indentation.
                outputConfiguration(contents, output, 0);
            } finally {
                output.close();
            }
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Reached only after the file has been fully written and closed.
        dirty = false;
    }

    @SuppressWarnings("unchecked")
    private void outputConfiguration(final Object root,
            final BufferedWriter output,
            final int level)
            throws IOException {
        // Strings are wrapped in double quotes as they are, and lists become "(a, b)", with items
        // written recursively.
        if (root instanceof String) {
            output.append("\"").append((String) root).append("\"");
        } else if (root instanceof List) {
            final List<Object> value = (List<Object>) root;

            output.append("(");

            Iterator<Object> iter = value.iterator();
            while (iter.hasNext()) {
                outputConfiguration(iter.next(), output, level + 1);
                if (iter.hasNext()) {
                    output.append(", ");
                }
            }

            output.append(")");
        } else if (root instanceof Map) {
            final Map<String, Object> value = (Map<String, Object>) root;

            // Nested maps are braced. For example, base at level 0 writes "base = {", then its
            // entries indented by 4 spaces at level 1, then "}" at column 0, followed by ";".
            if (level != 0) {
                output.append("{");
                output.newLine();
            }
            for (final Map.Entry<String, Object> entry : value.entrySet()) {
                fill(" ", level * 4, output);
                output.append(entry.getKey()).append(" = ");
                outputConfiguration(entry.getValue(), output, level + 1);
                output.append(";\n");
            }
            if (level != 0) {
                // The closing brace lines up with the key that owns the map, one indent step, four
                // spaces, less than its entries.
                fill(" ", (level - 1) * 4, output);
                output.append("}");
            }
        }
    }

    private void fill(final CharSequence c,
            final int times,
            final BufferedWriter w)
            throws IOException {
        // Appends c the given number of times; zero or a negative count writes nothing.
        for (int i = 0; i < times; i++) {
            w.append(c);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getBaseDeclaration() {
        final Map<String, Object> baseMap = (Map<String, Object>) contents.get("base");

        if (baseMap == null) {
            // Every base getter and setter goes through here, so a file without a base section
            // fails on first access, not at load time.
            throw new RuntimeException("Invalid workspace configuration file " + source + ": Missing 'base' declaration.");
        }

        return baseMap;
    }

    public void addPlatformOverride(final String platform) {
        Object old;
        // A null or empty platform removes the override rather than storing an empty value.
        if (StringUtils.isEmpty(platform)) {
            old = contents.remove("platformOverride");
        } else {
            old = contents.put("platformOverride", platform);
        }

        // When removing, old is compared with the empty or null input, so this test is true
        // whether or not an override existed, and each such call marks the config dirty.
        if (old == null || !old.equals(platform)) {
            dirty = true;
        }
    }

    public String getPlatformOverride() {
        return (String) contents.get("platformOverride");
    }

}
