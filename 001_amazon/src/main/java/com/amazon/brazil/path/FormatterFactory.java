/*
 * Finds Formatter implementations registered for java.util.ServiceLoader and indexes them by
 * lower-cased name, so lookups ignore case.
 */
package com.amazon.brazil.path;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import java.util.ServiceLoader;

public class FormatterFactory
{
    /**
     * Returns null for a name that no provider reports.
     */
    public static Formatter getFormatterByName(String formatName)
    { return getFormattersByName().get(formatName.toLowerCase()); }

    public static Set<String> getAllFormatterNames()
    { return getFormattersByName().keySet(); }

    /**
     * Loads providers afresh on every call through Formatter's own class loader; if two report the
     * same lower-cased name, the later one wins.
     */
    private static Map<String, Formatter> getFormattersByName()
    {
        Map<String, Formatter> formattersByName = new HashMap<String, Formatter>();

        Iterator<Formatter> iterator = ServiceLoader.load(Formatter.class,
                                                          Formatter.class.getClassLoader()).iterator();

        while (iterator.hasNext())
        {
            Formatter formatter = iterator.next();
            formattersByName.put(formatter.getName().toLowerCase(), formatter);
        }

        return formattersByName;
    }
}
