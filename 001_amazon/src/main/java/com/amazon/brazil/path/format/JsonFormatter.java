/*
 * Writes the given key/value pairs to the stream as one UTF-8 JSON object, each key prefixed, then
 * a newline.
 */
package com.amazon.brazil.path.format;

import com.amazon.brazil.path.Formatter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormatter implements Formatter {

    public void format(OutputStream out, List<KeyValue> variables, String prefix)
            throws IOException {

        OutputStreamWriter streamWriter;
        try {
            streamWriter = new OutputStreamWriter(out, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
        JSONObject jsonObj = new JSONObject();

        // A null prefix would otherwise be concatenated as the text "null" in front of every key.
        if (null == prefix) {
            prefix = "";
        }

        try {
            for (KeyValue tuple : variables) {
                // With prefix "pkg." and key "path", the JSON key is "pkg.path"; a repeated key
                // replaces the earlier value.
                jsonObj.put(prefix + tuple.getKey(), tuple.getValue());
            }
            jsonObj.write(streamWriter);
        } catch (JSONException e) {
            // Rethrown unchecked, keeping only the message text.
            throw new JsonFormatterException(e.toString());
        }
        streamWriter.write("\n");
        // Flushes the writer's buffer, but the stream stays open for the caller.
        streamWriter.flush();
    }

    @Override
    public String getName() {
        return "json";
    }

    @Override
    public String getHelp() {
        return "JSON output formatter";
    }

    private static class JsonFormatterException extends RuntimeException {

        public JsonFormatterException(String msg) {
            super(msg);
        }
    }
}
