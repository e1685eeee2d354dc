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
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class ReconnectTest {

    @Test
    void storedFolderReconnectsAndReloads() throws Exception {
        home();
        Path music = Files.createTempDirectory("music");
        for (File file : new File("../stubs/music").listFiles()) {
            Files.copy(file.toPath(), music.resolve(file.getName()));
        }
        DataStore.Initialize();
        DataStore.setInObject("tokens", "hard drive", music.toString());
        DataStore.save();

        Scene scene = start();
        waitFor("the reconnected songs", () -> scene.lookup("#content") != null
                && ((TableView<Song>) scene.lookup("#content")).getItems() != null
                && ((TableView<Song>) scene.lookup("#content")).getItems().size() == 3);

        Files.copy(new File("src/test/resources/tagged.mp3").toPath(), music.resolve("new.mp3"));
        press(scene, "Reload hard drive songs");
        waitFor("the rescan", () -> Library.files.size() == 4 && Library.has("hard drive"));

        Path empty = Files.createTempDirectory("empty");
        DataStore.setInObject("tokens", "hard drive", empty.toString());
        press(scene, "Reload hard drive songs");
        waitFor("the empty library", () -> Library.files.isEmpty() && Library.has("hard drive")
                && ((TableView<Song>) scene.lookup("#content")).getItems().isEmpty());
        Thread.sleep(500);
        assertEquals(1, run(() -> Window.getWindows().filtered(Window::isShowing).size()));
    }
}
