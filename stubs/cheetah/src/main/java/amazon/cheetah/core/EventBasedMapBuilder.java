/*
 * Stand-in: a small replacement for the property-list parser that this project uses and cannot
 * obtain, written from this project's callers only.
 */
package amazon.cheetah.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the parsed file as nested Maps (in file order), Lists and Strings.
 */
public class EventBasedMapBuilder extends ContextEventHandlerBaseImpl {

    private final Map<String, Object> top = new LinkedHashMap<String, Object>();

    /** The open maps and lists, innermost last. */
    private final LinkedList<Object> open = new LinkedList<Object>();

    private String key;

    public EventBasedMapBuilder() {
        open.add(top);
    }

    public Map getMap() {
        return top;
    }

    @Override
    public void startProperty(String key, LinkedList<String> context) {
        this.key = key;
    }

    @Override
    public void valueString(String value, LinkedList<String> context) {
        add(value);
    }

    @Override
    public void startValueMap(LinkedList<String> context) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        add(map);
        open.add(map);
    }

    @Override
    public void endValueMap(LinkedList<String> context) {
        open.removeLast();
    }

    @Override
    public void startValueList(LinkedList<String> context) {
        List<Object> list = new ArrayList<Object>();
        add(list);
        open.add(list);
    }

    @Override
    public void endValueList(LinkedList<String> context) {
        open.removeLast();
    }

    @SuppressWarnings("unchecked")
    private void add(Object value) {
        Object container = open.getLast();
        if (container instanceof List) {
            ((List<Object>) container).add(value);
        } else {
            ((Map<String, Object>) container).put(key, value);
        }
    }
}
