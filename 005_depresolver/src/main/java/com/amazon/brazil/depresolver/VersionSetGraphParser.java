package com.amazon.brazil.depresolver;

import amazon.cheetah.core.ContextEventHandlerBaseImpl;
import amazon.cheetah.core.EventBasedPropertyListParser;
import amazon.cheetah.core.PropertyListParseException;

import com.amazon.brazil.common.DependencyType;
import com.amazon.brazil.depresolver.handlers.VersionSetGraphEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

/**
 * Helps parse the event-based serialized topology of a version set. Then it passes the parsed graph
 * construction to the appropriate event handler for post-processing and injection into a version
 * set's dependency graph structure.
 */
public class VersionSetGraphParser {

    private final InputStream graphFileStream;
    private final String source;
    private final VersionSetGraphEventHandler handler;

    /**
     * Create a version set graph parser that reads directly from a file
     * @param graphFile graph file
     * @param handler event handler for this parser
     * @throws FileNotFoundException if the graph file can't be opened
     */
    public VersionSetGraphParser(File graphFile, VersionSetGraphEventHandler handler)
            throws FileNotFoundException {
        // Opens the file immediately; parseGraph closes it through the reader, so a parser built
        // but never run leaves it open.
        this.graphFileStream = new FileInputStream(graphFile);
        this.source = graphFile.getAbsolutePath();
        this.handler = handler;
    }

    /**
     * Create a version set graph parser that reads directly from an input stream
     * @param graphFileStream graph input stream
     * @param source logical source of the input stream
     * @param handler event handler for this parser
     */
    public VersionSetGraphParser(InputStream graphFileStream, String source,
                                    VersionSetGraphEventHandler handler) {
        this.graphFileStream = graphFileStream;
        this.source = source;
        this.handler = handler;
    }

    /**
     * Parses and builds the graph, and emits event callbacks to the event handler.
     */
    public synchronized void parseGraph() {
        Reader reader = null;
        try {
            // Input is decoded as UTF-8; the unsupported-encoding branch is unreachable since
            // every JVM supports UTF-8.
            reader = new InputStreamReader(graphFileStream, "UTF-8");
            EventBasedPropertyListParser parser = new EventBasedPropertyListParser(reader, source,
                    new RawGraphFileEventHandler(handler));
            parser.parseInput();
        } catch (PropertyListParseException e) {
            throw new RuntimeException("Couldn't parse version set graph file from " + source, e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) { }
        }
    }

    private static final class RawGraphFileEventHandler extends ContextEventHandlerBaseImpl {

        private final VersionSetGraphEventHandler handler;

        public RawGraphFileEventHandler(VersionSetGraphEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void startProperty(String key, LinkedList<String> context) {
            // A three-element context is a package entry: element 1 is the package name, element 2
            // its major version.
            if (context.size() == 3) {
                String packageName = context.get(1);
                String majorVersion = context.get(2);
                handler.onPackage(packageName, majorVersion);
            }
        }

        @Override
        public void valueString(String value, LinkedList<String> context) {
            // Values appear only at depth five: Graph, source package, source major version,
            // target package, target major version. The asserts run only with assertions enabled.
            assert context.size() == 5;
            assert context.get(0).equals("Graph");
            String fromPackage = context.get(1);
            String fromMv = context.get(2);
            String toPackage = context.get(3);
            String toMv = context.get(4);
            // The value is a numeric dependency type id; text that is not an integer throws
            // NumberFormatException.
            int depType = Integer.parseInt(value);
            handler.onDependency(fromPackage, fromMv, toPackage, toMv,
                    DependencyType.findById(depType));
        }

    }

}
