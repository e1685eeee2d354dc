/*
 * Wraps one song record held as a JSON object and adds an observable selection flag for list
 * views. Display fields come from a nested "id3" tag object, copied in from the DataStore "id3"
 * section under the song's "name". Getters fall back to the text "unknown" when a field is
 * missing. Setters write into that nested tag, creating it first if needed.
 */
package com.gardera.ui.components;

import com.gardera.DataStore;

import javafx.beans.property.SimpleBooleanProperty;

import jx.utils.json.JSONObject;

public class Song{
  
  private JSONObject song;
  private SimpleBooleanProperty selected;
  
  public Song(JSONObject song){
    this.song = song;
    this.selected = new SimpleBooleanProperty(false);
    // Pulls any stored tag in at construction, so getters see it without a later call.
    update();
  }
  
  public void setIndex(Integer index){
    try { 
      song.put("index", index );
    }catch(Exception e){ e.printStackTrace(); }
  }
    
  public Integer getIndex(){
    
    // -1 means the record has no "index" key, or its value could not be read as an int.
    Integer value = -1;
    
    if(song.has("index")){
      
      try{
        value = song.getInt("index");
      }catch(Exception e){ e.printStackTrace(); }
      
    }
    
    return value;
  }
    
  public String getOrigin(){
    
    String value = null;
    
    try{
      
      value = song.getString("origin");
      
    }catch(Exception e){ e.printStackTrace(); }
    
    return value;
  }
  
  /**
   * Starts from "unknown", reads "name" when asked for it, and then attaches the stored tag if
   * none is attached yet. A matching key in the tag overrides the result, even for "name". Every
   * exception is swallowed silently, so the last value set is returned. Example: get("artist")
   * with no stored tag returns "unknown".
   */
  protected String get(String id){
    
    String value = "unknown";
    
    try{
      
      if(id.equals("name")) { value = song.getString("name"); }
      
      if(!song.has("id3")){
        
        if (DataStore.get("id3", song.getString("name")) != null) {
          song.put("id3", (JSONObject)DataStore.get("id3", song.getString("name")));
        }
        
      }
      
      if(song.has("id3")){
        
        JSONObject id3 = song.getJSONObject("id3");
        
        if(id3.has(id)){ value = id3.getString(id); }
        
      }
                  
    }catch(Exception e){ }
    
    return value;
  }
  
  public String getURL(){
    
    String url = null;
    
    try{
      if(song.has("url")){
        url = song.getString("url");
      }else url = song.getString("path");
      // replaceAll takes a regex, so the brackets and plus are escaped. Example: "My Song [1].mp3"
      // becomes "My%20Song%20%5B1%5D.mp3".
      url = url.replaceAll(" ", "%20").replaceAll("\\[","%5B").replaceAll("\\]","%5D").replaceAll("\\+","%2B");
    }catch(Exception e){ e.printStackTrace(); }
    
    return url;
  }
  
  public String getName(){
    // Only the ".mp3" text is removed, at every place it occurs. A name ending in ".m4a" keeps its
    // extension.
    return get("name").replace(".mp3", "");
  }
  
  public String getFileName(){
    return get("name");
  }
  
  public String getArtist(){
    return get("artist");
  }
  
  public String getTrack(){
    return get("track");
  }
  
  public String getTitle(){
    // Reads the same "track" key as getTrack, which is also the key setTitle writes.
    return get("track");
  }
  
  public Boolean getSelected(){
    return selected.getValue();
  }
  
  public SimpleBooleanProperty getSelectedProperty(){
    return selected;
  }
  
  public void setSelected(boolean value){
    selected.setValue(value);
  }
  
  public void setTitle(String title){
    
    try{
      
      // The empty tag is created first so the put below has an object to write into.
      if(!song.has("id3")){ song.put("id3", new JSONObject()); }
      
      song.getJSONObject("id3").put("track", title);
      
    }catch(Exception e){ e.printStackTrace(); }
    
  }
  
  public void setArtist(String artist){
    
    try{
      
      if(!song.has("id3")){ song.put("id3", new JSONObject()); }
      
      song.getJSONObject("id3").put("artist", artist);
      
    }catch(Exception e){ e.printStackTrace(); }
    
  }
  
  public String getPoster(){
   
    String value = get("poster").toString();
    // "unknown" is the fallback marker from get, so a missing poster maps to the bundled default
    // image.
    String default_poster = this.getClass().getResource("/com/gardera/ui/img/poster.jpg").toExternalForm();
        
    return value.equals("unknown") ? default_poster : value;

  }
  
  public JSONObject getJSONObject(){
    
    JSONObject object = null;
    
    try { 
      // Serializing and parsing again yields a separate object, so callers can change it without
      // touching this record. Returns null if that fails.
      object = new JSONObject(this.song.toString());
    }catch(Exception e){ e.printStackTrace(); }
    
    return  object;
  }
  
  public void update(){
    
    try{
      
      // Unlike get, this replaces any tag already attached whenever the store has one. Values set
      // through setTitle or setArtist are then overwritten.
      JSONObject tag = (JSONObject)DataStore.get("id3",song.getString("name"));
      
      if(tag != null){
        song.put("id3", tag);
      }
      
    }catch(Exception e){ e.printStackTrace(); }
    
  }

}
