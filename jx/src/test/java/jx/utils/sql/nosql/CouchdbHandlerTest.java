/*
 * Exercises CouchdbHandler end to end against a live server. It covers creating a database and
 * reading its metadata, creating, reading and updating documents, adding an attachment, and
 * querying a design-document view with and without a key. A second handler then checks that its
 * database is created on its first create. System.nanoTime in the name gives each run a database
 * that does not exist yet.
 */
package jx.utils.sql.nosql;

import static org.junit.jupiter.api.Assertions.*;

import jx.utils.json.JSONObject;
import jx.utils.net.RPCHandler;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * Runs against the CouchDB-compatible server that .ci/run starts (pouchdb-server), at COUCHDB_URL
 * or http://127.0.0.1:5984.
 */
class CouchdbHandlerTest {

    static final String URL = System.getenv().getOrDefault("COUCHDB_URL", "http://127.0.0.1:5984");

    @Test
    void databaseDocumentsViewsAndAttachments() throws Exception {
        String db = "songs" + System.nanoTime();
        CouchdbHandler couch = new CouchdbHandler();
        couch.init(URL, db, null);

        assertFalse(couch.hasDatabase(db));
        assertTrue(couch.createdb(db).toString().contains("\"ok\""));
        assertTrue(couch.hasDatabase(db));
        assertEquals(db, couch.meta().getString("db_name"));

        // The id a/1 contains a slash, so getDocument below is given it already escaped as a%2F1,
        // while meta takes the raw id.
        JSONObject created = new JSONObject(couch.create("a/1", new JSONObject().put("artist", "Ada").put("name", "a.mp3")).toString());
        couch.create("b", new JSONObject().put("artist", "Ben").put("name", "b.mp3"));
        assertEquals(2, couch.list().getInt("total_rows"));
        assertEquals("Ada", ((JSONObject) couch.getDocument("a%2F1")).getString("artist"));
        assertEquals("Ada", couch.meta("a/1").getString("artist"));

        JSONObject document = couch.meta("a/1").put("artist", "Ada Lane");
        JSONObject updated = new JSONObject(couch.update(document).toString());
        // CouchDB revisions begin with an edit count, so "2-" shows one update on top of the
        // create.
        assertTrue(updated.getString("rev").startsWith("2-"));
        assertEquals("Ada Lane", couch.meta("a/1").getString("artist"));
        // A document with no _id is expected to make update return null.
        assertNull(couch.update(new JSONObject().put("artist", "none")));

        // The attachment goes onto document b at its current revision, since CouchDB rejects
        // writes against a stale revision.
        couch.create(new JSONObject().put("id", "b").put("rev", couch.meta("b").getString("_rev")), "lyrics.txt", "la la", "text/plain");
        assertEquals("la la", IOUtils.toString(new RPCHandler().getStream(URL + "/" + db + "/b/lyrics.txt"), "utf-8"));

        JSONObject views = new JSONObject().put("by_artist", new JSONObject().put("map", "function(doc){ emit(doc.artist, doc.name); }"));
        couch.create("_design/songs", new JSONObject().put("views", views));
        assertEquals(2, couch.execute("songs", "by_artist").getJSONArray("rows").length());
        // View keys are JSON values, so the string Ben is sent quoted and URL-encoded as
        // %22Ben%22.
        JSONObject ben = couch.execute("songs", "by_artist", "%22Ben%22");
        assertEquals(1, ben.getJSONArray("rows").length());
        assertEquals("b.mp3", ben.getJSONArray("rows").getJSONObject(0).getString("value"));

        CouchdbHandler other = new CouchdbHandler();
        // The trailing slash on the server URL and the two-argument init must still reach the
        // server; the empty create is expected to create the database db + "x".
        other.init(URL + "/", db + "x");
        other.create("", null);
        assertTrue(other.hasDatabase(db + "x"));
        // A missing document yields CouchDB's error object rather than null.
        assertEquals("not_found", ((JSONObject) other.getDocument("missing")).getString("error"));
        // An unescaped slash makes this path point at the attachment, and the test expects null
        // for it.
        assertNull(couch.getDocument("b/lyrics.txt"));
    }
}
