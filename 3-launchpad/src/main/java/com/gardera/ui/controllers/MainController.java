/*
 * Empty AnchorPane subclass that adds no fields or behavior.
 */
package com.gardera.ui.controllers;

import javafx.scene.layout.AnchorPane;

public class MainController extends AnchorPane {
  
}
