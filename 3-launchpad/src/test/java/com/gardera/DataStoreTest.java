/*
 * Checks the data store in a temporary home folder. Initializing creates the data folder with an
 * artwork folder and one data file whose text does not show the key names. Saved values survive a
 * read, and clear empties tokens and playlists but keeps one file. A folder holding only artwork
 * gets a data file, and clearing works with a backslash separator.
 */
package com.gardera;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import jx.utils.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataStoreTest {

    @TempDir
    Path home;

    @Test
    void storesEncryptedAndClears() throws Exception {
        System.setProperty("user.home", home.toString());
        DataStore.Initialize();

        File folder = home.resolve("the-phi").resolve("3-launchpad").toFile();
        assertTrue(new File(folder, "artwork").isDirectory());
        File[] files = folder.listFiles(File::isFile);
        assertEquals(1, files.length);
        assertFalse(new String(Files.readAllBytes(files[0].toPath())).contains("tokens"));
        assertEquals("1.0", DataStore.get("version"));

        DataStore.setInObject("tokens", "hard drive", "/music");
        DataStore.save();
        // The value is dropped in memory before the read, so the assertion shows read brings back
        // the saved copy.
        DataStore.setInObject("tokens", "hard drive", null);
        DataStore.read();
        assertEquals("/music", DataStore.get("tokens", "hard drive"));

        DataStore.clear();
        assertNull(DataStore.get("tokens", "hard drive"));
        assertEquals(0, ((JSONObject) DataStore.get("playlists")).length());
        assertEquals(1, folder.listFiles(File::isFile).length);

        // a data folder that holds only its artwork folder gets a data file of its own
        Path other = home.resolve("other");
        other.resolve("the-phi").resolve("3-launchpad").resolve("artwork").toFile().mkdirs();
        System.setProperty("user.home", other.toString());
        DataStore.Initialize();
        assertEquals(1, other.resolve("the-phi").resolve("3-launchpad").toFile().listFiles(File::isFile).length);

        // a backslash separator, as on Windows
        System.setProperty("user.home", home.resolve("windows").toString());
        // The separator is restored in finally so later code never sees a backslash, even when
        // clear throws.
        System.setProperty("file.separator", "\\");
        try {
            DataStore.clear();
        } finally {
            System.setProperty("file.separator", "/");
        }
        assertEquals(0, ((JSONObject) DataStore.get("tokens")).length());
    }
}
