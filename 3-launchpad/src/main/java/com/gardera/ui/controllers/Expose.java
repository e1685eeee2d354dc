/*
 * Controller for a view that shows the player's current song and its upcoming queue. init must run
 * after FXML injection to bind the player and stage and to copy queue rows into the view. update
 * then refreshes the title, artist and poster from the player's current song.
 */
package com.gardera.ui.controllers;

import com.gardera.ThreeLaunchpad;
import com.gardera.ui.components.Song;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

public class Expose implements Initializable {
  
  ThreeLaunchpad player;
  
  @FXML FlowPane queue;
  
  @FXML ImageView poster;
  
  @FXML Label artist;
  
  @FXML Label track;
  
  Stage stage;
  
  public Expose(){}
  
  @Override
  public void initialize(URL url, ResourceBundle rb) { }  
    
  public void init(ThreeLaunchpad player, Stage stage){
    
    this.player = player;
    
    this.stage = stage;
    
    ObservableList<Node> list = this.player.getQueue();
    
    // Removes children in the range [1, max), keeping the first and last child. Example: with 5
    // children, max is 4 and indices 1 to 3 go. Fewer than 3 children leaves the list untouched.
    int max = queue.getChildren().size() - 1;
    
    if(max > 1){
      queue.getChildren().remove(1, max);
    }
    
   // Starts at 1, so the first entry of the player's queue is skipped. The rest are appended after
   // the kept children.
   for(int i = 1; i < list.size(); i++){
      
      queue.getChildren().add(list.get(i));
      
    }
    
  }
  
  protected void update(){
    
    Song song = player.getCurrentSong();
    
    song.update();
    
    track.setText(song.getTitle());
    
    artist.setText(song.getArtist());
    
    // The true flag loads the image in the background, so the view updates before the poster
    // arrives.
    Image image = new Image(song.getPoster(), true);
    
    poster.setImage(image);
    
  }
  
  public void close(){ stage.close(); }
  
}
