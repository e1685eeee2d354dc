/*
 * Shows a CheckBox in each row tied two ways to that row's Song selected property, so ticking the
 * box and setting the song's selection follow each other.
 */
package com.gardera.ui.components;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

/**
 * Holds a CheckBox bound both ways to the selected state of the row's Song.
 */
public class CheckBoxCell extends TableCell<Song, Boolean> {

  private final CheckBox checkbox = new CheckBox();
  
  private SimpleBooleanProperty bound;

  @Override
  protected void updateItem(Boolean item, boolean empty){
    super.updateItem(item, empty);
    
    // Cells are reused for other rows, so the old tie is undone first; otherwise one box would
    // drive two songs.
    if(bound != null){
      checkbox.selectedProperty().unbindBidirectional(bound);
      bound = null;
    }
    
    Song song = getTableRow() == null ? null : getTableRow().getItem();
    
    if(empty || song == null){
      setGraphic(null);
    }else{
      bound = song.getSelectedProperty();
      checkbox.selectedProperty().bindBidirectional(bound);
      setGraphic(checkbox);
    }
  }

}
