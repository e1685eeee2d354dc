/*
 * Checks that HSQLDBHandler loads lists of name and artist maps into a table named main in the
 * in-memory database at mem:thebear. A separate SQLHandlerImpl then queries that same database by
 * URL. Its results come back as JSON with a meta array of upper-cased column names and a data
 * array of row objects.
 */
package jx.utils.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jx.utils.json.JSONObject;
import jx.utils.sql.jdbc.SQLHandler;
import jx.utils.sql.jdbc.impl.HSQLDBHandler;
import jx.utils.sql.jdbc.impl.SQLHandlerImpl;

import org.junit.jupiter.api.Test;

class HSQLDBHandlerTest {

    /**
     * A null artist is kept in the map as a null value.
     */
    static HashMap<String, String> record(String name, String artist) {
        HashMap<String, String> record = new HashMap<>();
        record.put("name", name);
        record.put("artist", artist);
        return record;
    }

    @Test
    void loadsRecordsAndSelectsThem() throws Exception {
        HSQLDBHandler db = new HSQLDBHandler();
        assertFalse(db.hasTable());
        // An empty list creates no table.
        db.run(new ArrayList<>());
        assertFalse(db.hasTable());

        List<HashMap> records = new ArrayList<>();
        records.add(record("a.mp3", "Ada"));
        records.add(record("b.mp3", null));
        db.run(records);
        assertTrue(db.hasTable());
        // This second run appends to the table instead of replacing it, since three rows are
        // counted below.
        db.run(List.of(record("c.mp3", "Cleo")));

        SQLHandler sql = new SQLHandlerImpl();
        sql.setURI("jdbc:hsqldb:mem:thebear");
        sql.setDrivers(null);
        sql.setUser("sa");
        sql.run("select name, artist from main order by name");
        JSONObject result = sql.get();
        assertEquals("[\"NAME\",\"ARTIST\"]", result.getJSONArray("meta").toString());
        assertEquals(3, result.getJSONArray("data").length());
        // Rows are ordered by name, so index 1 is b.mp3, whose null artist is expected to read
        // back as "-".
        assertEquals("-", result.getJSONArray("data").getJSONObject(1).getString("ARTIST"));
        assertEquals("Cleo", result.getJSONArray("data").getJSONObject(2).getString("ARTIST"));

        sql.run("select name from main where name = 'none'");
        // A query with no rows gives a result with no data key at all.
        assertFalse(sql.get().has("data"));

        // a failed insert or select reaches no one's records and leaves no session open
        assertThrows(SQLException.class, () -> db.run(List.of(record("x".repeat(200), "Ada"))));
        sql.run("select * from none");
        sql.run("select count(*) from information_schema.system_sessions");
        // C1 is HSQLDB's label for the unnamed count column; a count of 1 means only this query's
        // session is still open.
        assertEquals("1", sql.get().getJSONArray("data").getJSONObject(0).getString("C1"));
    }
}
