package com.amazon.brazil.util;

import java.util.Collection;

public class StringUtils {

    /**
     * Turns an element into the text that join writes for it.
     */
    public interface StringConverter<T> {
        String convert(T t);
    }

    public static boolean isEmpty(String str) {
        // Null counts as empty; whitespace does not.
        return str == null || str.length() == 0;
    }

    /**
     * Joins the elements' toString() values with the separator between them.
     */
    public static String join(String separator, Collection<?> elements) {
        return join(separator, elements, new StringConverter<Object>() {
            public String convert(Object o) {
                // String.valueOf writes a null element as "null".
                return String.valueOf(o);
            }
        });
    }

    public static <T> String join(String separator, Collection<T> elements, StringConverter<? super T> converter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T element : elements) {
            // The separator goes only between elements, so an empty collection gives "" and one
            // element gives no separator.
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(converter.convert(element));
        }
        return sb.toString();
    }
}
