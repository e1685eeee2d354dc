/*
 * Exercises the JSON classes end to end: serialising and reparsing nested objects, keys holding
 * several values, the exceptions raised for bad text and wrong-typed reads, and incremental output
 * through JSONStringer.
 */
package jx.utils.json;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void nestedTextRoundTrip() {
        // The name holds quotes and a newline, so the round trip covers escaping.
        JSONObject song = new JSONObject().put("name", "a \"b\"\n.mp3").put("index", 3).put("log", true);
        song.put("id3", new JSONObject().put("artist", "x"));
        // append on an absent key creates an array, so after two calls tags has two elements.
        song.append("tags", "one");
        song.append("tags", new JSONObject().put("n", -2.5));

        JSONObject back = new JSONObject(song.toString());

        // Equal texts show that reparsing leaves the serialised form unchanged, beyond the fields
        // read below.
        assertEquals(song.toString(), back.toString());
        assertEquals("a \"b\"\n.mp3", back.getString("name"));
        assertEquals(3, back.getInt("index"));
        assertEquals(Boolean.TRUE, back.get("log"));
        assertEquals("x", back.getJSONObject("id3").getString("artist"));
        assertEquals(2, back.getJSONArray("tags").length());
        assertEquals(-2.5, back.getJSONArray("tags").getJSONObject(1).get("n"));
        assertEquals("[1,{\"a\":[]},null]", new JSONArray(" [1, {\"a\": []}, null] ").toString());
    }

    @Test
    void removeAndAccumulate() {
        JSONObject header = new JSONObject().put("Content-Type", "a");
        // accumulate on a key with one value turns it into an array holding the old and new
        // values.
        header.accumulate("Content-Type", "b");
        assertEquals("[\"a\",\"b\"]", header.getJSONArray("Content-Type").toString());
        assertEquals("b", ((JSONArray) header.remove("Content-Type")).getString(1));
        assertFalse(header.has("Content-Type"));
    }

    @Test
    void errors() {
        assertThrows(JSONException.class, () -> new JSONObject("not json"));
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\":1"));
        // Trailing text after a complete value, and array text given to JSONObject, are rejected
        // just like unterminated input.
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\":1} x"));
        assertThrows(JSONException.class, () -> new JSONObject("[1]"));
        assertThrows(JSONException.class, () -> new JSONArray("{}"));
        JSONObject object = new JSONObject("{\"a\":1,\"s\":\"t\"}");
        assertThrows(JSONException.class, () -> object.get("missing"));
        // Getters do not convert types, so reading a number as a string and a string as an int
        // both throw.
        assertThrows(JSONException.class, () -> object.getString("a"));
        assertThrows(JSONException.class, () -> object.getInt("s"));
        assertThrows(JSONException.class, () -> object.getJSONArray("a"));
        assertThrows(JSONException.class, () -> new JSONArray("[1]").getString(0));
        // Index 1 is past the end of a one-element array.
        assertThrows(JSONException.class, () -> new JSONArray("[1]").get(1));
    }

    @Test
    void stringerWritesNestedText() {
        JSONStringer stringer = new JSONStringer();
        stringer.object().key("a").value(1).key("b").array().value("x").object().endObject().endArray();
        // Text is only available once the outermost scope is closed, and here the object is still
        // open.
        assertNull(stringer.toString());
        stringer.endObject();
        assertEquals("{\"a\":1,\"b\":[\"x\",{}]}", stringer.toString());
        // A value without a key inside an object, and endObject closing an array, both throw.
        assertThrows(JSONException.class, () -> new JSONStringer().object().value(1));
        assertThrows(JSONException.class, () -> new JSONStringer().array().endObject());
    }
}
