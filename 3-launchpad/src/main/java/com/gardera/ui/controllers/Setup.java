/*
 * Drives the setup panel: the connection toggles for the online services, the offline-playback
 * toggle and its hard-drive path, artwork cleanup and player reset. FXML fills the buttons and
 * calls initialize, which only touches DataStore and the offline toggle. init must then supply the
 * scene, because the show and hide animations and their finish handlers look nodes up in it.
 * Hard-drive and service entries live in DataStore's "tokens" object, and each change is followed
 * by DataStore.save.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.Main;
import com.gardera.ui.render.Library;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.InputEvent;
import javafx.util.Duration;

import jx.utils.json.JSONObject;

public class Setup implements Initializable {
	
	@FXML ToggleButton gdrive;
	@FXML ToggleButton onedrive;
	@FXML ToggleButton dropbox;
	@FXML ToggleButton sugarsync;
	
	@FXML ToggleButton offline;

	@FXML Label path;
	@FXML Label path2;
	
	Scene scene;
	
	/**
	 * Maps each service id to its toggle. init fills it, and inspect walks it to set each button
	 * from the library's contents.
	 */
	HashMap<String, ToggleButton> map = new HashMap<String, ToggleButton>();
	
	public void init(Scene scene){
		// The scene must be stored before HideSetup below, because that method looks up #setup in
		// it.
		this.scene = scene;
		/* Setup the connectors */
		map.put("google-drive", gdrive);
		map.put("skydrive", onedrive);
		map.put("dropbox", dropbox);
		map.put("sugarsync", sugarsync);
		
		HideSetup(null);
	}
 
	public void inspect(){
		HideSetup(null);
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()) {
			String id = iterator.next();
			ToggleButton button = map.get(id);
			// The button follows whether the library currently holds songs from that service, not
			// whether a token is stored.
			if(Library.has(id)){
				button.setText("Online");
				button.setSelected(true);
			}else{
				button.setText("Offline");
				button.setSelected(false);
			}
		}
		// The "hard drive" entry under "tokens" holds the music folder path, and it is shown as
		// text.
		if(DataStore.get("tokens", "hard drive") != null){
			path2.setText(
				DataStore.get("tokens", "hard drive").toString());
		}
	}
	
	public void ShowSetup(){
		
		/* hide side pane if it is available */
		SidePane controller = 
			(SidePane) Main.Controllers.get("side");
		// The side pane controller may not be registered yet, so it is only slid up when present.
		if(controller != null){
			controller.SlideUp(null);
		}
		
		final Node side = scene.lookup("#setup");
		side.setVisible(true);
		// The panel slides to layout y 0 to show and to 403 to hide, each over 400 ms.
		double y = 0;
		
		Timeline timeline = new Timeline();
		timeline.setOnFinished(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				Button button = (Button)scene.lookup("#btn_setup");
				// The setup button is hidden while the panel is open; HideSetup fades it back from
				// 0 to 1 opacity.
				button.setOpacity(0);
			}
			
		});
		
		KeyValue kv = new KeyValue(side.layoutYProperty(), y, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(400), kv);
		
		timeline.getKeyFrames().add(kf);
		timeline.setAutoReverse(true);
		timeline.play();
	}

	public void HideSetup(InputEvent event){
		final Node side = scene.lookup("#setup");
		Timeline timeline = new Timeline();
		double y = 403;
		
		timeline.setOnFinished(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				Button button = (Button)scene.lookup("#btn_setup");
				FadeTransition fadeOut =
						new FadeTransition(
								Duration.millis(200), button);
				fadeOut.setFromValue(0.0);
				fadeOut.setToValue(1.0);
				fadeOut.play();
				
				Node side = scene.lookup("#setup");
				side.setVisible(false);
				
				// The panel is taken out of layout only once the library has songs; while the
				// library is empty it stays managed.
				if(Library.files.size() > 0)
				side.setManaged(false); 
				
			}
			
		});
		
		KeyValue kv = new KeyValue(side.layoutYProperty(), y, Interpolator.EASE_BOTH);
		KeyFrame kf = new KeyFrame(Duration.millis(400), kv);
		
		timeline.getKeyFrames().add(kf);
		timeline.play();
	}
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		/* Offline playback settings */
		if(DataStore.get("offline.playback") != null){
			// initialize runs before init, so the scene is still null here; ToggleOffline below
			// touches only DataStore and the offline controls, and the menu is skipped when it is
			// absent.
			offline.setSelected(true);
		}
		
		/* Remove offline settings if no base dir setup
		 * or state is invalid (disabled) */
		ToggleOffline(null);
	}
	
	/*
	 * Re-sync the entire hard drive library with a 
	 * new entries 
	 */
	public void ReloadHardDriveSongs(InputEvent event){
		// Nothing happens without a stored hard-drive path; the event source must be a Button.
		if(DataStore.get("tokens", "hard drive") != null){
			//Disable button for multiple clicks
			final Button button = (Button) event.getSource();
			button.setDisable(true);
	
			// Short delay before reloading, which lets the disabled button show; the window
			// keeps running meanwhile.
			PauseTransition delay = new PauseTransition(Duration.millis(400));

			//Now do heavy intensive stuff
			delay.setOnFinished(new EventHandler<ActionEvent>(){
				@Override
				public void handle(ActionEvent t) {
					// Removing the hard-drive songs before autoConnect rescans the folder into the
					// library.
					Library.remove("hard drive");
					Library.autoConnect("hard drive");
					//Renable button for clicks
					button.setDisable(false);
				}
			});

			//Do stuff on the JavaFX Application Thread
			delay.play();
		}
	}

	/*
	 * Connect or Disconnect from an online service such
	 * as google-drive, sugarsync, dropbox, onedrive, etc.
	 */
	public void ToggleConnect(InputEvent event){
		
		String id = null;
		ToggleButton button = null;
		
		if(event.getSource() == gdrive){
			id = "google-drive";
			button = gdrive;
		}
		else if(event.getSource() == onedrive){
			id = "skydrive";
			button = onedrive;
		}
		else if(event.getSource() == dropbox){
			id = "dropbox";
			button = dropbox;
		}
		else if(event.getSource() == sugarsync){
			id = "sugarsync";
			button = sugarsync;
		}

		// A toggle the user switches on is turned straight back off here, and it shows on again
		// only when inspect finds the service in the library. Switching it off drops the service's
		// songs and clears its token.
		if(button.isSelected()){
			button.setSelected(false);
		}
		else{
			button.setText("Offline");
			
			//Remove relevant entries from library
			Library.remove(id);
			DataStore.setInObject("tokens",id, null);
			DataStore.save();
		}
	}
	
	/* Enable or disable hard drive playback */ 	
	public void ToggleOffline(InputEvent event){
		// Offline playback is enabled only when a hard-drive path exists and the toggle is on; in
		// every other case the toggle is forced off and the setting cleared.
		if(DataStore.get("tokens", "hard drive") != null
				&& 
		  offline.isSelected()){
			
			DataStore.setInObject(
				"offline.playback", 
				offline.isSelected());
			
			offline.setText("Enabled");
			path.setText(
				DataStore.get("tokens", "hard drive").toString());
		}else{
			//Disable offline playback
			DataStore.setInObject("offline.playback", null);
			offline.setSelected(false);
			offline.setText("Disabled");
			path.setText("[Not Set]");
		}
		
		DataStore.save();
		
		/* Update visibility settings */
		Menu menu = (Menu)Main.Controllers.get("menu");
		
		if(menu != null){
			// The menu's offline button follows the toggle's final state, after any forced reset
			// above.
			boolean isvisible = offline.isSelected();
			menu.SetOfflineButtonVisibility(isvisible);
		}
	}
	
	/* Delete the cached artwork and the poster tags that point at it,
	 * so songs show the default poster again */
	public void RemoveArtwork(InputEvent event){
		File folder = new File(DataStore.get("home").toString(), "artwork");
		// Posters whose value starts with this folder's URI string are treated as cached artwork;
		// any other poster is kept.
		String base = folder.toURI().toASCIIString();
		JSONObject id3 = (JSONObject)DataStore.get("id3");
		Iterator<String> iterator = id3.keys();
		while(iterator.hasNext()){
			JSONObject tag = id3.getJSONObject(iterator.next());
			// Every value in the id3 object must be a JSON object, and its poster tag is dropped
			// before the files themselves are deleted.
			if(tag.has("poster") && tag.getString("poster").startsWith(base)){
				tag.remove("poster");
			}
		}
		File[] files = folder.listFiles();
		// listFiles returns null when the folder is missing, and the loop then does nothing.
		for(int i = 0; files != null && i < files.length; i++){
			files[i].delete();
		}
		DataStore.save();
	} 
	
	public void ResetPlayer(InputEvent event){
		
        Button button = (Button) event.getSource();
		
		button.setDisable(true);
		
		Main controller = (Main)Main.Controllers.get("main");
    	controller.alert("Resetting Player");
		
		// inspect runs before the DataStore is cleared, so the buttons reflect the library as it
		// was; DataStore.Initialize then rebuilds the store.
		inspect();
		DataStore.clear();
		DataStore.Initialize();
		
		button.setDisable(false);
	}

}
