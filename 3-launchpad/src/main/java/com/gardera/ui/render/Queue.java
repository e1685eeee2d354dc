/*
 * Holds the play queue in qlist and shows it two ways: qlist itself is set as the items of the
 * #qlist table, and the #tile flow pane gets one grid tile per queued song. Tiles are expected to
 * match qlist by position, so tile i belongs to song i. The add methods only fill qlist, and
 * render then appends tiles for the new songs and renumbers the queue. Double-clicking a tile
 * hands its song to the player that was passed to the first add.
 */
package com.gardera.ui.render;

import com.gardera.ThreeLaunchpad;
import com.gardera.ui.components.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

public class Queue extends Render{
    
    /**
     * FXML used for each tile in the grid view.
     */
    public final static String GRID_VIEW = "/com/gardera/ui/GridItem.fxml";    
    public final static String LIST_VIEW = "/com/gardera/ui/ListItem.fxml";
    public static boolean isLIST_VIEW = true;
    
    public static ObservableList<Song> qlist = FXCollections.observableArrayList();
    /**
     * Set by the first add only, so later player arguments are ignored.
     */
    private static ThreeLaunchpad player;    
    
    /**
     * A failure here is swallowed without a log, and the song is not queued.
     */
    public synchronized static void add(Song song, ThreeLaunchpad player){
        JSONArray list = new JSONArray();
        try{
           list.put(song.getJSONObject());
           add(list, player);
        } catch(Exception e) {
            
        }
    }
    
    public synchronized static void add(JSONArray list, ThreeLaunchpad player) {
        if(Queue.player == null){
            Queue.player = player;
        }        
        //we are counting starting from zero
        Integer index = qlist.size();
        for(int i = 0; i < list.length(); i ++){
            try{
                JSONObject song = list.getJSONObject(i);
                song.put("index", index);
                qlist.add(new Song(song));
                qlist.get(index).update();
                index ++;//keeps track of last index
            } catch(Exception ex){
                Logger.getLogger(Queue.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * The order matters, because tile must add panes for the new songs before update walks the
     * grid by qlist position.
     */
    public synchronized static void render(){
        list();
        tile();
        update();
    }    
    
    public synchronized static void list(){
        TableView table = (TableView)scene.lookup("#qlist");
        // Clearing first makes the table take the list again even when it already holds qlist.
        table.setItems(null);
        table.setItems(qlist);
    }
    
    public synchronized static void tile(){
        FlowPane grid = (FlowPane) scene.lookup("#tile");
        // Only songs past the existing tile count get a tile, so with 3 tiles and 5 songs, tiles
        // are made for positions 3 and 4.
        int beg = grid.getChildren().size();
        for(int i = beg; i < qlist.size(); i++){
            Song song = qlist.get(i);
            song.update();//refresh song data
            try {
                AnchorPane pane = FXMLLoader.load(Queue.class.getResource(GRID_VIEW));
                //play song when queue item is double clicked
                pane.setOnMouseClicked(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent t) {
                         AnchorPane node = (AnchorPane) t.getSource();
                         Song song = (Song) node.getUserData();
                         //play song on double click
                         if (t.getClickCount() == 2) {
                             // The song comes from the tile's user data, which update(pane, song)
                             // sets.
                             player.set(song);
                         }
                    }
                });
                // The tile is added before it is filled, so a song whose tile cannot be filled
                // still has one and the tiles keep the queue's positions.
                grid.getChildren().add(pane);
                update(pane, song);
            } catch (Exception e) {
                //no error handler
                //since song will still appear in list view anyway
            }
        }
    }
    
    /**
     * After both removals, update renumbers the remaining songs: removing position 1 from four
     * songs leaves indices 0, 1 and 2.
     */
    public synchronized static void remove(){
        FlowPane grid = (FlowPane) scene.lookup("#tile");
        List<Song> selected = new ArrayList();
        List<Node> n_selected = new ArrayList();
        //remove from list view 
        for(int i = 0; i < qlist.size(); i ++){
            Song song = qlist.get(i);
            if(song.getSelected()){
                selected.add(song);
                // Takes the tile at the same position, which relies on the tiles matching qlist
                // order.
                n_selected.add(grid.getChildren().get(i));
            }
        }    
        qlist.removeAll(selected);
        grid.getChildren().removeAll(n_selected);       
        //reindex list
        update();
    }
    
    protected synchronized static AnchorPane update(AnchorPane pane, Song song) {
        song.update();//refresh song data        
        Label title = (Label) pane.lookup("#title");
        ImageView pic = (ImageView) pane.lookup("#pic");
        pane.setUserData(song);
        String track;
        // Falls back to the file name when the title is "unknown".
        if (song.getTitle().equals("unknown")) {
            track = song.getName();
        } else {
            track = song.getTitle();
        }
        title.setText(track);
        if (song.getPoster() != null) {
            // Loads the poster in the background. Without a poster, the tile keeps any image it
            // already had.
            Image image = new Image(song.getPoster(), true);
            pic.setImage(image);
        }  
        return pane;
    }    
    
    /**
     * Needs a tile for every queued song, which tile provides. It resets each song's index to its
     * position and refills that song's tile.
     */
    public synchronized static void update(){
        FlowPane grid = (FlowPane) scene.lookup("#tile");
        for(int i = 0; i < qlist.size(); i++){
            Song song = qlist.get(i);
            song.setIndex(i);//reorder index
            song.update();//refresh song data
            AnchorPane pane = (AnchorPane)grid.getChildren().get(i);
            update(pane,song);
        }
    }

}
