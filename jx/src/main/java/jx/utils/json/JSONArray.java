package jx.utils.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of JSON values.
 */
public class JSONArray {

    final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray(String text) {
        JSONObject.Parser parser = new JSONObject.Parser(text);
        Object value = parser.value();
        parser.end();
        if (!(value instanceof JSONArray)) {
            throw new JSONException("A JSON array text must begin with '['");
        }
        list.addAll(((JSONArray) value).list);
    }

    public JSONArray put(Object value) {
        list.add(value);
        return this;
    }

    public Object get(int index) {
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return list.get(index);
    }

    public String getString(int index) {
        return typed(index, String.class, "a string");
    }

    public JSONObject getJSONObject(int index) {
        return typed(index, JSONObject.class, "a JSONObject");
    }

    private <T> T typed(int index, Class<T> type, String name) {
        return JSONObject.cast(get(index), type, "JSONArray[" + index + "]", name);
    }

    public int length() {
        return list.size();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(JSONObject.valueToString(list.get(i)));
        }
        return buffer.append(']').toString();
    }
}
