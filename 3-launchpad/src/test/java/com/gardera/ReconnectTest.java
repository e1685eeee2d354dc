/*
 * Checks that a music folder stored before start is loaded again on start, then how the library's
 * per-source index ranges move when that folder is rescanned next to another source. It also
 * reloads from an empty folder, checking that no other window opens, and turns off a source while
 * the emptied view is on show.
 */
package com.gardera;

import static com.gardera.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gardera.ui.components.Song;
import com.gardera.ui.render.Library;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Scene;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

import org.junit.jupiter.api.Test;

class ReconnectTest {

    @Test
    void storedFolderReconnectsAndReloads() throws Exception {
        home();
        Path music = Files.createTempDirectory("music");
        for (File file : new File("../stubs/music").listFiles()) {
            Files.copy(file.toPath(), music.resolve(file.getName()));
        }
        // The folder is saved before start, so start must reconnect it without any click.
        DataStore.Initialize();
        DataStore.setInObject("tokens", "hard drive", music.toString());
        DataStore.save();

        Scene scene = start();
        waitFor("the reconnected songs", () -> scene.lookup("#content") != null
                && ((TableView<Song>) scene.lookup("#content")).getItems() != null
                && ((TableView<Song>) scene.lookup("#content")).getItems().size() == 3);

        // a source loaded after the folder keeps its songs when the folder's range is taken out
        run(() -> {
            Library.render("dropbox", new JSONArray().put(new JSONObject().put("name", "d.mp3").put("url", "http://localhost/d.mp3")));
            return null;
        });
        // The dropbox range begins at 3, just after the folder's three songs.
        assertEquals(3, Library.getIntervals("dropbox").getInt("beg"));
        Files.copy(new File("src/test/resources/tagged.mp3").toPath(), music.resolve("new.mp3"));
        press(scene, "Reload hard drive songs");
        // After a fourth file is added and the folder reloaded, the folder's range is taken out
        // and rebuilt after the other source: dropbox moves to 0 to 1 and the folder ends at 5,
        // five files in all.
        waitFor("the rescan", () -> Library.files.size() == 5 && Library.has("hard drive"));
        assertEquals(0, Library.getIntervals("dropbox").getInt("beg"));
        assertEquals(1, Library.getIntervals("dropbox").getInt("end"));
        assertEquals("http://localhost/d.mp3", Library.getSong("d.mp3").getURL());
        assertEquals(5, Library.getIntervals("hard drive").getInt("end"));

        Path empty = Files.createTempDirectory("empty");
        DataStore.setInObject("tokens", "hard drive", empty.toString());
        press(scene, "Reload hard drive songs");
        // An empty folder leaves only the dropbox file in the library, and the table for the
        // folder shows nothing.
        waitFor("the empty library", () -> Library.files.size() == 1 && Library.has("hard drive")
                && ((TableView<Song>) scene.lookup("#content")).getItems().isEmpty());
        // The pause gives any window opened by the empty reload time to show before the windows
        // are counted.
        Thread.sleep(500);
        assertEquals(1, run(() -> Window.getWindows().filtered(Window::isShowing).size()));

        // turning off a drive while the folder's songs are on show leaves their view whole
        run(() -> {
            // The third toggle in the setup pane gets both fire and a click; the dropbox source is
            // then gone while the empty view stays empty.
            ToggleButton toggle = (ToggleButton) scene.lookup("#setup").lookupAll(".toggle-button").toArray()[2];
            toggle.fire();
            click(toggle, 1);
            return null;
        });
        assertFalse(Library.has("dropbox"));
        assertTrue(run(() -> ((TableView<Song>) scene.lookup("#content")).getItems().isEmpty()));
    }
}
