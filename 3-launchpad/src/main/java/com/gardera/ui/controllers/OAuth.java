/*
 * Holds a WebView injected from FXML and takes FXML initialization without doing any setup.
 */
package com.gardera.ui.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebView;

public class OAuth implements Initializable
{
    @FXML protected WebView browser;
    @Override
    public void initialize(URL url, ResourceBundle rb){}
}
