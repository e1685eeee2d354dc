/*
 * Loads the ListItem.fxml row layout and fills its "#title" and "#info" labels with the given
 * strings. Any failure is printed and swallowed. The caller gets null if loading failed, or a pane
 * without text if a label lookup failed after loading.
 */
package com.gardera.ui;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public class Factory {
  
  public static Pane get(String text, String info){
    AnchorPane pane = null;
    try{
      
      pane = (AnchorPane) FXMLLoader.load(Factory.class.getResource("/com/gardera/ui/ListItem.fxml"));
      
      Label text_label = (Label)pane.lookup("#title");
      Label info_label = (Label)pane.lookup("#info");
      
      text_label.setText(text);
      info_label.setText(info);
      
    }catch(Exception e){ e.printStackTrace(); }
    
    return pane;
  }
  
}
