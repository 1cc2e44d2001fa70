/*
 * Stand-in: a small replacement for the property-list parser that this project uses and cannot
 * obtain, written from this project's callers only.
 */
package amazon.cheetah.core;

import java.util.LinkedList;

/**
 * Receives the parser's events; every method does nothing until overridden. The context is the
 * path of keys from the top of the file down to the current key, which it includes.
 */
public class ContextEventHandlerBaseImpl {

    public void startProperty(String key, LinkedList<String> context) {
    }

    public void valueString(String value, LinkedList<String> context) {
    }

    public void startValueMap(LinkedList<String> context) {
    }

    public void endValueMap(LinkedList<String> context) {
    }

    public void startValueList(LinkedList<String> context) {
    }

    public void endValueList(LinkedList<String> context) {
    }
}
