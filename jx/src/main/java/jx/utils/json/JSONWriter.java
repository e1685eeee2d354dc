/*
 * Builds JSON text one call at a time using a stack of open scopes. object and array push their
 * scope letter, key and value write into the current scope, and endObject or endArray pop it and
 * restore mode from the new top. Each call checks mode first and throws JSONException rather than
 * write misnested text, so inside an object callers must alternate key and value. An IOException
 * from the Writer is rethrown as a JSONException with the same message.
 */
package jx.utils.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON text to a Writer, one call at a time: object/endObject, array/endArray, key and
 * value. mode is 'i' before anything is written, 'o' inside an object, 'k' after a key, 'a' inside
 * an array, and 'd' once the outermost value is closed.
 */
public class JSONWriter {

    protected char mode = 'i';
    protected Writer writer;
    private final Deque<Character> stack = new ArrayDeque<>();
    /**
     * True once the current scope holds an element, so the next array element or key gets a comma
     * first; open and key reset it.
     */
    private boolean comma = false;

    public JSONWriter(Writer writer) {
        this.writer = writer;
    }

    private JSONWriter write(String text) {
        if (mode != 'i' && mode != 'o' && mode != 'k' && mode != 'a') {
            throw new JSONException("Value out of sequence.");
        }
        try {
            // Only array elements get a comma here, because inside an object key() writes it
            // before the name, and the value after a key never needs one.
            if (comma && mode == 'a') {
                writer.write(',');
            }
            writer.write(text);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        // The value completes the pair, so the object expects a key again; e.g. after {"a": and 1,
        // mode goes from 'k' back to 'o'.
        if (mode == 'k') {
            mode = 'o';
        }
        comma = true;
        return this;
    }

    private JSONWriter open(char scope, String text) {
        // An object or array needs a value position: top level, after a key, or inside an array.
        if (mode == 'o' || mode == 'd') {
            throw new JSONException("Misplaced " + (scope == 'o' ? "object." : "array."));
        }
        write(text);
        stack.push(scope);
        // write() has just moved 'k' to 'o', and the enclosing scope's letter is already on the
        // stack, so mode can take the new scope.
        mode = scope;
        comma = false;
        return this;
    }

    private JSONWriter close(char scope, String text) {
        if (mode != scope) {
            throw new JSONException(scope == 'o' ? "Misplaced endObject." : "Misplaced endArray.");
        }
        stack.pop();
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        // Back in an enclosing object this is 'o', since its pending key was used when the scope
        // opened; an empty stack means the whole value is done.
        mode = stack.isEmpty() ? 'd' : stack.peek();
        comma = true;
        return this;
    }

    public JSONWriter object() {
        return open('o', "{");
    }

    public JSONWriter endObject() {
        return close('o', "}");
    }

    public JSONWriter array() {
        return open('a', "[");
    }

    public JSONWriter endArray() {
        return close('a', "]");
    }

    public JSONWriter key(String key) {
        if (mode != 'o') {
            throw new JSONException("Misplaced key.");
        }
        try {
            if (comma) {
                writer.write(',');
            }
            writer.write(JSONObject.quote(key));
            writer.write(':');
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        comma = false;
        mode = 'k';
        return this;
    }

    public JSONWriter value(Object value) {
        if (mode == 'o') {
            throw new JSONException("Missing key.");
        }
        write(JSONObject.valueToString(value));
        // Only a bare top-level value, such as 5 with no enclosing scope, finishes the text here.
        if (stack.isEmpty()) {
            mode = 'd';
        }
        return this;
    }
}
