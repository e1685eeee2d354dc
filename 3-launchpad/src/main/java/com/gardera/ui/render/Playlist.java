/*
 * Keeps named playlists in the shared DataStore under "playlists" and shows them as clickable
 * entries in the #playlist side pane of the scene held by the renderers. Each playlist is stored
 * as an array of objects that keep only a "name" key. Clicking an entry passes its id to
 * Library.filter, which resolves those names against the songs loaded in the library. Importer and
 * Exporter are background tasks that fetch playlists over HTTP and post them back. Handler drives
 * the dialog that saves a set of songs as a new playlist or appends them to existing ones, and it
 * posts rendering to the FX thread with Platform.runLater.
 */
package com.gardera.ui.render;

import com.gardera.DataStore;
import com.gardera.Main;
import com.gardera.ui.components.Song;
import com.gardera.ui.controllers.Menu;
import com.gardera.ui.controllers.Service;
import com.gardera.ui.controllers.Setup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Playlist {

    /**
     * Only each track's "name" is kept, so every other key is dropped, and a track without a
     * readable name is skipped with a stack trace. Storing under an existing id replaces that
     * playlist, and the whole store is written out on every call.
     */
    public static void save(String id, JSONArray tracks) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < tracks.length(); i++) {
            try {
                JSONObject song = new JSONObject();
                song.put("name", tracks.getJSONObject(i).getString("name"));
                list.put(song);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DataStore.setInObject("playlists", id, list);
        DataStore.save();
    }

    /**
     * Rebuilds the side pane from scratch by clearing the existing entries and rendering one entry
     * per stored playlist. With no playlists stored it returns before clearing, so the pane is
     * left as it was.
     */
    public synchronized static void render() {
        JSONObject playlists = (JSONObject) DataStore.get("playlists");
        if (playlists.length() == 0) {
            return;
        }
        Iterator<String> iterator = playlists.keys();
        VBox pane = (VBox) Library.scene.lookup("#playlist");
        if (pane != null && pane.getChildren().size() > 0) {
            pane.getChildren().clear();
        }
        while (iterator.hasNext()) {
            String id = iterator.next();
            render(id);
        }
    }

    /**
     * Creates or refreshes the side-pane entry for one playlist. The "available" count comes from
     * Library.getListItems, so it counts only songs found in the library now: a playlist of three
     * names where two are loaded reads "2 available". If the id is also a loaded source, the size
     * of that source's range is shown instead.
     */
    public synchronized static void render(String id) {
        try {
            AnchorPane item = null;
            VBox pane = (VBox) Library.scene.lookup("#playlist");
            // An entry whose node id equals the playlist id is reused, so re-rendering updates its
            // text instead of adding a second entry. Ids are compared as they are, since a name
            // with a space or punctuation is no CSS id selector.
            for (Node node : pane.getChildren()) {
                if (id.equals(node.getId())) {
                    item = (AnchorPane) node;
                }
            }
            boolean isnew = false;
            if (item == null) {
                item = (AnchorPane) FXMLLoader.load(Playlist.class.getResource("/com/gardera/ui/ListItem.fxml"));
                isnew = true;
            }
            JSONArray olist = (JSONArray) DataStore.get("playlists", id);
            Label title = (Label) item.lookup("#title");
            title.setText(id);
            //load songs currently in Library
            ObservableList<Song> loaded_songs = Library.getListItems(id);
            Label info = (Label) item.lookup("#info");
            int size = loaded_songs == null ? 0 : loaded_songs.size();
            info.setText(String.valueOf(size) + " available");
            // The node id carries the playlist id, and both the lookup above and the click handler
            // below read it back from here.
            item.setId(id);
            EventHandler<MouseEvent> OnClick = new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    AnchorPane p = (AnchorPane) event.getSource();
                    Library.filter(p.getId());
                    Menu controller = (Menu) Main.Controllers.get("menu");
                    controller.goToLibrary(event);
                }
            };
            item.onMouseClickedProperty().set(OnClick);
            if (isnew) {
                pane.getChildren().add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get all selected items in list view by examining the checkbox back from it
     */
    public synchronized static void remove() {
        // Only entries whose checkbox is ticked are removed. Each one's stored playlist is set to
        // null, and its name is kept for the library step below.
        VBox pane = (VBox) Library.scene.lookup("#playlist");
        ObservableList<Node> list = pane.getChildren();
        List<Node> selected = new ArrayList();
        List<String> lnames = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            AnchorPane item = (AnchorPane) list.get(i);
            CheckBox checkbox = (CheckBox) item.lookup("#checkbox");
            String id = item.getId();
            if (checkbox.isSelected()) {
                selected.add(list.get(i));
                DataStore.setInObject("playlists", id, null);
                lnames.add(id);
            }
        }
        //remove from list view
        for (int i = 0; i < selected.size(); i++) {
            // Nodes are removed in a second loop because removing them during the indexed walk
            // above would shift the list and skip the entry after each removed one.
            Node node = selected.get(i);
            if (node != null) {
                list.remove(node);
            }
        }
        //clear from library
        for (int i = 0; i < lnames.size(); i++) {
            String id = lnames.get(i);
            // Library.remove drops the songs of a source synced under the same id, if there is
            // one, and then refilters the table. An id with no source range only refreshes the
            // view.
            Library.remove(id);
        }
        // The store is saved once after all entries are cleared, not once per playlist.
        DataStore.save();

        Setup controller = (Setup) Main.Controllers.get("setup");
        controller.HideSetup(null);
    }    
    
    /**
     * Removes the 'id3' and 'url' properties from the json object
     * (the object is modified in place)
     *
     * @param song
     *
     * @return reformatted json object
     */
    public static JSONObject format(JSONObject song) {
        // No copy is made, so the caller's object loses its "id3" and "url" keys too, and songs
        // passed to Handler.init are changed in place.
        JSONObject nsong = song;
        if (nsong.has("id3")) {
            nsong.remove("id3");
        }
        nsong.remove("url");
        return nsong;
    }    
    
    /**
     * Background task that reads a JSON array from the given url and follows the "url" of the
     * array's first element. It expects that second response to be a JSON object that maps
     * playlist ids to song arrays. Each playlist is saved, replacing any playlist with the same
     * id, and is then rendered on the FX thread.
     */
    public static class Importer extends Task{
    
        String id;
        String url;
        
        /**
         * Must be called before the task runs, since call reads url.
         */
        public void init(String id, String url){
            this.id = id;
            this.url = url;
        }

        @Override
        protected Object call() throws Exception {
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpGet get  = new HttpGet(url);
            String object = null;
            try {
                HttpResponse response = httpclient.execute(get, Service.context);
                InputStream istream = response.getEntity().getContent();
                object = IOUtils.toString(istream);
                IOUtils.closeQuietly(istream);
            } catch(Exception e){
                e.printStackTrace();
            }
            IOUtils.closeQuietly(httpclient);
            JSONArray f = new JSONArray(object.toString());
            if(f.length() > 0){
                // Only the first element is followed, and any others are ignored.
                JSONObject song = f.getJSONObject(0);
                url = song.getString("url");
                httpclient = HttpClients.createDefault();
                get = new HttpGet(url);
                String content = null;
                try{
                    HttpResponse response = httpclient.execute(get, Service.context);
                    InputStream istream = response.getEntity().getContent();
                    content = IOUtils.toString(istream);
                    IOUtils.closeQuietly(istream);
                } catch(Exception e){
                    e.printStackTrace();
                }
                IOUtils.closeQuietly(httpclient);
                if(content != null){
                    JSONObject p = new JSONObject(content);
                    Iterator<String> iterator = p.keys();
                    while(iterator.hasNext()){
                        String id = iterator.next();
                        // Each key is saved at once, which writes the store to disk once per
                        // playlist.
                        save(id, p.getJSONArray(id));
                        Runnable thread = new Runnable(){
                            @Override
                            public void run(){
                                try{
                                    Playlist.render(id);
                                } catch(Exception e){
                                    Logger.getLogger(Playlist.class.getName()).log(Level.SEVERE, null, e);
                                }
                            }
                        };
                        // The task runs off the FX thread, so the side-pane update is posted to
                        // that thread instead of running here.
                        Platform.runLater(thread);
                    }
                }
            }
            return null;
        }  
    }
    
    /**
     * Background task that sends every stored playlist to the given url as one JSON string in a
     * "data" request header, and returns the response body as the task's value. Unlike Importer it
     * catches nothing, so a failed request fails the task.
     */
    public static class Exporter extends Task{
    
        String url;
        
        public void init(String url){
            this.url = url;
        }

        @Override
        protected Object call() throws Exception {
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpPost post = new HttpPost(url);
            Object data = DataStore.get("playlists");
            post.setHeader("data", data.toString());
            String object = null;
            HttpResponse response = httpclient.execute(post, Service.context);
            InputStream istream = response.getEntity().getContent();
            object = IOUtils.toString(istream);
            IOUtils.closeQuietly(istream);
            IOUtils.closeQuietly(httpclient);
            return object;
        }  
    }    
    
    public static class Handler {
        
        /**
         * Snapshot of the stored playlists taken by init, from which find reads the song counts.
         */
        JSONObject playlists;
        List<String> names;
        /**
         * Names that matched the last find, in store order.
         */
        List<String> matches = new ArrayList();
        JSONArray songs;
        /**
         * Playlists ticked in the results, keyed by name; add reads only the keys.
         */
        HashMap<String,Integer> selection = new HashMap();
        TextField search;
        VBox results;
        Button save;
        Button add;

        /**
         * The pane must contain #search, a #scroll whose content is a VBox, #save and #add.
         */
        public Handler(VBox pane) {
            search = (TextField) pane.lookup("#search");
            results = (VBox) ((ScrollPane) pane.lookup("#scroll")).getContent();
            save = (Button) pane.lookup("#save");
            add = (Button) pane.lookup("#add");
        }

        /**
         * Must run before find, save or add, because it sets the songs to store and the playlist
         * names to search. The songs are stripped of "id3" and "url" in place, the Save button is
         * shown and the Add button is hidden.
         */
        public void init(List<JSONObject> lsongs) {
            results.getChildren().clear();
            save.setVisible(true);
            add.setVisible(false);
            //reformat
            songs = new JSONArray();
            for (int i = 0; i < lsongs.size(); i++) {
                songs.put(format(lsongs.get(i)));
            }
            //reset query field
            search.setText(null);
            playlists = (JSONObject) DataStore.get("playlists");
            names = new ArrayList();
            Iterator<String> iterator = playlists.keys();
            while (iterator.hasNext()) {
                names.add(iterator.next());
            }
        }

        public void find() {
            matches.clear();
            selection.clear();
            save.setVisible(true);
            add.setVisible(false);
            String term = search.getText().toLowerCase();
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i).toLowerCase();
                //search term is matched literally
                String regex = ".*(" + Pattern.quote(term) + ").*$";
                if (name.matches(regex)) {
                    matches.add(names.get(i));
                }
            }
            //clear
            results.getChildren().clear();
            //update
            for (int i = 0; i < matches.size(); i++) {
                try {
                    AnchorPane item = (AnchorPane) FXMLLoader.load(Playlist.class.getResource("/com/gardera/ui/ListItem.fxml"));
                    Label title = (Label) item.lookup("#title");
                    Label info = (Label) item.lookup("#info");
                    ImageView pic = (ImageView) item.lookup("#pic");
                    CheckBox checkbox = (CheckBox) item.lookup("#checkbox");
                    String name = matches.get(i);
                    title.setText(name);
                    // Shows how many entries the stored playlist holds, not how many of them are
                    // in the library.
                    info.setText(String.valueOf(playlists.getJSONArray(name).length()));
                    item.getChildren().remove(pic);
                    item.setStyle("-fx-font-size:10px;");
                    // The name is stored on the checkbox so the handler below knows which playlist
                    // it toggles.
                    checkbox.setUserData(name);
                    //add event listeners
                    checkbox.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(final MouseEvent t) {
                            // Any tick or untick switches the dialog from saving a new playlist to
                            // adding to the ticked ones.
                            save.setVisible(false);
                            add.setVisible(true);
                            CheckBox checkbox = (CheckBox)t.getSource();
                            String id = (String) checkbox.getUserData();
                            if (checkbox.isSelected()) {
                                selection.put(id,1);
                            } else {
                                selection.remove(id);
                            }
                        }
                    });
                    results.getChildren().add(item);
                } catch (Exception ex) {
                    Logger.getLogger(Handler.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        public void save() {
            // The trimmed query becomes the playlist name, and an existing playlist of that name
            // is replaced by these songs rather than extended.
            String id = search.getText().trim();
            Playlist.save(id, songs);
            update(id);
        } 
        
        /**
         * Appends the songs to each ticked playlist and saves it. Songs already present are added
         * again, and Playlist.save keeps only names, so a playlist of [a] given songs [a, b]
         * becomes [a, a, b].
         */
        public void add() {
            Iterator<String> iterator = selection.keySet().iterator();            
            while (iterator.hasNext()) {
                String id = iterator.next();
                // The stored array is changed in place and then saved back under the same id.
                JSONArray list = (JSONArray) DataStore.get("playlists", id);
                for (int i = 0; i < songs.length(); i++) {
                    try {
                        list.put(songs.get(i));
                    } catch (Exception ex) {
                        Logger.getLogger(Handler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                Playlist.save(id, list);
                update(id);
            }
        }        

        /**
         * Posts Playlist.render(id) to the FX thread, so save and add can be called from any
         * thread. The render creates the entry if it is new and refreshes it if it exists.
         */
        protected void update(String id) {
            Runnable thread = new Runnable() {
                @Override
                public void run() {
                    render(id);
                }
            };
            Platform.runLater(thread);
        }
    }
}
