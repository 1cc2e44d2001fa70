package com.amazon.brazil.path;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes expanded variables in one output format, looked up by its name.
 */
public interface Formatter {

    /**
     * A variable and its expanded value.
     */
    public static class KeyValue {
        /**
         * Key and value are kept exactly as given, with no null or empty check. Each formatter
         * does its own quoting and escaping when it writes them.
         */
        private final String key;
        private final String value;

        /**
         * A key may contain dots or brackets, as in "run.name" or "[Dep]pkg.name".
         */
        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Write the variables to out; the prefix, where the format takes one, names or prefixes them.
     */
    public void format(OutputStream out, List<KeyValue> variables, String prefix) throws IOException;

    /**
     * Name used to look up and identify this format.
     */
    public String getName();

    /**
     * A short text telling a user what this format is for.
     */
    public String getHelp();
}
