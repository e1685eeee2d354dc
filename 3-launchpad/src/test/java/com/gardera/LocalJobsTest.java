/*
 * Drives one running window through the local features in a fixed order: startup, loading a music
 * folder with tags and artwork, search, playback, the queue, playlists, the setup pane, then
 * removing artwork and resetting. The tests share the scene, table and copied music folder made
 * once in startWithMusicFolder, and each relies on what earlier ones leave behind, such as the
 * loaded library, so the Order values must be kept. The helpers read rows and the playing title
 * through the FX thread.
 */
package com.gardera;

import static com.gardera.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gardera.ui.components.Song;
import com.gardera.ui.render.Library;
import com.gardera.ui.render.Queue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The local jobs, in the order a user meets them, on one running window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalJobsTest {

    /**
     * Shared by all the ordered tests and filled once before the first one.
     */
    static Scene scene;
    static Path music;
    static TableView<Song> table;

    @BeforeAll
    static void startWithMusicFolder() throws Exception {
        home();
        // The sample songs are copied into a fresh folder because playback moves one of them away
        // and back.
        music = Files.createTempDirectory("music");
        for (File file : new File("../stubs/music").listFiles()) {
            Files.copy(file.toPath(), music.resolve(file.getName()));
        }
        scene = start();
        // The table exists only after the window has built its content, so the lookup waits for
        // it.
        waitFor("the library table", () -> scene.lookup("#content") != null);
        table = (TableView<Song>) scene.lookup("#content");
    }

    static Song row(int i) throws Exception {
        // Reads directly when already on the FX thread, as inside run blocks; calling run there
        // would wait on a task queued behind the current one until its 30 seconds run out.
        return javafx.application.Platform.isFxApplicationThread() ? table.getItems().get(i) : run(() -> table.getItems().get(i));
    }

    static Song song(String artist) throws Exception {
        // Takes the first row with this artist; get throws when no row matches.
        return run(() -> table.getItems().stream().filter(s -> s.getArtist().equals(artist)).findFirst().get());
    }

    static String track(int row) throws Exception {
        return row(row).getTrack();
    }

    static String playing() throws Exception {
        return run(() -> ((Label) scene.lookup("#controls").lookup("#title")).getText());
    }

    @Test
    @Order(1)
    void startShowsTheWindow() throws Exception {
        assertEquals("3-launchpad - Cloud Music Player", run(() -> main.stage.getTitle()));
        assertEquals("version 1.0", run(() -> ((Label) scene.lookup("#version")).getText()));
        assertNotNull(scene.lookup("#seeker"));
        assertNotNull(scene.lookup("#content"));
        assertEquals(1, run(() -> ((VBox) scene.lookup("#side")).getChildren().size()));
        // The setup pane may still show just after start, so the check waits for it to hide.
        waitFor("the setup pane to hide", () -> !scene.lookup("#setup").isVisible());
    }

    @Test
    @Order(2)
    void hardDriveFolderFillsTheLibraryWithTags() throws Exception {
        // The folder is stored as the source's token first, so the click has a folder to load
        // from.
        DataStore.setInObject("tokens", "hard drive", music.toString());
        click(scene, "#harddrive");
        waitFor("the songs", () -> table.getItems() != null && table.getItems().size() == 3);
        // Rows first show the artist as unknown and are filled when tags are read, so the test
        // waits until none is left.
        waitFor("the tags", () -> table.getItems().stream().allMatch(s -> !s.getArtist().equals("unknown")));
        assertEquals("Morning Light", song("Ada Lane").getTrack());
        assertEquals("Ada Lane - Morning Light", song("Ada Lane").getName());
        // Two artwork files are expected; one song's poster then points into the artwork folder,
        // while another keeps a path ending in poster.jpg.
        waitFor("the artwork", () -> new File(DataStore.get("home").toString(), "artwork").list().length == 2);
        Song ada = song("Ada Lane");
        waitFor("the poster", () -> ada.getPoster().contains("artwork"));
        assertTrue(song("Ben Ocker").getPoster().endsWith("poster.jpg"));
        assertEquals(music.toString(), DataStore.get("tokens", "hard drive"));
    }

    /**
     * Mimics one keystroke: the field holds the text typed so far and the pressed event carries
     * the new character, with the key code always A whatever the character.
     */
    static void type(TextField field, String before, String key) throws Exception {
        run(() -> {
            field.setText(before);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, key, key, KeyCode.A, false, false, false, false));
            return null;
        });
    }

    @Test
    @Order(3)
    void libraryAndSearch() throws Exception {
        press(scene, "Music Library");
        assertEquals(3, run(() -> table.getItems().size()));
        TextField search = (TextField) run(() -> scene.lookup("#library").getScene().lookup(".text-field"));
        // A single letter does not filter yet, so all three rows stay; adding a second letter
        // narrows to one match.
        type(search, "", "b");
        assertEquals(3, run(() -> table.getItems().size()));
        type(search, "b", "e");
        assertEquals("Ben Ocker", row(0).getArtist());
        assertEquals(1, run(() -> table.getItems().size()));
        // An empty field with an empty key resets the search between cases, leaving three rows as
        // checked below.
        type(search, "", "");
        type(search, "hou", "r");
        assertEquals("Blue Hour", row(0).getTrack());
        assertEquals(1, run(() -> table.getItems().size()));
        type(search, "", "");
        assertEquals(3, run(() -> table.getItems().size()));
        // a changed word searches all the songs again, not the last matches
        type(search, "r", "a");
        assertEquals("Cleo Ray", row(0).getArtist());
        // After "ra" shows one artist, "ri" finds a different one, which works only if the search
        // starts again from all three songs.
        type(search, "r", "i");
        assertEquals("Ben Ocker", row(0).getArtist());
        assertEquals(1, run(() -> table.getItems().size()));
        type(search, "", "");
    }

    @Test
    @Order(4)
    void playback() throws Exception {
        // The stand-in sound card plays a song at once, so loop keeps one song on.
        click(scene, "#loop");
        // Double-clicking row 0 starts it; the title label, artist label and poster image must
        // then match that row.
        doubleClickRow(table, 0);
        assertEquals(track(0), playing());
        assertEquals(row(0).getArtist(), run(() -> ((Label) scene.lookup("#controls").lookup("#artist")).getText()));
        assertEquals(row(0).getPoster(), run(() -> ((ImageView) scene.lookup("#poster")).getImage().getUrl()));
        waitFor("playback", () -> main.player.isPlaying());
        waitFor("the seeker", () -> ((Slider) scene.lookup("#seeker")).getValue() > 0);
        // a replay that starts as pause is clicked may undo it, so click until it holds
        waitFor("pause", () -> {
            click(scene.lookup("#pause"), 1);
            return main.player.player.getStatus() == MediaPlayer.Status.PAUSED && scene.lookup("#play").isVisible();
        });
        click(scene, "#play");
        waitFor("play", () -> main.player.isPlaying());

        // With three rows and row 0 playing, back wraps to row 2, and next then goes to row 0 and
        // then row 1.
        click(scene, "#back");
        assertEquals(track(2), playing());
        click(scene, "#next");
        assertEquals(track(0), playing());
        click(scene, "#next");
        assertEquals(track(1), playing());
        waitFor("playback", () -> main.player.isPlaying());
        // With loop on, the same song is still playing a second later.
        Thread.sleep(1000);
        assertEquals(track(1), playing());
        String looped = track(1);
        // Turning loop off lets the song's end move playback to another song, seen as a change of
        // title.
        click(scene, "#loop");
        waitFor("the next song at the end", () -> !((Label) scene.lookup("#controls").lookup("#title")).getText().equals(looped));
        click(scene, "#loop");
        // the song the loop holds, once its player is built, paused
        waitFor("the looped song", () -> main.player.isPlaying() && main.player.player.getMedia().getSource()
                .equals(Library.getSong(main.player.getCurrentSong().getFileName()).getURL()));
        // Paused so the seeks below measure a position that is not moving.
        waitFor("pause", () -> {
            click(scene.lookup("#pause"), 1);
            return main.player.player.getStatus() == MediaPlayer.Status.PAUSED;
        });

        // a drag moves the slider in steps; each step seeks and shows the time it finds
        for (double value : new double[] {90, 91}) {
            run(() -> {
                Slider slider = (Slider) scene.lookup("#seeker");
                slider.setValue(value);
                slider.fireEvent(new MouseEvent(MouseEvent.MOUSE_DRAGGED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, true, null));
                return null;
            });
            // The slider value is a percentage of the total length: for a 100-second song, 90
            // means 90000 ms, and the player must land within 100 ms of it.
            waitFor("the seek", () -> Math.abs(main.player.player.getCurrentTime().toMillis()
                    - value / 100 * main.player.player.getTotalDuration().toMillis()) < 100);
        }
        waitFor("the elapsed time", () -> ((Label) scene.lookup("#progress")).getText().equals("00:01"));

        // Row 2's file is moved away; its title still shows when played, and next must still reach
        // row 0 and play its URL.
        Path missing = music.resolve(row(2).getFileName());
        Files.move(missing, music.resolve("gone"));
        doubleClickRow(table, 2);
        assertEquals(track(2), playing());
        click(scene, "#next");
        assertEquals(track(0), playing());
        String url = row(0).getURL();
        waitFor("playback after a missing song", () -> main.player.isPlaying()
                && main.player.player.getMedia().getSource().equals(url));
        // The file is moved back so later tests see all three songs again.
        Files.move(music.resolve("gone"), missing);
        // Paused so playback does not run on into the next tests.
        run(() -> {
            main.player.pause();
            return null;
        });
    }

    @Test
    @Order(5)
    void queue() throws Exception {
        // Rows are ticked through their Song objects, which the checkbox cells follow.
        run(() -> {
            row(0).setSelected(true);
            row(2).setSelected(true);
            return null;
        });
        // Adding takes the two ticked songs, unticks them, and builds one tile for each.
        press(scene, "Add to queue");
        assertEquals(2, Queue.qlist.size());
        assertFalse(row(0).getSelected());
        FlowPane tiles = (FlowPane) scene.lookup("#tile");
        assertEquals(2, run(() -> tiles.getChildren().size()));
        waitFor("the queue view", () -> ((Label) scene.lookup("#libtitle")).getText().equals("Music Queue"));

        // Grid and List switch which of the tile pane and the queue list is visible.
        press(scene, "Grid");
        assertTrue(run(() -> tiles.isVisible() && !scene.lookup("#qlist").isVisible()));
        press(scene, "List");
        assertTrue(run(() -> !tiles.isVisible() && scene.lookup("#qlist").isVisible()));

        // Double-clicking the second tile plays row 2's song, the second queued; next then reaches
        // row 0's song.
        run(() -> {
            click(tiles.getChildren().get(1), 2);
            return null;
        });
        assertEquals(track(2), playing());
        click(scene, "#next");
        assertEquals(track(0), playing());
        run(() -> {
            main.player.pause();
            return null;
        });

        // Removing the first queued song, row 0's, leaves row 2's song at index 0 and a single
        // tile.
        run(() -> {
            Queue.qlist.get(0).setSelected(true);
            return null;
        });
        press(scene, "Remove");
        assertEquals(row(2).getArtist(), Queue.qlist.get(0).getArtist());
        assertEquals(1, run(() -> tiles.getChildren().size()));
        run(() -> {
            Queue.qlist.get(0).setSelected(true);
            return null;
        });
        // Emptying the queue brings the library view back, seen through the Add to queue button's
        // parent showing.
        press(scene, "Remove");
        assertEquals(0, Queue.qlist.size());
        waitFor("the library view", () -> button(scene, "Add to queue").getParent().isVisible());

        // a song whose tile cannot be filled still gets one, so tiles and queue keep their positions
        run(() -> {
            Queue.add(new JSONArray().put(new JSONObject().put("name", "x.mp3").put("id3", new JSONObject().put("poster", ""))), main.player);
            Queue.tile();
            return null;
        });
        assertEquals(1, run(() -> tiles.getChildren().size()));
        // The filler song is removed so the queue is empty for the tests that follow.
        run(() -> {
            Queue.qlist.get(0).setSelected(true);
            Queue.remove();
            return null;
        });
    }

    @Test
    @Order(6)
    void playlists() throws Exception {
        press(scene, "Music Library");
        // Rows 0 and 1 are ticked, and a new playlist named My Mix is saved from them.
        run(() -> {
            row(0).setSelected(true);
            row(1).setSelected(true);
            return null;
        });
        press(scene, "New playlist");
        // The playlist pane is reached as the grandparent of its save button.
        VBox plist = (VBox) run(() -> scene.lookup("#save").getParent().getParent());
        assertTrue(run(plist::isVisible));
        run(() -> {
            ((TextField) plist.lookup("#search")).setText("My Mix");
            return null;
        });
        press(scene, "Save");
        waitFor("the playlist", () -> playlist(scene, "My Mix") != null);
        // The entry's info label counts the playlist's songs: two ticked rows give "2 available".
        assertEquals("2 available", run(() -> ((Label) playlist(scene, "My Mix").lookup("#info")).getText()));
        run(() -> {
            click(playlist(scene, "My Mix"), 1);
            return null;
        });
        // Clicking the entry shows only the playlist's two songs in the table.
        assertEquals(2, run(() -> table.getItems().size()));

        press(scene, "Music Library");
        run(() -> {
            row(2).setSelected(true);
            return null;
        });
        press(scene, "New playlist");
        // With row 2 ticked, the released key makes "mi" search the saved lists; My Mix's result
        // box is ticked so Add puts row 2 into it.
        run(() -> {
            TextField search = (TextField) plist.lookup("#search");
            search.setText("mi");
            search.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "i", "i", KeyCode.I, false, false, false, false));
            Node box = plist.lookup("#results").lookup("#checkbox");
            ((javafx.scene.control.CheckBox) box).setSelected(true);
            click(box, 1);
            return null;
        });
        press(scene, "Add");
        // The list grows in place: the pane still has one entry, and three songs are saved under
        // its name.
        waitFor("three songs", () -> ((Label) playlist(scene, "My Mix").lookup("#info")).getText().equals("3 available"));
        assertEquals(1, run(() -> ((VBox) scene.lookup("#playlist")).getChildren().size()));
        assertEquals(3, ((JSONArray) DataStore.get("playlists", "My Mix")).length());

        // the playlist on show is removed: its view resolves to no list and shows an empty table
        run(() -> {
            click(playlist(scene, "My Mix"), 1);
            ((javafx.scene.control.CheckBox) playlist(scene, "My Mix").lookup("#checkbox")).setSelected(true);
            return null;
        });
        press(scene, "Remove ticked playlists");
        assertNull(run(() -> playlist(scene, "My Mix")));
        assertNull(DataStore.get("playlists", "My Mix"));
        assertTrue(run(() -> table.getItems().isEmpty()));
    }

    @Test
    @Order(7)
    void setup() throws Exception {
        click(scene, "#btn_setup");
        assertTrue(run(() -> scene.lookup("#setup").isVisible()));
        // The third toggle with text is taken as the dropbox toggle; it reads Offline before that
        // source has files or a token.
        ToggleButton dropbox = (ToggleButton) run(() -> scene.lookup("#setup").lookupAll(".toggle-button")
                .stream().filter(n -> ((ToggleButton) n).getText() != null).skip(2).findFirst().get());
        assertEquals("Offline", run(dropbox::getText));

        // Rendering files and storing a token for the source turns its toggle to Online.
        run(() -> {
            Library.render("dropbox", new JSONArray().put(new JSONObject().put("name", "d.mp3").put("url", "http://localhost/d.mp3")));
            DataStore.setInObject("tokens", "dropbox", "token");
            return null;
        });
        assertEquals("Online", run(dropbox::getText));
        click(scene, "#btn_setup");
        // The toggle gets both fire and a click; afterwards the source reads Offline, is gone from
        // the library and has no stored token.
        run(() -> {
            dropbox.fire();
            click(dropbox, 1);
            return null;
        });
        assertEquals("Offline", run(dropbox::getText));
        assertFalse(Library.has("dropbox"));
        assertNull(DataStore.get("tokens", "dropbox"));

        // The fifth toggle in the setup pane, counted among all its toggles, is taken as the
        // offline playback switch.
        ToggleButton offline = (ToggleButton) run(() -> ((java.util.List<Node>) new java.util.ArrayList<>(
                scene.lookup("#setup").lookupAll(".toggle-button"))).get(4));
        click(scene, "#btn_setup");
        run(() -> {
            offline.fire();
            click(offline, 1);
            return null;
        });
        assertEquals("Enabled", run(offline::getText));
        // Enabling it stores true under offline.playback and shows an Offline button.
        assertEquals(Boolean.TRUE, DataStore.get("offline.playback", "offline.playback"));
        assertTrue(run(() -> button(scene, "Offline").isVisible()));

        press(scene, "Close");
        waitFor("the pane to hide", () -> !scene.lookup("#setup").isVisible());
    }

    @Test
    @Order(8)
    void removeArtworkThenReset() throws Exception {
        // Removing artwork empties the artwork folder and drops the poster from the stored tags,
        // so the song falls back to a path ending in poster.jpg.
        press(scene, "Remove artwork");
        assertEquals(0, new File(DataStore.get("home").toString(), "artwork").list().length);
        assertFalse(((JSONObject) DataStore.get("id3", "Ada Lane - Morning Light.mp3")).has("poster"));
        assertTrue(song("Ada Lane").getPoster().endsWith("poster.jpg"));

        // Reset clears the stored folder and every stored tag.
        press(scene, "Reset player");
        assertNull(DataStore.get("tokens", "hard drive"));
        assertEquals(0, ((JSONObject) DataStore.get("id3")).length());
    }
}
