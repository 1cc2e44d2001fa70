/*
 * Stand-in: a small replacement for the property-list parser that this project uses and cannot
 * obtain, written from this project's callers only.
 */
package amazon.cheetah.core;

/**
 * The text is not a valid property list; the message names the source and line.
 */
public class PropertyListParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyListParseException(String source, int line, String message) {
        super(source + ", line " + line + ": " + message);
    }
}
