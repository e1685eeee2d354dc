/*
 * A JavaFX Initializable whose initialize method always throws UnsupportedOperationException and
 * does nothing else.
 */
package com.gardera.ui.controllers.utils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class Input implements Initializable
{

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
	
}
