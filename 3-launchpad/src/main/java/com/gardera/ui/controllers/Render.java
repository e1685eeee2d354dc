package com.gardera.ui.controllers;

import com.gardera.ui.components.Song;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

/**
 * Library looks up nodes in the scene given to init, so init must run before any render, filter or
 * playlist call.
 */
public class Render {

	private static Scene scene;
	
	public static void init(Scene scene){
		Render.scene = scene;
	}
	
	/* Return a scene instance */
	private static Scene getScene(){
		return Render.scene;
	}

	/* Library of loaded songs */
	public static class Library {
		
		public static ObservableList<Song> files = FXCollections.observableArrayList();
		public static JSONObject ref = new JSONObject();
		
		public static synchronized void render(String id, JSONArray list){
			
			// Each source owns a contiguous range [beg, end) of files, and beg always equals the
			// current size. Example: 10 songs held, 5 new gives beg 10, end 15.
			int beg = 0, end = 0;
			
			if(files.size() == 0)
				end = list.length();
			else{
				beg = files.size();
				end = beg + list.length();
			}
			
			try{
				JSONObject interval = new JSONObject();
				interval.put("beg", beg);
				interval.put("end", end);
				// Rendering an id again replaces its interval. Its earlier songs stay in files.
				ref.put(id, interval);
				
				/* add songs to the app data store */
				for(int i=0;i < list.length(); i++)
					files.add(new Song(list.getJSONObject(i)));

				/* Initialize the playlists pane and
				 * set the default playlist field */
				if(!id.matches("(hard drive|google-drive|dropbox|sugarsync|skydrive)")){
					// The five storage source ids get no playlist item. Any other id gets one.
					Library.playlist(id);
				}
				
				Library.filter(id);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		/* Show the songs of the given source */
		
		@SuppressWarnings("unchecked")
		public static synchronized void filter(String id){
			
			TableView<Song> table = (TableView<Song>)scene.lookup("#content");

			Label title = (Label) scene.lookup("#libtitle");
			
			ObservableList<Song> list = null;
			
			/* Display complete file library */
			if(id.equals("library")){
				list = files;
				title.setText("Music Library");
			}
			/* Display type files */
			else{
				title.setText(id);
				try {
					JSONObject info = ref.getJSONObject(id);
					
					int beg = info.getInt("beg");
					int end = info.getInt("end");
					
					// subList is a view backed by files and is wrapped without copying. A later
					// structural change to files invalidates it. An unknown id leaves list null
					// and clears the table.
					list = FXCollections.observableList(files.subList(beg, end));
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			table.setItems(list);
		}
		
		/* Automatically display the ID of the 
		 * file context in the playlist pane */
		public static synchronized void playlist(String id){
			try {
				AnchorPane item = null;
				VBox pane = (VBox) scene.lookup("#playlist");
				//check for existing playlist pane, comparing ids as they are (a name with a
				//space or punctuation is no CSS id selector)
				for(Node node : pane.getChildren())
					if(id.equals(node.getId()))
						item = (AnchorPane) node;
				// Reuses the item already shown for this id, or loads a fresh one.
				if(item == null)
					item = (AnchorPane) 
						FXMLLoader.load(Render.class.getResource("/com/gardera/ui/ListItem.fxml"));
				
				/* set proper playlist name on the item */
				Label title = (Label)item.lookup("#title");
				title.setText(id);
				
				JSONObject r = ref.getJSONObject(id);
				Integer size =  r.getInt("end") - r.getInt("beg");
				
				Label info = (Label)item.lookup("#info");
				info.setText(size.toString());
				item.setId(id);
				
				/* Add new event listeners for playlist input*/
				EventHandler<MouseEvent> event = new EventHandler<MouseEvent>(){
					@Override
					public void handle(MouseEvent event) {
						// The clicked item's id is used as the ref key, so it must stay equal to
						// the source id.
						AnchorPane p = (AnchorPane)event.getSource();
						Library.filter(p.getId());
					}
				};
				
				item.onMouseClickedProperty().set(event);
				
				// An item already shown stays where it is; adding it twice would throw.
				if(!pane.getChildren().contains(item))
					pane.getChildren().add(item);
				
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}
