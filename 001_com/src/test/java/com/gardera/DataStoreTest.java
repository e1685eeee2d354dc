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
        DataStore.setInObject("tokens", "hard drive", null);
        DataStore.read();
        assertEquals("/music", DataStore.get("tokens", "hard drive"));

        DataStore.clear();
        assertNull(DataStore.get("tokens", "hard drive"));
        assertEquals(0, ((JSONObject) DataStore.get("playlists")).length());
        assertEquals(1, folder.listFiles(File::isFile).length);
    }
}
