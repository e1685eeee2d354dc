package com.gardera;

import static com.gardera.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gardera.ui.components.Song;
import com.gardera.ui.render.Library;

import java.util.concurrent.CountDownLatch;

import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.web.WebEngine;

import jx.utils.net.RPCHandler;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Needs the stand-in server (stubs/server.py) running with its default account.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {

    static boolean loaded(String service) {
        // the three MP3s of the stand-in's folder (a synced playlist file may stand beside them)
        return Library.has(service) && Library.getListItems(service) != null
                && Library.getListItems(service).stream().filter(song -> song.getFileName().endsWith(".mp3")).count() == 3;
    }

    static boolean tagged(String service) {
        return Library.getListItems(service).stream()
                .filter(song -> song.getFileName().endsWith(".mp3")).allMatch(s -> !s.getArtist().equals("unknown"));
    }

    static Scene scene;

    @Test
    @Order(1)
    void cloudDrives() throws Exception {
        home();
        scene = start();
        String[][] drives = {{"google-drive", "#googledrive", "0"}, {"skydrive", "#skydrive", "1"}, {"dropbox", "#dropbox", "2"}};
        for (String[] drive : drives) {
            click(scene, drive[1]);
            script(page("deny"), "document.getElementById('deny').click()");
            waitFor("the sign-in window to close", () -> windows() == 1);
            assertNull(DataStore.get("tokens", drive[0]));
            assertFalse(Library.has(drive[0]));

            click(scene, drive[1]);
            script(page("allow"), "document.getElementById('allow').click()");
            waitFor(drive[0] + " songs", () -> loaded(drive[0]));
            assertEquals(1, windows());
            assertTrue(DataStore.get("tokens", drive[0]).toString().startsWith(":protocol://:host/iroute/api/" + drive[0] + "/login?token="));
            // the code is exchanged once, as a second exchange revokes the token it gave
            Thread.sleep(1000);
            String login = DataStore.get("tokens", drive[0]).toString().replace(":protocol", "http").replace(":host", "localhost:8765");
            assertEquals("1", new RPCHandler().post(login));
            waitFor("the tags", () -> tagged(drive[0]));
            Song ada = Library.getSong("Ada Lane - Morning Light.mp3");
            assertEquals("Morning Light", ada.getTrack());
            assertTrue(ada.getURL().startsWith("http://localhost:8765/music/" + drive[0] + "/"));

            // turn the drive off in setup, so that the next one's songs (the same files) are new
            run(() -> {
                ToggleButton toggle = (ToggleButton) scene.lookup("#setup").lookupAll(".toggle-button").toArray()[Integer.parseInt(drive[2])];
                assertEquals("Online", toggle.getText());
                toggle.fire();
                click(toggle, 1);
                return null;
            });
            assertFalse(Library.has(drive[0]));
            assertNull(DataStore.get("tokens", drive[0]));
        }

    }

    @Test
    @Order(2)
    void sugarSync() throws Exception {
        // no tags kept from the cloud drives, so the songs are looked up again as on a first sign-in
        DataStore.setInObject("id3", null);
        click(scene, "#sugarsync");
        WebEngine login = page("login");
        script(login, "document.getElementById('user').value='user'; document.getElementById('password').value='wrong'; Login()");
        assertTrue(script(login, "document.getElementById('status').textContent").toString().contains("failed"));
        assertNull(DataStore.get("tokens", "sugarsync"));
        // the library is busy a while, as on a first start: the tagger must not run ahead of the render
        CountDownLatch busy = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (Library.class) {
                busy.countDown();
                try { Thread.sleep(2000); } catch (InterruptedException e) { }
            }
        }).start();
        busy.await();
        script(login, "document.getElementById('password').value='secret'; Login()");
        waitFor("sugarsync songs", () -> loaded("sugarsync"));
        assertEquals(1, windows());
        assertNotNull(DataStore.get("tokens", "sugarsync"));
        waitFor("the tags", () -> tagged("sugarsync"));
        assertEquals("Blue Hour", Library.getSong("Cleo Ray - Blue Hour.mp3").getTrack());
    }
}
