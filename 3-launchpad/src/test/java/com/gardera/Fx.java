package com.gardera;

import static org.junit.jupiter.api.Assertions.fail;

import com.gardera.ui.components.StringTableCell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.input.MouseEvent;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helper: starts Main on a Stage with user.home in a temporary folder, and runs code on the
 * FX thread.
 */
public class Fx {

    public static Main main;

    public static Path home() throws Exception {
        Path home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        return home;
    }

    public static Scene start() throws Exception {
        if (main == null) {
            Platform.setImplicitExit(false);
            CompletableFuture<Void> started = new CompletableFuture<>();
            Platform.startup(() -> started.complete(null));
            started.get(30, TimeUnit.SECONDS);
        }
        main = new Main();
        return run(() -> {
            Stage stage = new Stage();
            main.start(stage);
            return stage.getScene();
        });
    }

    public static <T> T run(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (run(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    public static void click(Node node, int count) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, true, false, false, true, false, true, null));
    }

    /** Clicks the node with this id in the scene, on the FX thread. */
    public static void click(Scene scene, String id) throws Exception {
        run(() -> {
            click(scene.lookup(id), 1);
            return null;
        });
    }

    /** The button with this text in the scene. */
    public static Node button(Scene scene, String text) {
        for (Node node : scene.getRoot().lookupAll(".button")) {
            if (node instanceof Labeled && text.equals(((Labeled) node).getText())) {
                return node;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Clicks the button with this text, on the FX thread. */
    public static void press(Scene scene, String text) throws Exception {
        run(() -> {
            click(button(scene, text), 1);
            return null;
        });
    }

    /** The page of the first other window whose page has an element with this id. */
    public static WebEngine page(String id) throws Exception {
        WebEngine[] found = new WebEngine[1];
        waitFor("a page with #" + id, () -> {
            for (Window window : Window.getWindows()) {
                Node view = window.getScene() == null ? null : window.getScene().getRoot().lookup(".web-view");
                if (window.isShowing() && view != null) {
                    WebEngine engine = ((WebView) view).getEngine();
                    if (engine.getLoadWorker().getState() == Worker.State.SUCCEEDED
                            && engine.getDocument() != null && engine.getDocument().getElementById(id) != null) {
                        found[0] = engine;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the script in the page, on the FX thread. */
    public static Object script(WebEngine engine, String script) throws Exception {
        return run(() -> engine.executeScript(script));
    }

    /** The number of windows showing, the main one included. */
    public static int windows() {
        try {
            return Platform.isFxApplicationThread() ? Window.getWindows().filtered(Window::isShowing).size() : run(Fx::windows);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Double-clicks a cell of the table's row, as a user plays a song. */
    public static void doubleClickRow(TableView<?> table, int index) throws Exception {
        waitFor("row cells", () -> cellOf(table, index) != null);
        run(() -> {
            click(cellOf(table, index), 2);
            return null;
        });
    }

    static Node cellOf(TableView<?> table, int index) {
        for (Node node : table.lookupAll(".table-cell")) {
            // a cell shown since the table's last layout, not one left over from earlier items
            if (node instanceof StringTableCell && ((StringTableCell) node).getTableRow().getIndex() == index
                    && ((StringTableCell) node).getItem() != null
                    && ((StringTableCell) node).getTableRow().getItem() == table.getItems().get(index)) {
                return node;
            }
        }
        return null;
    }

    /** The entry of this saved playlist in the playlist pane, or null. */
    public static Node playlist(Scene scene, String name) {
        for (Node node : ((VBox) scene.lookup("#playlist")).getChildren()) {
            if (name.equals(node.getId())) {
                return node;
            }
        }
        return null;
    }
}
