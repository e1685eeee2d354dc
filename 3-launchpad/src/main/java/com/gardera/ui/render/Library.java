package com.gardera.ui.render;

import com.gardera.DataStore;
import com.gardera.Main;
import com.gardera.ui.components.Song;
import com.gardera.ui.controllers.Menu;
import com.gardera.ui.controllers.Setup;
import com.gardera.ui.controllers.SidePane;
import com.gardera.ui.controllers.utils.AutoLogin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableView;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

/**
 * Holds every loaded song in one flat list, files. Each source id owns a contiguous half-open
 * range [beg, end) of it, kept in ref. Indexes maps each file name to its position, so a lookup
 * needs no scan.
 */
public class Library extends Render{
    
    private static JSONObject ref = new JSONObject();
    private static HashMap<String,Integer> Indexes = new HashMap<>();    
    
    public static ObservableList<Song> files = FXCollections.observableArrayList();
    private static String lib_id;
    
    public static String getLibId(){
        return lib_id;
    }    
    
    public static JSONObject getGroups(){
        return ref;
    }
    
    /**
     * Render library into a table view
     * @param id
     * @param list 
     */
    public synchronized static void render(String id, JSONArray list){
        // A source synced again replaces its songs, so its range is taken out first.
        if (has(id)) {
            remove(id);
        }
        //Store reference of each source 
        int beg = 0;//first index
        int end = 0;
        //check if empty
        if (files.size() == 0) {
            end = list.length();
        } else {
            //set beginning index to length of last index
            beg = files.size();
            end = beg + list.length();
        }
        try {
            int count = 0;
            for (int i = 0; i < list.length(); i++) {
                // Names already in Indexes are skipped, so the range counts only new songs.
                // Example: with 10 songs loaded and a list of 5 holding one known name, beg is 10
                // and end is 14.
                if (Indexes.get(list.getJSONObject(i).getString("name")) == null) {
                    //store file index for near instant lookup of a given file
                    //file name => index position
                    Indexes.put(list.getJSONObject(i).getString("name"), count + beg);
                    count++;
                    //check origin
                    if (!list.getJSONObject(i).has("origin")) {
                        list.getJSONObject(i).put("origin", id);
                    }
                    //arraylist of files
                    files.add(new Song(list.getJSONObject(i)));
                }
            }
            //update end interval
            end = beg + count;
            JSONObject interval = new JSONObject();
            interval.put("beg", beg);
            interval.put("end", end);
            //save new interval
            ref.put(id, interval);
            //save all sources to local disk except for hard drive and cloud drives
            if (!id.matches("(hard drive|google-drive|dropbox|sugarsync|skydrive)")) {
                //save songs to disk as play list to avoid loss
                Playlist.save(id, list);
                //render playlist to UI
                Playlist.render(id);
                //close tab
                SidePane controller = (SidePane) Main.Controllers.get("side");
                controller.SlideUp(null);
            }
            /**
             * Update last sync time for this resource
             * Update on the condition that items were actually downloaded from resource
             */
            if (list.length() > 0) {
                // This tests list length, not count, so a batch made only of known names still
                // updates the sync time.
                Main.Logs.put(id, System.currentTimeMillis());
            }
            // When id is "library", filter sets lib_id to "Music Library"; the line after it then
            // sets lib_id back to the raw id.
            filter(id);     
            lib_id = id;
            Playlist.render();
            //show the loaded sources as online in setup
            Setup setup = (Setup) Main.Controllers.get("setup");
            setup.inspect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Filter Songs in Library by origin
     * @param id 
     */
    public synchronized static void filter(String id) {
        Scene scene = getScene();
        // The table's user data records which id is on show; remove compares against it.
        TableView table = (TableView) scene.lookup("#content");
        table.setItems(null);
        table.setUserData(id);
        Label title = (Label) scene.lookup("#libtitle");
        ObservableList<Song> list = null;
        // "library" shows every file. Any other id is either a source range or a saved playlist,
        // and a null result shows an empty table.
        if (id.equals("library")) {
            list = files;
            title.setText("Music Library");
            lib_id = "Music Library";
        } else {
            title.setText(id);
            lib_id = id;
            try {
                list = getListItems(id);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).update();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Setting null first makes the table refresh even when the same list object is set again.
        table.setItems(null);
        table.setItems(list == null ? FXCollections.<Song>observableArrayList() : list);
        //clear selection
        table.getSelectionModel().clearSelection();        
        Menu menu = (Menu) Main.Controllers.get("menu");
        menu.goToLibrary(null);
        /**
         * Close any open alert messages
         */
        Main mcontroller = (Main) Main.Controllers.get("main");
        mcontroller.closeAlert();
    }
    
    /**
     * Automatically connect to synced accounts in a background thread
     */
    public synchronized static void autoConnect() {
        // AutoLogin runs on its own thread, so this returns at once. The progress indicator is
        // handed over for it to report on.
        AutoLogin thread = new AutoLogin();
        Scene scene = getScene();
        thread.init((ProgressIndicator)scene.lookup("#progressIndicator"));
        new Thread(thread).start();
    }
    
    public synchronized static void autoConnect(String id) {
        AutoLogin thread = new AutoLogin();
        Scene scene = getScene();
        thread.init((ProgressIndicator)scene.lookup("#progressIndicator"), id);
        new Thread(thread).start();
    }
    
    /**
     * Remove items
     * Remove a given interval of files and update all other intervals with change
     * 
     * @param id 
     */
    public synchronized static void remove(String id) {
        try {
            Scene scene = getScene();
            TableView table = (TableView) scene.lookup("#content");

            if (has(id)) {
                // ref.remove hands back the removed range, which drives the shift below.
                JSONObject intervals = (JSONObject) ref.remove(id);
                if (table.getUserData().equals(id)) {
                    table.setItems(null);
                    Label title = (Label) scene.lookup("#libtitle");
                    title.setText("Music Library");
                    lib_id = "Music Library";
                }

                // The iterator is taken after the removal, so only the remaining sources are
                // visited.
                Iterator<String> iterator = ref.keys();
                int d_beg = intervals.getInt("beg");
                int d_end = intervals.getInt("end");
                // Ranges are half-open, so delta is the song count. Example: with a [0,4), b [4,9)
                // and c [9,12), removing b drops positions 4-8 and moves c to [4,7).
                int delta = d_end - d_beg;
                //remove interval
                files.remove(d_beg, d_end);

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    int beg = ref.getJSONObject(key).getInt("beg");
                    int end = ref.getJSONObject(key).getInt("end");
                    //update reference points
                    if (beg > d_beg) {
                        beg -= delta;
                        end -= delta;

                        intervals = new JSONObject();
                        intervals.put("beg", beg);
                        intervals.put("end", end);
                        ref.put(key, intervals);
                    }
                }
            }
            setupIndexes();
            // Items were cleared above when the removed source was on show, so the table falls
            // back to the whole library. Any other source on show gets a view of its new range.
            if (table.getItems() == null) {
                filter("library");
            } else {
                filter(table.getUserData().toString());
            }
            
            
        } catch (Exception ex) {
            Logger.getLogger(Library.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Reindex all files in the Library Arraylist
     * The index map is cleared and rebuilt from scratch, since positions
     * shift with every call to .remove
     */
    static synchronized void setupIndexes(){
        // index advances only on a name's first occurrence. It matches the real position while
        // names in files are unique, and render keeps them unique by skipping known names.
        Indexes.clear();
        Integer index = 0;
        for(Song song:files){
            if(Indexes.get(song.getFileName()) == null){
                Indexes.put(song.getFileName(), index);
                index++; 
            }    
        }        
    }
    
     /**
     * Get References of library for use elsewhere
     * @param id
     * @return 
     */
    public synchronized static JSONObject getIntervals(String id) {
        JSONObject intervals = null;
        try {
            // Returns null for an id with no range.
            if (ref.has(id)) {
                intervals = ref.getJSONObject(id);
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intervals;
    }
    
    public synchronized static ObservableList<Song> getListItems(String id) {
        ObservableList<Song> list = null;
        // A source id yields a sublist view over files, not a copy, and a later add or remove on
        // files leaves that view stale. Any other id is read as a saved playlist and resolved by
        // name.
        if (ref.has(id)) {
            try {
                int beg = ref.getJSONObject(id).getInt("beg");
                int end = ref.getJSONObject(id).getInt("end");
                list = FXCollections.observableList(files.subList(beg, end));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            JSONArray playlists = (JSONArray) DataStore.get("playlists", id);
            if (playlists != null) {
                for (int i = 0; i < playlists.length(); i++) {
                    try {
                        JSONObject json_song = playlists.getJSONObject(i);
                        Song song = getSong(json_song.getString("name"));
                        // Names not loaded in the Library are dropped. The result stays null, not
                        // empty, when none resolve.
                        if (song != null) {
                            if (list == null) {
                                list = FXCollections.observableArrayList();
                            }
                            list.add(song);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } 
        }
        return list;
    }
    
    public synchronized static Song getSong(String name){
        Integer index = getSongIndex(name);
        Song song = null;
        try {
            if (index != null) {
                // Going through the JSON text gives a separate Song, so edits to it do not reach
                // the library entry.
                String stream = files.get(index).getJSONObject().toString();
                song = new Song(new JSONObject(stream));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return song;
    }
    
    public synchronized static Integer getSongIndex(String name){
        // Indexes.get gives null for an unknown name, so callers must check for null rather than
        // -1.
        Integer index = -1;
        try {
            index = Indexes.get(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }
    
    public synchronized static boolean has(String id){
        return ref.has(id);
    }
}
