/*
 * Lets the user choose a music folder and remembers it in the DataStore "tokens" section under
 * "hard drive". It then recursively collects mp3 and m4a files into song records, renders them as
 * the library, closes its window and starts a tagger on a new thread. When a folder was saved
 * before, initialize runs that whole scan straight away during FXML loading and hides the pane, so
 * no choice is asked for.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.ui.controllers.utils.Tagger;
import com.gardera.ui.render.Library;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

import org.apache.commons.io.FileUtils;

public class HDrive extends AnchorPane implements Initializable {
  
  @FXML ProgressIndicator progress;
  
  @FXML Label folder;
  
  @FXML Button go;
  
  DirectoryChooser chooser = new DirectoryChooser();
  
  protected Stage stage;
  
  public HDrive(){}
  
  /**
   * Builds the modal, undecorated window that hosts this pane and serves as the owner of the
   * folder dialog.
   */
  public void init(Scene scene){
    
    this.stage = new Stage();

    this.stage.setScene(scene);

    this.stage.initModality(Modality.APPLICATION_MODAL);
    this.stage.initStyle(StageStyle.UNDECORATED);

    this.stage.show();
    
  }
  
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    
    String path = (String)DataStore.get("tokens","hard drive");
    
    if(path != null){
      
      chooser.setInitialDirectory(new File(path));
      
      // Passing null is allowed because the event is not used. This runs before init has created
      // the stage.
      select(null);
      
      this.setVisible(false);
      
    }
    
  }
  
  public void select(MouseEvent event){
    
    chooser.setTitle("Music Folder");

    // The initial directory doubles as the saved choice. The dialog opens only when none was set.
    File selected = chooser.getInitialDirectory();
    
    if(selected == null){
      selected = chooser.showDialog(stage); 
    }
    
    if(selected != null) {

      go.setText("Please Wait");
      go.setStyle("-fx-color:maroon");
      go.setDisable(true);

      progress.setVisible(true);
      folder.setText(selected.getAbsolutePath());

      // Extensions without dots, as FileUtils.listFiles expects; the true flag below makes the
      // search recurse into subfolders.
      String SUFFIX[] = {"mp3","m4a"};
      File rootDir = new File(selected.getAbsolutePath());

      // Saved before scanning, so the next launch picks this folder up automatically in
      // initialize.
      DataStore.setInObject("tokens","hard drive", selected.getAbsolutePath());
      DataStore.save();

      Collection<File> files = FileUtils.listFiles(rootDir, SUFFIX, true);

      JSONArray lsongs = new JSONArray();

      for(File file : files) {
        
        JSONObject song = new JSONObject();

        try{
          
          song.put("name", file.getName());
          song.put("origin", "hard drive");
          // "path" is the file URI string that Song.getURL reads; "_path" keeps the plain file
          // system path.
          song.put("path", file.toURI().toASCIIString());
          song.put("_path", file.getAbsolutePath());

          // Added inside the try, so a record that fails is skipped while the loop goes on with
          // the next file.
          lsongs.put(song);

        }catch(Exception ee){ ee.printStackTrace(); }

      }

      //---------------------------------------------------
      //Render the Library

      Library.render("hard drive",lsongs);

      //---------------------------------------------------
      //Close window

      CloseWindow(null);

      //----------------------------------------------------
      //Start Tagger

      Tagger tagger = new Tagger();
      // The tagger receives the same array that was rendered, and runs on its own thread so the FX
      // thread is not held up while it works.
      tagger.init(lsongs);
      Thread thread = new Thread(tagger);
      thread.start();
      
    }
    
  }
  
  public void CloseWindow(MouseEvent event){
    
    if(stage != null){
      stage.close();
    }else{
      
      // Stage is not created yet; close it once the FX thread gets to it
      Platform.runLater(new Runnable(){
        @Override 
        public void run(){ stage.close(); }
      });
      
    }
    
  }
  
}
