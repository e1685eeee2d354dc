/*
 * Controls the side pane, which slides between layout y 0 and 190 and holds a playlist editor and
 * a sync section. Playlist search, add and save are delegated to a Playlist.Handler that
 * initialize binds to the plist box. Select builds a get and a put URL for each checked service
 * into selection, and Sync pairs the library's group ids with those entries: downloads run
 * Playlist.Importer on new threads, and uploads queue Playlist.Exporter on the JavaFX thread. Most
 * actions end with SlideUp, which also returns the pane to its sync view.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.ui.render.Library;
import com.gardera.ui.render.Playlist;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import jx.utils.json.JSONObject;

public class SidePane implements Initializable {
	
	@FXML VBox pane;

	@FXML Button slide_down;
	@FXML Button slide_up;
	@FXML Button remove;
	@FXML Label info;
	
	@FXML VBox  plist;
	@FXML VBox  sync;
	@FXML TextField search;
	@FXML VBox  results; 
	
	/**
	 * Maps a service id to {get URL, put URL}; only services whose box is checked have an entry.
	 */
	HashMap<String, String[]> selection = new HashMap<String, String[]>();

	Playlist.Handler pl_handler;
	
	@FXML Button sync_up;
	@FXML Button sync_down;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Every playlist action goes through this handler, so initialize must have run before
		// them.
		pl_handler  = new Playlist.Handler(plist);
	}

	public void SlideUp(InputEvent event){
		Timeline timeline = new Timeline();
		timeline.setOnFinished(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				slide_down.setVisible(true);
				//Disabe playlist view
				disablePlaylist();
				// After sliding up, the pane leaves layout; SlideDown moves it to y 190 without
				// making it managed again.
				pane.setManaged(false);
			}
		});
		
		timeline.setCycleCount(1);
		
		KeyValue kv = new KeyValue(pane.layoutYProperty(), 0, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(400), kv);
		timeline.getKeyFrames().add(kf);
		timeline.setAutoReverse(true);
		timeline.play();
	}

	
	/* Enable playlist view with list */
	public void enablePlaylist(List<JSONObject> songs){
		plist.setVisible(true);
		sync.setVisible(false);
		search.requestFocus();
		
		/* Set target selection and render songs */
		pl_handler.init(songs);		
	}
	
	/* Disable playlist view and return to default settings */
	public void disablePlaylist(){
		plist.setVisible(false);
		sync.setVisible(true);
	}
	
	public void SlideDown(InputEvent event){
		Timeline timeline = new Timeline();
		
		timeline.setOnFinished(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				slide_down.setVisible(false);
			}
		});
		
		timeline.setCycleCount(1);
		
		KeyValue kv = new KeyValue(pane.layoutYProperty(), 190, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(400), kv);
		timeline.getKeyFrames().add(kf);
		timeline.setAutoReverse(true);
		timeline.play();
		
	}
	
	
	protected String getFormattedURL(String url){
		String protocol = DataStore.get("protocol").toString();
		String host = DataStore.get("host").toString();
		String endpoint = DataStore.get("endpoint").toString();
		
		return url.replaceAll(":host", host)
				.replaceAll(":protocol",protocol)
				.replace(":endpoint", endpoint);
	}
	
	public void Sync(InputEvent event){
		// Only group ids that also have an entry in selection are used by Store and Import.
		JSONObject library = Library.getGroups();
		Iterator<String> iterator = library.keys();
		
		/* store playlists on server */
		if(iterator != null && event.getSource() == sync_up){
			
			Store(iterator);

		}
		/* import playlists from server */
		else if(iterator != null && event.getSource() == sync_down){
			Import(iterator);
		}
		else{
			// Reached when the source is neither sync button or there are no group keys.
			System.err.println("OSM ....");
		}
		
		
	}
	
	public void Remove(InputEvent event){
		/* hide side pane to reset
		 * to default settings */
		SlideUp(event);
        // SlideUp only starts its animation, so the playlist is removed before the pane finishes
        // moving.
        Playlist.remove();
	}
	
	
	/* Import playlists from server */
	protected void Import(Iterator<String> iterator){
		Playlist.Importer importer = null;
		
		while(iterator.hasNext()) {
			String id = iterator.next();
			if(selection.get(id) == null) continue;
			// Index 0 is the get URL built in Select.
			String url = selection.get(id)[0];
			
			importer = new Playlist.Importer();
			importer.init(id, url);
			
			Thread thread = new Thread(importer);
			// Each import runs on its own thread and is not waited for; the pane slides up at
			// once.
			thread.start();
		}
		
		/* Adjust side pane to default settings */
		SlideUp(null);
	}
	
	/* Store playlists on server */
	protected void Store(Iterator<String> iterator){
		/* only store if one or more
		 * playlists have been saved */
		
		Object object = DataStore.get("playlists");
		// Uploads run only when DataStore holds a "playlists" entry; the pane slides up either
		// way.
		if(object != null){
			
			Playlist.Exporter thread = null;
			while(iterator.hasNext()) {
				String id = iterator.next();
				if(selection.get(id) == null) continue;
				String url = selection.get(id)[1];
				
				thread = new Playlist.Exporter();
				thread.init(url);
				// Exporters run later on the JavaFX thread, one after another, not on separate
				// threads.
				Platform.runLater(thread);
			}
			
		}
		
		/* Adjust side pane to default settings */
		SlideUp(null);
	}
	
	public void Select(InputEvent event){
		
		CheckBox checkbox = (CheckBox) event.getSource();
		
		// The service id comes from the check box id: box_dropbox gives dropbox.
		String id = checkbox.getId().replace("box_", "").trim();

		if(!checkbox.isSelected()){
			selection.remove(id);
		}
		else{
			
			String put_url = getFormattedURL(":protocol://:host/:endpoint/:service/sync"
					.replace(":service", id));
			
			String get_url = getFormattedURL(
					":protocol://:host/:endpoint/:service/files?filter=3launchpad-tags.json&prefix=:protocol://:host"
					.replace(":service", id));
			
			selection.put(id, new String[]{ get_url, put_url });
		}
	}
	
	public void find(InputEvent event){
		pl_handler.find();
	}

	/* Add songs to playlist */
	public void add(InputEvent event){
		pl_handler.add();
		/* update side pane to reset */
		SlideUp(event);
	}

	/* Save list to playlist */
	public void save(InputEvent event){
		pl_handler.save();		
		/* hide side pane to reset
		 * to default settings */
		SlideUp(event);
	}
	
}
