package jx.utils.json;

/**
 * Thrown for text that isn't JSON, and by the getters for a missing key, a wrong type or an index
 * out of range.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
