/*
 * Dialog controller that adds a given list of songs to stored playlists. Typing in the search
 * field lists the matching playlist names and shows the save button, which stores the songs under
 * the typed name. Ticking a result's checkbox swaps in the add button, which appends the songs to
 * each ticked playlist. Every saved playlist is re-rendered later on the FX thread.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.ui.render.Playlist;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

public class ManagePlaylists implements Initializable {
  
  @FXML TextField search;
  
  Stage stage;
  
  JSONObject playlists;
  
  /**
   * Playlist names are read once in initialize. Playlists created by save in this dialog do not
   * show up in later searches.
   */
  List<String> names;
  
  List<String> matches = new ArrayList<>();
  
  @FXML VBox results;
  
  @FXML Button save;
  
  @FXML Button add;
  
  /**
   * Used as a set of ticked playlist names; the value is always 1.
   */
  HashMap<String, Integer> selection = new HashMap<>();
  
  /**
   * Formatted once in init, so init must run before save or add.
   */
  JSONArray songs;
  
  /**
   * Initializes the controller class.
   */
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    
    playlists = (JSONObject)DataStore.get("playlists");
    names = new ArrayList<>();
    
    Iterator<String> iterator = playlists.keys();
    
    while(iterator.hasNext()){
      names.add(iterator.next());
    }
    
  }
  
  public void init(Stage stage, List<JSONObject> lsongs){
  
    this.stage = stage;
    
    songs = new JSONArray();
    
    for(int i = 0; i < lsongs.size(); i++){
      songs.put(Playlist.format(lsongs.get(i)));
    }
    
  }
  
  public void find(InputEvent event){
    
    matches.clear();
    // Each search rebuilds the result rows, so earlier ticks are dropped together with the rows.
    selection.clear();
    
    save.setVisible(true);
    add.setVisible(false);
    
    String term = search.getText().toLowerCase();
    
    for(int i = 0; i < names.size(); i++){
      
      String name = names.get(i).toLowerCase();
      // Pattern.quote makes the term literal, so this is a plain substring test. Example: "rock"
      // matches "Classic Rock Hits" after lowercasing. An empty term matches every name.
      String regex = ".*(" + Pattern.quote(term) + ").*$"; 
      
      if(name.matches(regex)){
        matches.add(names.get(i));
      }
      
    }
    
    results.getChildren().clear();
    
    for(int i = 0; i < matches.size(); i++){
      
      try{
        
        AnchorPane item = (AnchorPane)FXMLLoader.load(Playlist.class.getResource("/com/gardera/ui/ListItem.fxml"));
        
        Label title = (Label)item.lookup("#title");
        
        Label info = (Label)item.lookup("#info");
      
        ImageView pic = (ImageView)item.lookup("#pic");
      
        CheckBox checkbox = (CheckBox)item.lookup("#checkbox");
      
        String name = matches.get(i);

        title.setText(name);

        // The info label shows how many songs the playlist holds.
        info.setText(String.valueOf(playlists.getJSONArray(name).length()));

        item.getChildren().remove(pic);

        item.setStyle("-fx-font-size:10px;");
      
        // The playlist name rides on the checkbox so the handler knows which row was clicked.
        checkbox.setUserData(name);
      
        checkbox.setOnMouseClicked(new EventHandler<MouseEvent>(){
          @Override
          public void handle(MouseEvent t) {
            
            // Any click switches to add mode, including one that unticks the last box.
            save.setVisible(false);
            add.setVisible(true);
            
            CheckBox checkbox = (CheckBox)t.getSource();
            String id = checkbox.getUserData().toString();
            
            if(checkbox.isSelected()){
              selection.put(id,1);
            }else selection.remove(id);
            
          }
        });
       
        results.getChildren().add(item);
        
      }catch(Exception ex){
        Logger.getLogger(ManagePlaylists.class.getName()).log(Level.SEVERE, null, ex);
      }
      
    }
    
  }
  
  public void save(InputEvent event){
    
    // The trimmed search text becomes the playlist id for the whole formatted song list.
    String id = search.getText().trim();
    
    Playlist.save(id,songs);
    
    update(id);
    
  }
  
  public void add(InputEvent event){
    
    Iterator<String> iterator = selection.keySet().iterator();
    
    while(iterator.hasNext()){
      
      String id = iterator.next();
      
      // Songs are appended without any duplicate check, so adding twice stores them twice.
      JSONArray list = (JSONArray)DataStore.get("playlists", id);
      
      for(int i = 0; i < songs.length(); i++){
        
        try {
          list.put(songs.get(i));
        } catch (Exception ex) {
          Logger.getLogger(ManagePlaylists.class.getName()).log(Level.SEVERE, null, ex);
        }
        
      }
      
      Playlist.save(id,list);
      
      update(id);
      
    }
    
  }
  
  protected void update(final String id){
                
    // id is final so the anonymous Runnable can capture it; runLater queues the render on the FX
    // application thread.
    Runnable thread = new Runnable(){
      @Override public void run(){Playlist.render(id);}
    };
    
    Platform.runLater(thread);
      
  }
  
  public void close(InputEvent event){
    stage.close();
  }
  
}
