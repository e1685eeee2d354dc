/*
 * Shows a borderless, application-modal web window of 800 by 650 that loads the tunes page built
 * from the host, protocol and platform stored in DataStore. After each successful page load, this
 * object is exposed to the page as both window.Handler and window.iproxy, so page scripts can hand
 * track lists to loadTracks and shut the window with close. The constructor builds the window but
 * does not show it; init shows it.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.ui.render.Library;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jx.utils.json.JSONArray;

import netscape.javascript.JSObject;

public class MusicService
{
    WebEngine engine;
    Scene scene;
    Stage stage;

    public MusicService()
    {
        stage = new Stage();
        AnchorPane parent = new AnchorPane();
        String host = DataStore.get("host").toString();
        String protocol = DataStore.get("protocol").toString();
        String platform = DataStore.get("platform").toString();
        String url = ":protocol://:host/api/tunes/index.html?platform=:platform";
        
        url = url.replace(":protocol", protocol).replace(":host", host).replace(":platform", platform);

        WebView browser = new WebView();
        browser.setContextMenuEnabled(false);
        engine = browser.getEngine();
        engine.load(url);
        // The members are set again after every successful load, because each new page starts with
        // a fresh window object.
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>()
        {
            @Override
            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState)
            {
                if (newState == Worker.State.SUCCEEDED)
                {                  
                    JSObject window = (JSObject)engine.executeScript("window");
                    window.setMember("Handler", MusicService.this);
                    window.setMember("iproxy", MusicService.this);
                }
            }
        });
        parent.setStyle("-fx-border-width:4px; -fx-border-color:#d3d3d3");
        parent.setPadding(new Insets(4d,4d,4d,4d));
        parent.getChildren().add(browser);
        scene = new Scene(parent, 800, 650);
        // The browser is bound to the pane's size, so it fills the frame inside the 4-pixel
        // padding.
        browser.prefWidthProperty().bind(parent.widthProperty());
        browser.prefHeightProperty().bind(parent.heightProperty());
    }
    public void init()
    {
        // initStyle and initModality throw once the stage has been shown, so init works only once
        // per instance.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setScene(scene);
        stage.show();
    }
    /**
     * The page calls this with a source id and the tracks as JSON text. Text that is not a valid
     * array is logged, and Library.render is never reached.
     */
    public void loadTracks(String id, String tracks)
    {
        try{ Library.render(id, new JSONArray(tracks)); }
        catch (Exception ex)
        {
            Logger.getLogger(MusicService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public void close(){ stage.close(); }
}
