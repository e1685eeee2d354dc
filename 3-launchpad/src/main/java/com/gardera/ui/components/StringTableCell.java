/*
 * Shows a cell's String item as its text, and clears the text for empty cells or a null item.
 */
package com.gardera.ui.components;

import javafx.scene.control.TableCell;

/**
 * Shows its String item as text.
 */
public class StringTableCell extends TableCell<Song, String> {

  @Override
  protected void updateItem(String item, boolean empty){
    super.updateItem(item, empty);
    setText(empty || item == null ? null : item);
  }

}
