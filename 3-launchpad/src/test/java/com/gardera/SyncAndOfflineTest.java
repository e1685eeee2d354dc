package com.gardera;

import static com.gardera.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gardera.ui.components.Song;
import com.gardera.ui.render.Library;
import com.gardera.ui.render.Queue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import jx.utils.json.JSONArray;

import org.junit.jupiter.api.Test;

/**
 * Needs the stand-in server (stubs/server.py) running.
 */
class SyncAndOfflineTest {

    static Scene scene;

    static void signInToDropbox() throws Exception {
        click(scene, "#dropbox");
        script(page("allow"), "document.getElementById('allow').click()");
        waitFor("dropbox songs", () -> Library.has("dropbox") && Library.getListItems("dropbox").size() >= 3);
    }

    @Test
    void syncUpAndDownThenPlayOffline() throws Exception {
        home();
        scene = start();
        signInToDropbox();
        // dropbox songs are tagged from the files at their URLs, artwork included
        waitFor("the artwork", () -> Library.getSong("Ada Lane - Morning Light.mp3").getPoster().contains("artwork"));
        TableView<Song> table = (TableView<Song>) scene.lookup("#content");
        run(() -> {
            table.getItems().get(0).setSelected(true);
            table.getItems().get(1).setSelected(true);
            return null;
        });
        press(scene, "New playlist");
        run(() -> {
            ((TextField) scene.lookup("#save").getParent().getParent().lookup("#search")).setText("Road");
            return null;
        });
        press(scene, "Save");
        waitFor("the playlist", () -> playlist(scene, "Road") != null);

        run(() -> {
            CheckBox box = (CheckBox) scene.lookup("#box_dropbox");
            box.setSelected(true);
            click(box, 1);
            return null;
        });
        click(scene, "#sync_up");

        press(scene, "Reset player");
        assertNull(DataStore.get("playlists", "Road"));
        run(() -> {
            ToggleButton toggle = (ToggleButton) scene.lookup("#setup").lookupAll(".toggle-button").toArray()[2];
            assertEquals("Online", toggle.getText());
            toggle.fire();
            click(toggle, 1);
            return null;
        });
        assertFalse(Library.has("dropbox"));
        signInToDropbox();
        click(scene, "#sync_down");
        waitFor("the synced playlist", () -> DataStore.get("playlists", "Road") != null && playlist(scene, "Road") != null);
        assertEquals(2, ((JSONArray) DataStore.get("playlists", "Road")).length());

        Path music = Files.createTempDirectory("music");
        DataStore.setInObject("tokens", "hard drive", music.toString());
        click(scene, "#harddrive");
        waitFor("the music folder", () -> Library.has("hard drive"));
        press(scene, "Music Library");
        ToggleButton offline = (ToggleButton) run(() -> scene.lookup("#setup").lookupAll(".toggle-button").toArray()[4]);
        run(() -> {
            offline.fire();
            click(offline, 1);
            return null;
        });
        assertTrue(run(() -> button(scene, "Offline").isVisible()));
        run(() -> {
            table.getItems().forEach(song -> song.setSelected(song.getFileName().endsWith(".mp3")));
            return null;
        });
        press(scene, "Add to queue");
        assertEquals(3, Queue.qlist.size());
        press(scene, "Offline");
        File playback = music.resolve("playback").toFile();
        waitFor("the downloads", () -> playback.list().length == 3 && Queue.qlist.stream()
                .allMatch(song -> Library.getSong(song.getFileName()).getURL().startsWith("file:")));
        String name = Queue.qlist.get(2).getFileName();
        assertEquals(new File("../stubs/music", name).length(), new File(playback, name).length());

        run(() -> {
            click(((FlowPane) scene.lookup("#tile")).getChildren().get(2), 2);
            return null;
        });
        waitFor("offline playback", () -> main.player.player != null
                && main.player.player.getMedia().getSource().equals(new File(playback, name).toURI().toASCIIString().replace(" ", "%20")));
    }
}
