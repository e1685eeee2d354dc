package com.gardera;

import static com.gardera.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gardera.ui.components.Song;
import com.gardera.ui.render.Library;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Needs the stand-in server (stubs/server.py) running with its defaults: release 1.1, and the
 * streaming log in stubs/streaming.log.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateAndTunesTest {

    static Scene scene;

    @Test
    @Order(1)
    void updateCheck() throws Exception {
        home();
        scene = start();
        Node link = scene.lookup("#hyperlink");
        waitFor("the update link", () -> link.getOnMouseClicked() != null);
        assertTrue(run(link::isVisible));

        DataStore.data.put("version", "1.1");
        run(() -> {
            main.newVersion();
            return null;
        });
        waitFor("the link to hide", () -> !link.isVisible());

        // a server that never answers holds up no window
        Object host = DataStore.get("host");
        try (ServerSocket silent = new ServerSocket(0)) {
            DataStore.data.put("host", "localhost:" + silent.getLocalPort());
            run(() -> {
                main.newVersion();
                return null;
            });
            assertEquals(1, windows());
        } finally {
            DataStore.data.put("host", host);
        }
    }

    @Test
    @Order(2)
    void tunesAndTheStreamingLog() throws Exception {
        click(scene, "#mservice");
        script(page("add"), "document.querySelectorAll('input').forEach(function (box) { box.checked = true; }); add()");
        waitFor("the tunes", () -> Library.has("Tunes") && Library.getListItems("Tunes").size() == 3);
        assertEquals(1, windows());
        Node item = run(() -> ((VBox) scene.lookup("#playlist")).getChildren().get(0));
        assertEquals("3 available", run(() -> ((Label) item.lookup("#info")).getText()));
        // the tunes added again take the place of the first ones
        click(scene, "#mservice");
        script(page("add"), "document.querySelectorAll('input').forEach(function (box) { box.checked = true; }); add()");
        assertEquals(3, Library.getListItems("Tunes").size());
        assertEquals("3 available", run(() -> ((Label) ((VBox) scene.lookup("#playlist")).getChildren().get(0).lookup("#info")).getText()));

        File log = new File("../stubs/streaming.log");
        log.delete();
        TableView<Song> table = (TableView<Song>) scene.lookup("#content");
        String name = run(() -> table.getItems().get(1).getFileName());
        doubleClickRow(table, 1);
        waitFor("the streaming log", () -> {
            try {
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("action=streaming input=" + name);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
