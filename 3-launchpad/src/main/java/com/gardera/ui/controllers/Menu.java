/*
 * Controls the main music window. It sets up two song tables, the library and the queue, opens
 * sign-in or folder windows for a music source, filters the library as the user types, and slides
 * between the library and queue panes in 400 ms animations. A source button reuses songs the
 * static Library already holds under that source id, or first opens a window to fetch them. Songs
 * ticked in the checkbox column go to the static Queue or to the side pane's playlist form. Queued
 * songs from cloud origins can be downloaded to a playback folder on background threads.
 * initialize runs when the FXML loads, and init(player, scene) must run before anything plays or
 * queues songs.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.Main;
import com.gardera.ThreeLaunchpad;
import com.gardera.ui.components.CheckBoxCell;
import com.gardera.ui.components.Song;
import com.gardera.ui.components.StringTableCell;
import com.gardera.ui.render.Library;
import com.gardera.ui.render.Queue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;
import jx.utils.net.RPCHandler;

import org.apache.commons.io.IOUtils;

public class Menu extends AnchorPane implements Initializable
{
    @FXML    Node sugarsync;
    @FXML    Node googledrive;
    @FXML    Node skydrive;
    @FXML    Node dropbox;
    @FXML    Node harddrive;
    @FXML    Node mservice;
    @FXML    Node playlist;
    @FXML    Node library;
    @FXML    Node closebutton;
    @FXML    Button savebutton;
    @FXML    TextField search;
    @FXML    CheckBox checkbox;
    @FXML    CheckBox qcheckbox;
    @FXML    HBox lib_controls;
    @FXML    HBox q_controls;
    @FXML    Node ql_controls;
    /**
     * Set only by init(player, scene) and null until then, so PlaySong, reloadPlayer and
     * AddToQueue depend on that call.
     */
    ThreeLaunchpad player;
    @FXML    TableView qlist;
    @FXML    TableView table;
    @FXML    FlowPane grid;
    @FXML    ScrollPane gpane;
    @FXML    ScrollPane lpane;
    @FXML    Label title;
    @FXML    HBox pager;
    /**
     * Holds the title shown before switching to the queue. goToQueue stores it only when the
     * current title does not already contain "Queue", so a second switch does not overwrite the
     * library title.
     */
    String otitle;   
    Scene scene;

    @FXML
    public void Close()
    {
        // Whoever builds this pane must store its window in the node's properties under "stage";
        // if nothing is stored there, the lookup returns null.
        Stage stage = (Stage) this.getProperties().get("stage");
        stage.close();
    }
    public void reloadPlayer()
    {
        // Reloads only when a song is loaded and not playing, so a song that is playing is never
        // interrupted.
        if(player.getCurrentSong() != null && !player.isPlaying())
            player.reload();
    }

    @FXML
    private void StartOAuth(InputEvent event)
    {
        URL url = null;
        Object controller = null;
        String id = null;
        String error = null;
        String success = null;

        // Maps the clicked source node to its library id. The success and error markers are passed
        // to OAuth20.init, and the first id leaves them null because it uses the OAuth10
        // controller instead.
        if(event.getSource() == sugarsync)
            id = "sugarsync";
        else if(event.getSource()==googledrive)
        {
            id = "google-drive";
            success = "code=";
            error = "access_denied";
        }
        else if(event.getSource()==skydrive)
        {
            id = "skydrive";
            success = "code=";
            error = "access_denied";
        }
        else if(event.getSource()==dropbox)
        {
            id = "dropbox";
            success = "uid=";
            error = "access_denied";
        }
        // When this source's songs are already loaded, the library is filtered to that id and
        // shown, and no sign-in window opens.
        if(Library.has(id))
        {
             Library.filter(id);
             goToLibrary(event);
        }
        else
        {
            if(id.equals("sugarsync"))
                controller = new OAuth10();
            
            else
            {
                controller = new OAuth20();
                ((OAuth20)controller).init(id, success, error);
            }

            try
            {
                // The controller is registered in Main.Controllers under the source id before
                // loading. The same OAuth20 layout is loaded for both controller kinds, with the
                // controller set by hand. Loading calls initialize on the controller, and
                // OAuth10's initialize builds and shows its own window.
                Main.Controllers.put(id, controller);
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(this.getClass().getResource("/com/gardera/ui/OAuth20.fxml"));
                loader.setController(controller);
                loader.load();
            }
            catch (IOException ex)
            {
                Logger.getLogger(Menu.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    public void StartMusicService(InputEvent event)
    {
        // Songs chosen in the service window come back through MusicService.loadTracks into
        // Library, not through this method.
        MusicService service = new MusicService();
        service.init();
    }
    public void ShowLibrary(InputEvent event)
    {
        Library.filter("library");
        goToLibrary(event);
    }
    public void StartLocalMusic(InputEvent event)
    {
       // Local music is keyed by the id "hard drive". AvailableOffline reads its music folder from
       // DataStore under the same key, inside "tokens".
       if(Library.has("hard drive"))
       {
            Library.filter("hard drive");
            goToLibrary(event);
       }
       else
       {
            try
            {
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(this.getClass().getResource("/com/gardera/ui/HardDrive.fxml"));
                AnchorPane pane = (AnchorPane)loader.load();
                HDrive controller = (HDrive)loader.getController();
                Scene scene = new Scene(pane);
                controller.init(scene);
            }
            catch(IOException ex)
            {
                Logger.getLogger(Menu.class.getName()).log(Level.SEVERE, null, ex);
            }
       }
    }
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
       // Constrained resizing makes the columns share the table width. Both tables follow the
       // pager width minus 35 pixels, so a pager preferred width of 635 gives each table 600.
       table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
       qlist.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

       table.prefWidthProperty().bind(pager.prefWidthProperty().subtract(35));
       qlist.prefWidthProperty().bind(pager.prefWidthProperty().subtract(35));
       
       // Both tables need the same four-column layout in this order: name, artist, track, select.
       init(table);
       init(qlist);
       
       // The handler runs on key press, before the field contains the new key, which is why
       // SearchLibrary appends key.getText() itself.
       search.setOnKeyPressed(SearchLibrary);       
    }
    public void init(ThreeLaunchpad player, Scene scene)
    {
        this.scene = scene;
        this.player = player;
    }
    /**
     * Added as an event filter to each text cell. A click count above 1 plays that row's Song. A
     * single click is left alone, so row selection still works.
     */
    EventHandler PlaySong = new EventHandler<MouseEvent>()
    {
        @Override
        public void handle(MouseEvent event)
        {
            if(event.getClickCount() > 1)
            {
                StringTableCell cell = (StringTableCell)event.getSource();
                Song song = (Song)cell.getTableRow().getItem();
                player.set(song);
            }
        }
    };
    public void SetOfflineButtonVisibility(boolean isvisible)
    {
        savebutton.setVisible(isvisible);
    }
    EventHandler SearchLibrary = new EventHandler<KeyEvent>()
    {
        @Override
        public void handle(KeyEvent key)
        {
            // Searches only when the field is not empty and the field plus the new key is at least
            // 2 characters long. For example, typing "b" after "a" searches for "ab". The first
            // key typed into an empty field goes to the else branch, which filters the library
            // again by the table's user data.
            if((search.getText() + key.getText()).length() >= 2 && search.getText()!= "" && search.getText().length() != 0)
            {
                StringBuffer buffer = new StringBuffer(search.getText());
                buffer.append(key.getText());
                // Trimming and lower-casing make " AB" search as "ab".
                String keyword = buffer.toString().trim().toLowerCase();
                // Each search starts from all the songs on show, not from an earlier search's matches.
                if(table.getUserData() != null)
                    Library.filter(table.getUserData().toString());
                ObservableList<Song> list = table.getItems();
                ObservableList<Song> slist = FXCollections.observableArrayList();

                // Matching is a case-insensitive substring test on artist, title or file name. A
                // song that matches more than one field is still added only once.
                for(int i = 0; list != null && i < list.size(); i++)
                {
                    boolean artistMatch = list.get(i).getArtist().toLowerCase().contains(keyword);
                    boolean titleMatch = list.get(i).getTitle().toLowerCase().contains(keyword);
                    boolean fileNameMatch = list.get(i).getFileName().toLowerCase().contains(keyword);
                    if(artistMatch || titleMatch || fileNameMatch)
                        slist.add(list.get(i));
                }
                table.setItems(null);
                table.setItems(slist);
            }
            else{ Library.filter(table.getUserData().toString()); }
        }
    };
    protected void init(TableView list)
    {
        // The list must have at least four columns, or get(3) throws IndexOutOfBoundsException.
        TableColumn nameCol = (TableColumn)list.getColumns().get(0);
        TableColumn artistCol = (TableColumn)list.getColumns().get(1);
        TableColumn trackCol = (TableColumn)list.getColumns().get(2); 
        TableColumn selectCol = (TableColumn)list.getColumns().get(3);

        // PropertyValueFactory looks up Song's name, artist and track properties by name, so if
        // those getters are renamed the cells come up empty.
        nameCol.setCellValueFactory(new PropertyValueFactory<Song, String>("name"));
        artistCol.setCellValueFactory(new PropertyValueFactory<Song, String>("artist"));
        trackCol.setCellValueFactory(new PropertyValueFactory<Song, String>("track"));

        // One factory serves three columns. Each call makes a new cell, so every cell gets its own
        // double-click play filter.
        Callback<TableColumn, TableCell> factory = new Callback<TableColumn, TableCell>()
        {
            @Override
            public TableCell call(TableColumn column)
            {
                StringTableCell cell = new StringTableCell();
                cell.addEventFilter(MouseEvent.MOUSE_CLICKED, PlaySong);
                return cell;
            }
        };
        nameCol.setCellFactory(factory);
        artistCol.setCellFactory(factory);
        artistCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Song, String>>()
        {
            @Override
            public void handle(TableColumn.CellEditEvent<Song, String> t)
            {
                t.getRowValue().setArtist(t.getNewValue());
            }
        });
        trackCol.setCellFactory(factory);
        // Edits committed in the track column are written to the song's title.
        trackCol.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<Song, String>>()
        {
            @Override
            public void handle(TableColumn.CellEditEvent<Song, String> t)
            {
                t.getRowValue().setTitle(t.getNewValue());
            }
        });
        
		Callback<TableColumn, TableCell> checkboxCellFactory =
				new Callback<TableColumn, TableCell>()
        {
            @Override
            public TableCell call( TableColumn column )
            {
               return new CheckBoxCell();
            }
        };

        // The select column is bound to Song's selected flag and drawn with CheckBoxCell.
        // ToggleSelection, AddToQueue and CreatePlaylist all read this flag.
        selectCol.setCellValueFactory(new PropertyValueFactory<Song, Boolean>("selected"));
        selectCol.setCellFactory(checkboxCellFactory);
        selectCol.setEditable(true);

        // Name gets half of the list's preferred width and artist and track a third each, so 600
        // gives 300, 200 and 200. The select column has no width binding.
        nameCol.prefWidthProperty().bind(list.prefWidthProperty().divide(2));
        artistCol.prefWidthProperty().bind(list.prefWidthProperty().divide(3));
        trackCol.prefWidthProperty().bind(list.prefWidthProperty().divide(3));
    }
    public void Toggle(InputEvent event){}
    /**
     * The checkbox that fired decides the table: the library checkbox sets every library row, and
     * any other source sets every queue row to the queue checkbox's state.
     */
    public void ToggleSelection(InputEvent event)
    {
        ObservableList<Song> list = null;
        boolean is_checked = false;
        
        if(event.getSource() == checkbox)
        {
            list = table.getItems();
            is_checked = checkbox.isSelected();
        }
        else
        {
            list = qlist.getItems();
            is_checked = qcheckbox.isSelected();
        }

        for(int i = 0; i < list.size(); i++)
        {
            Song song = list.get(i);
            if(song.getSelected() != is_checked)
                song.setSelected(is_checked);
        }
    }
    /**
     * Collects each selected library song as JSON and clears every row's flag on the way. Songs
     * are queued only when at least one was selected, and the view then slides to the queue.
     */
    public void AddToQueue(InputEvent event)
    {
        ObservableList<Song> items = table.getItems();
        JSONArray list = new JSONArray();

        for(int i = 0; i < items.size(); i++)
        {
            Song song = items.get(i);

            if(song.getSelected())
            {
                // A song whose JSON conversion throws is skipped with a stack trace, and the
                // remaining songs are still queued.
                try{ list.put(song.getJSONObject()); }
                catch (Exception e){ e.printStackTrace(); }
            }
            song.setSelected(false);
        }
       table.setItems(items);
       if(list.length() > 0)
       {
            // render runs before goToQueue, because goToQueue slides only when the queue table
            // already has rows.
            Queue.add(list, player);
            Queue.render();
            goToQueue(event);
       }
       checkbox.setSelected(false);
    }
    /**
     * Unlike AddToQueue, only selected rows are cleared. The songs go to the side pane registered
     * in Main.Controllers under "side", which then slides down.
     */
    public void CreatePlaylist(InputEvent event)
    {
        List<JSONObject> songs = new ArrayList();
        ObservableList<Song> list = table.getItems();
        
        for(int i = 0; i < list.size(); i++)
        {
            if(list.get(i).getSelected())
            {
                songs.add(list.get(i).getJSONObject());
                list.get(i).setSelected(false);
            }
        }
        // Any failure, such as no "side" pane being registered yet, is printed, and the selection
        // flags stay cleared.
        try
        {
            if(songs.size()>0)
            {
                SidePane sidepane = (SidePane)Main.Controllers.get("side");
                sidepane.enablePlaylist(songs);
                sidepane.SlideDown(event);
            }
        }
        catch(Exception e){ e.printStackTrace(); }
    }
    public void goToQueue(InputEvent event)
    {
        // Does nothing when the queue table is empty. Otherwise the library pane slides right by
        // the pager's current width over 400 ms, uncovering the grid pane. The controls and title
        // switch, and the library pane hides, only when the slide ends.
        if(qlist.getItems().size() > 0)
        {
            if(!title.getText().contains("Queue"))
                otitle = title.getText();
            
            Timeline timeline = new Timeline();
            timeline.setOnFinished(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent t)
                {
                    lib_controls.setVisible(false);
                    q_controls.setVisible(true);
                    title.setText("Music Queue");
                    lpane.setVisible(false);
                }
            });
            gpane.setVisible(true);
            double x = pager.getWidth();
            KeyValue kv = new KeyValue(lpane.layoutXProperty(),x,Interpolator.EASE_BOTH);
            KeyFrame kf = new KeyFrame(Duration.millis(400), kv);
            timeline.getKeyFrames().add(kf);
            timeline.play();

        }
    }
    public void share(InputEvent event){}
    /**
     * If removing leaves the queue empty, the view goes back to the library.
     */
    public void remove(InputEvent event)
    {
        Queue.remove();
        qcheckbox.setSelected(false);
        if(Queue.qlist.size() ==  0)
           goToLibrary(event);
    }
    public void goToLibrary(InputEvent event)
    {
        // Reverses goToQueue: the library pane becomes visible at once and slides back to x = 0.
        // When the slide ends, the controls switch back and the title becomes Library's current
        // id.
        double x = 0;
        Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        timeline.setOnFinished(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent t)
            {
                lib_controls.setVisible(true);
                q_controls.setVisible(false);
                title.setText(Library.getLibId());
                gpane.setVisible(false);
            }
        });
        lpane.setVisible(true);
        KeyValue kv = new KeyValue(lpane.layoutXProperty(),x,Interpolator.EASE_BOTH);
        KeyFrame kf = new KeyFrame(Duration.millis(400), kv);
        timeline.getKeyFrames().add(kf);
        timeline.play();
    }
    public void ToList(InputEvent event)
    {
        grid.setVisible(false);
        qlist.setVisible(true);
    }
    public void ToGrid(InputEvent event)
    {
        grid.setVisible(true);
        qlist.setVisible(false);
    }
    public void GoBack(InputEvent event){}
    public void AvailableOffline(InputEvent event)
    {
        // Runs only when an "offline.playback" setting exists and a music folder is stored under
        // "hard drive" in "tokens".
        if(DataStore.get("offline.playback") != null)
        {
            String musichome = (String)DataStore.get("tokens", "hard drive");
            if(musichome != null)
            {
                File mhome = new File(musichome);
                // mkdir creates only the last folder level, so the parent folder must already
                // exist.
                if(!mhome.exists())
                    mhome.mkdir();

                // A home of /music gives /music/playback on Unix-like systems.
                musichome+=System.getProperty("file.separator")+"playback";
                String path = musichome;
                File playbackhome = new File(musichome);
                if(!playbackhome.exists())
                    playbackhome.mkdir();

                File[] list = playbackhome.listFiles();
                boolean found = false;

                for (int i = 0; i < Queue.qlist.size(); i++)
                {
                    Song song = Queue.qlist.get(i);
                    found = false;
                    // Matching is by exact file name, so a song downloaded earlier is not fetched
                    // again.
                    for (File file : list)
                    {
                        if(file.isFile() && song.getFileName().equals(file.getName()))
                        {
                            found = true;
                            break;
                        }
                    }
                    // matches needs the whole origin to equal one of the four ids, so songs from
                    // any other origin are never downloaded.
                    if(!found && song.getOrigin().matches("(sugarsync|skydrive|google-drive|dropbox)"))
                    {
                        try{ SaveToDrive(song, path);}
                        catch (Exception e) { e.printStackTrace(); }
                    }
                }
            }
        }
    }
    /**
     * Compares canonical paths, which resolve ".." and links, against the base path with a
     * trailing separator. For example, base /m/playback and file /m/playback/../x.mp3 resolve to
     * /m/x.mp3, which fails. The added separator stops /m/playback2/a from passing as well.
     */
    private static boolean isInside(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
    // Downloads the file in a background thread, then points the library entry at the local copy.
    synchronized static void SaveToDrive(final Song song, final String path)throws Exception
    {
        // synchronized guards only the creation and start of the thread, not the download, so
        // several downloads can run at once.
        Runnable thread = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RPCHandler handler = new RPCHandler();
                    // A URL starting with "file" already points at a local copy, so nothing is
                    // fetched.
                    if(song.getURL().startsWith("file"))
                        return;

                    InputStream istream = handler.getStream(song.getURL());
                    File file = new File(path+System.getProperty("file.separator")+song.getFileName());
                    // A file name that resolves outside the playback folder drops the song, and
                    // the stream opened above is closed first.
                    if(!isInside(new File(path), file))
                    {
                        IOUtils.closeQuietly(istream);
                        return;
                    }
                    // The JSON copy loses its "url" and gains the file URI under "path" and the
                    // absolute path under "_path".
                    JSONObject msong = song.getJSONObject();
                    msong.remove("url");

                    msong.put("path", file.toURI().toASCIIString());
                    msong.put("_path", file.getAbsolutePath());

                    // Opened in append mode, so the bytes are added after anything already at that
                    // path.
                    FileOutputStream ostream = new FileOutputStream(file, true);
                    try
                    {
                        IOUtils.copy(istream, ostream);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(istream);
                        IOUtils.closeQuietly(ostream);
                    }

                    // Once the file is whole, the library entry points at it, changed on the FX thread.
                    Platform.runLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The entry is looked up again by file name when this runs, and the
                            // new Song is put back at the same index.
                            int index = Library.getSongIndex(song.getFileName());
                            Library.files.remove(index);
                            Library.files.add(index, new Song(msong));
                        }
                    });
                }
                catch(Exception e){ e.printStackTrace(); }
            }
        };
        new Thread(thread).start();
    }
}
