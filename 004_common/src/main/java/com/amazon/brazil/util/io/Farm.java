package com.amazon.brazil.util.io;

import com.amazon.brazil.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A symlink farm: a tree of directories and links, built in memory from the paths added to it,
 * then laid out on disk by {@link #create(File)}.
 * <ul>
 * <li>Directories that collide are merged: a link to a directory becomes a real directory holding
 * links to that directory's entries, and the colliding directory's entries are added to it.</li>
 * <li>For a colliding file, the first added stays.</li>
 * <li>Removing a path inside a linked directory turns that directory real in the same way, so
 * the rest of its entries stay linked.</li>
 * </ul>
 */
public class Farm {

    private static class Node {
        /** The file this node links to; null for a real directory. */
        File target;
        /**
         * Null for a link. For a real directory it is a TreeMap, so create lays the entries out in
         * name order.
         */
        Map<String, Node> children;

        Node(File target) {
            this.target = target;
        }

        /**
         * Turns a link to a directory into a real directory with links to its entries.
         *
         * @return false when this node is a link to something other than a directory
         */
        boolean makeDirectory() {
            if (children != null) {
                return true;
            }
            // A node with null children is a link, so target is set here. A link to a file can't
            // hold entries; callers treat false as a clash with a file.
            if (!target.isDirectory()) {
                return false;
            }
            children = new TreeMap<String, Node>();
            // Only this level becomes real. Each entry still links into the original directory
            // until a walk or merge opens it in turn.
            File[] entries = target.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    children.put(entry.getName(), new Node(entry));
                }
            }
            // Clearing target marks the node real, so create makes a directory here instead of a
            // link.
            target = null;
            return true;
        }
    }

    private final Node root = new Node(null);

    public Farm() {
        root.children = new TreeMap<String, Node>();
    }

    /**
     * Links relPath (with '/' between its parts) to target.
     */
    public void addContents(String relPath, File target) {
        // Runs of '/' split as one. A leading '/' leaves an empty first part, which walk skips.
        String[] parts = relPath.split("/+");
        Node dir = walk(parts, parts.length - 1, true);
        if (dir == null) {
            return; // a file of an earlier package stands where a directory is wanted
        }
        add(dir, parts[parts.length - 1], target);
    }

    private static void add(Node dir, String name, File target) {
        Node existing = dir.children.get(name);
        if (existing == null) {
            dir.children.put(name, new Node(target));
        } else if (target.isDirectory() && existing.makeDirectory()) {
            File[] entries = target.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    // Entries merge recursively, so nested clashes follow the same rules.
                    add(existing, entry.getName(), entry);
                }
            }
        }
    }

    /**
     * Removes relPath from the farm; nothing happens when it isn't there.
     */
    public void removeContents(String relPath) {
        String[] parts = relPath.split("/+");
        // With create false nothing is added, but a linked directory on the path is still made
        // real, which keeps its other entries as links.
        Node dir = walk(parts, parts.length - 1, false);
        if (dir != null) {
            dir.children.remove(parts[parts.length - 1]);
        }
    }

    /**
     * @return the directory node of the first count parts, made real on the way; null when a part
     *         is missing (and create is false) or is not a directory
     */
    private Node walk(String[] parts, int count, boolean create) {
        Node node = root;
        for (int i = 0; i < count; i++) {
            // Empty parts come from a leading '/' and are skipped instead of naming a child "".
            if (parts[i].length() == 0) {
                continue;
            }
            Node next = node.children.get(parts[i]);
            if (next == null) {
                if (!create) {
                    return null;
                }
                next = new Node(null);
                next.children = new TreeMap<String, Node>();
                node.children.put(parts[i], next);
            } else if (!next.makeDirectory()) {
                return null;
            }
            node = next;
        }
        return node;
    }

    /**
     * Lays the farm out at root, replacing whatever was there.
     */
    public void create(File root) throws IOException {
        // Whatever is at root is deleted first, so the new farm never mixes with an older one.
        // Links there are removed, not followed.
        IOUtils.deleteFile(root);
        create(this.root, root);
    }

    private static void create(Node node, File file) throws IOException {
        if (node.children == null) {
            // Targets are made absolute, so links don't depend on where the farm is laid out.
            IOUtils.symlink(node.target.getAbsolutePath(), file);
            return;
        }
        // mkdirs returns false for a directory that already exists, so only a failure to produce a
        // directory is an error.
        if (!file.mkdirs() && !file.isDirectory()) {
            throw new IOException("Unable to create directory " + file);
        }
        for (Map.Entry<String, Node> child : node.children.entrySet()) {
            create(child.getValue(), new File(file, child.getKey()));
        }
    }
}
