/*
 * Stand-in: a small replacement for the property-list parser that this project uses and cannot
 * obtain, written from this project's callers only.
 */
package amazon.cheetah.core;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Reads a property list and reports it to a handler as events.
 * <pre>
 * file  = { key "=" value ";" }
 * value = "quoted string" | bare-word | "(" [ value { "," value } [","] ] ")"
 *       | "{" { key "=" value ";" } "}"
 * </pre>
 * Keys are bare words or quoted strings; a bare word runs up to white space or one of
 * <code>= ; , ( ) { } "</code>; a <code>#</code> where a token could start comments out the rest
 * of the line. In strict mode a key repeated within one map is an error; otherwise the later value
 * wins.
 */
public class EventBasedPropertyListParser {

    private static final String DELIMITERS = "=;,(){}\"";

    private final Reader reader;
    private final String source;
    private final ContextEventHandlerBaseImpl handler;
    private boolean strict = false;

    private final LinkedList<String> context = new LinkedList<String>();
    private int line = 1;
    private int next = -2; // the character read ahead; -2 when none is

    public EventBasedPropertyListParser(Reader reader, String source, ContextEventHandlerBaseImpl handler) {
        this.reader = reader;
        this.source = source;
        this.handler = handler;
    }

    public void setIsStrict(boolean strict) {
        this.strict = strict;
    }

    public void parseInput() throws PropertyListParseException {
        parseEntries(-1);
    }

    /**
     * Reads "key = value;" entries up to the closing character (-1 for the end of input).
     */
    private void parseEntries(int close) throws PropertyListParseException {
        Set<String> keys = new HashSet<String>();
        while (skipSpace() != close) {
            String key = token();
            if (key == null) {
                throw error("expected a key but found '" + describe(peek()) + "'");
            }
            if (!keys.add(key) && strict) {
                throw error("key '" + key + "' is repeated");
            }
            expect('=');
            context.add(key);
            handler.startProperty(key, context);
            parseValue();
            context.removeLast();
            expect(';');
        }
        read();
    }

    private void parseValue() throws PropertyListParseException {
        int c = skipSpace();
        if (c == '{') {
            read();
            handler.startValueMap(context);
            parseEntries('}');
            handler.endValueMap(context);
        } else if (c == '(') {
            read();
            handler.startValueList(context);
            if (skipSpace() != ')') {
                do {
                    if (skipSpace() == ')') {
                        break; // a trailing comma
                    }
                    parseValue();
                } while (skipSpace() == ',' && read() == ',');
            }
            expect(')');
            handler.endValueList(context);
        } else {
            String value = token();
            if (value == null) {
                throw error("expected a value but found '" + describe(c) + "'");
            }
            handler.valueString(value, context);
        }
    }

    /**
     * @return the quoted string or bare word that starts here, or null when none does
     */
    private String token() throws PropertyListParseException {
        int c = skipSpace();
        StringBuilder sb = new StringBuilder();
        if (c == '"') {
            read();
            int startLine = line;
            while ((c = read()) != '"') {
                if (c == -1) {
                    line = startLine;
                    throw error("unterminated string");
                }
                sb.append((char) c);
            }
            return sb.toString();
        }
        while (c != -1 && !Character.isWhitespace(c) && DELIMITERS.indexOf(c) < 0) {
            sb.append((char) read());
            c = peek();
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private void expect(char wanted) throws PropertyListParseException {
        int c = skipSpace();
        if (c != wanted) {
            throw error("expected '" + wanted + "' but found '" + describe(c) + "'");
        }
        read();
    }

    /**
     * Skips white space and comments.
     *
     * @return the next character, not consumed
     */
    private int skipSpace() throws PropertyListParseException {
        int c = peek();
        while (c != -1 && (Character.isWhitespace(c) || c == '#')) {
            if (c == '#') {
                while (c != -1 && c != '\n') {
                    read();
                    c = peek();
                }
            } else {
                read();
                c = peek();
            }
        }
        return c;
    }

    private int peek() throws PropertyListParseException {
        if (next == -2) {
            try {
                next = reader.read();
            } catch (IOException e) {
                throw error("read failed: " + e.getMessage());
            }
        }
        return next;
    }

    private int read() throws PropertyListParseException {
        int c = peek();
        next = -2;
        if (c == '\n') {
            line++;
        }
        return c;
    }

    private static String describe(int c) {
        return c == -1 ? "end of input" : String.valueOf((char) c);
    }

    private PropertyListParseException error(String message) {
        return new PropertyListParseException(source, line, message);
    }
}
