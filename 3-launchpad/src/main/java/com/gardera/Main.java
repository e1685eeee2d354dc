/*
 * Starts the desktop music player and builds its window. It loads the main layout, places the
 * library, side-pane and setup views into placeholder nodes found by id, wires the status-alert
 * close button and the setup button, and creates the playback controller. DataStore must be
 * initialized first, because the platform, version, tokens, protocol and host are all read from
 * it. The static Controllers map lets other classes reach this instance and the menu, side and
 * setup controllers by key. While saved tokens trigger a library auto-connect the status alert
 * stays up; otherwise it is closed at once, and a background version check then arms or hides the
 * hyperlink.
 */
package com.gardera;

import com.gardera.ui.controllers.Menu;
import com.gardera.ui.controllers.Setup;
import com.gardera.ui.controllers.SidePane;
import com.gardera.ui.render.Library;
import com.gardera.ui.render.Playlist;
import com.gardera.ui.render.Queue;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import jx.utils.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class Main extends Application {

    ImageView menubutton;
    /**
     * Set in start. closeAlert, alert and the version-check callback all reach nodes through
     * stage.getScene(), so none of them may run before start has attached the scene.
     */
    protected Stage stage;    
    /**
     * Built once in start from the finished scene and then handed to the menu controller.
     */
    ThreeLaunchpad player;
    /**
     * Shared across classes: ThreeLaunchpad's error handler reads a Long millisecond timestamp
     * from it, keyed by a song's origin, and subtracts it from the current time.
     */
    public static HashMap<String, Object> Logs = new HashMap<>();
    /**
     * Holds the keys "main", "menu", "side" and "setup", filled in by start; code looks
     * controllers up here at call time instead of keeping references.
     */
    public static HashMap<String, Object> Controllers = new HashMap<>();

    @Override
    public void start(Stage primaryStage) {
        try {    
                // Every DataStore.get call below depends on this having run.
                DataStore.Initialize();
                // Registered before anything else is built, so any later alert from
                // ThreeLaunchpad's error handler can find this instance under "main".
                Controllers.put("main", this);  
                // Each suffix replaces the :type placeholder in the template, so "Bold" gives the
                // Bold .ttf file and the empty suffix gives the base file. Loading registers the
                // family; the size of 14 only applies to the returned Font.
                if (DataStore.get("platform").toString().contains("mac")) {
                    String[] fonts = {"", "Bold", "BoldItalic", "CondensedBlack", "CondensedBold", "Italic", "Light", "LightItalic", "Medium", "UltraLight", "UltraLightItalic"};
                    String template = "/fonts/HelveticaNeue:type.ttf";
                    for (int i=0; i<fonts.length; i++) {
                        String name = template.replace(":type", fonts[i]);
                        Font.loadFont(Main.class.getResource(name).toExternalForm(), 14);   
                    }
                }                
                System.setProperty("jsse.enableSNIExtension", "false");
                stage = primaryStage;
                // The stylesheet is added to the root, so it applies to every view nested into
                // this layout later in start.
                AnchorPane parent = (AnchorPane)FXMLLoader.load(getClass().getResource("ui/Main.fxml"));        
                parent.getStylesheets().add(Main.class.getResource("ui/library.css").toExternalForm());     
                
                Button button = (Button)parent.lookup("#close_status");
                // Fades the alert out over 1.5 seconds, then resets the status text to "Loading
                // ..." and hides the box. closeAlert and ThreeLaunchpad.set call this handler
                // directly with a null event, so it must never read its argument.
                button.setOnMouseClicked(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent t) {
                        // Looked up again through the stage at click time rather than captured
                        // from the parent.
                        HBox alert =(HBox)stage.getScene().lookup("#alert");
                        FadeTransition fadeOut = new FadeTransition(Duration.seconds(1.5), alert);
                        fadeOut.setOnFinished(new EventHandler<ActionEvent>() {

                            @Override
                            public void handle(ActionEvent t) {
                                Label label = (Label)stage.getScene().lookup("#status");
                                label.setText("Loading ...");                                
                                HBox alert =(HBox)stage.getScene().lookup("#alert");
                                alert.setVisible(false);
                            }
                        });
                        fadeOut.setFromValue(1.0);
                        fadeOut.setToValue(0.0);
                        fadeOut.play();
                    }                
                });               

                // The visual bounds leave out taskbars and docks, so the window fills the usable
                // area of the primary screen.
                Screen screen = Screen.getPrimary();
                Rectangle2D bounds = screen.getVisualBounds();       
                
                Scene scene = new Scene(parent, bounds.getWidth(), bounds.getHeight());
                stage.setScene(scene);
                stage.show();
                stage.setTitle("3-launchpad - Cloud Music Player");
                stage.getIcons().add(new Image("/com/gardera/ui/img/logo.png"));
                
                // The constructor looks up its controls by id, so the scene must already contain
                // the Main.fxml nodes at this point.
                player = new ThreeLaunchpad(scene);       

                // Library and Queue keep the scene statically; both get it before Playlist.render
                // and Library.autoConnect run further down.
                Library.init(stage.getScene());    
                Queue.init(stage.getScene());
                FXMLLoader loader = new FXMLLoader();
                loader.setLocation(getClass().getResource("ui/Library.fxml"));                  
                AnchorPane node = (AnchorPane) loader.load();                      
                // The controller declared by Library.fxml is a Menu, which is registered under
                // "menu".
                Menu menu_ctrl = (Menu)loader.getController();
                Controllers.put("menu", menu_ctrl);
                HBox stdout = (HBox)parent.lookup("#stdout"); 
                // The library view follows the width of #stdout minus 4 pixels; for example, a
                // 1200-pixel container gives a 1196-pixel view.
                node.prefWidthProperty().bind(stdout.widthProperty().add(-4));
                node.setId("library");           
                stdout.getChildren().add(node);
                // For example, a stored version of 1.2 produces the label text "version 1.2".
                String version = "version :number".replace(":number", DataStore.get("version").toString());
                Label text = (Label)scene.lookup("#version");
                text.setText(version);
                // The menu gets the player and scene only after the library view is attached and
                // the version label has been filled in.
                menu_ctrl.init(player, scene);   
                
                //load side pane
                loader = new FXMLLoader();
                loader.setLocation(getClass().getResource("ui/SidePane.fxml"));                
                node = (AnchorPane) loader.load();                 
                VBox side =(VBox)scene.lookup("#side");
                side.getChildren().add(node);  
                // Registered under "side" after its view is placed inside the #side box.
                Controllers.put("side", (SidePane)loader.getController());
                
                //load setup
                loader = new FXMLLoader();
                loader.setLocation(getClass().getResource("ui/Setup.fxml"));                
                node = (AnchorPane) loader.load();                 
                StackPane stack = (StackPane)scene.lookup("#options");                
                stack.getChildren().add(node);
                // The setup view is added to the #options stack, initialized with the scene,
                // registered, and then hidden at once with a null argument; only the #btn_setup
                // handler shows it again.
                Setup setupController = (Setup)loader.getController();
                setupController.init(scene);
                Controllers.put("setup", setupController);
                setupController.HideSetup(null); 
                
                button = (Button)scene.lookup("#btn_setup");
                button.setOnMouseClicked(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent t) {
                        // Fetches the controller from the registry at click time instead of
                        // capturing the local setupController.
                        Setup controller = (Setup)Controllers.get("setup");
                        controller.ShowSetup();
                    }
                });
                
                Playlist.render();

                // A non-empty tokens object shows the loading alert and queues autoConnect on the
                // FX thread, so it runs only after start has returned.
                if (DataStore.get("tokens") != null && ((JSONObject)DataStore.get("tokens")).length() > 0) {
                    alert("Please wait, Loading Music");                    
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            Library.autoConnect();
                        }
                        
                    });
                }
                else {
                    // With no saved tokens there is nothing to load, so the alert is closed
                    // straight away.
                    closeAlert();
                }

                newVersion();
        
        } catch (IOException ex) {
            // An IOException from any FXML load is logged here, leaving the window built only up
            // to the step that failed.
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /*
     *  Force click close status handler
     */
    
    public void closeAlert() {
        // Reuses the close button's handler so that closing from code plays the same fade and
        // reset; the null event is ignored by that handler.
        Button button = (Button)stage.getScene().lookup("#close_status");
        button.getOnMouseClicked().handle(null);
    }
    
    /**
     * Asks the server about the current release. A reply starting with "http" keeps the hyperlink
     * and makes it open a fixed page; any other reply hides it. The Task runs on a daemon thread,
     * so a slow server never holds up the window, and the hyperlink changes on the JavaFX thread.
     */
    public void newVersion() {
        
        Task thread = new Task() {

            @Override
            protected Object call() throws Exception {
                String protocol = DataStore.get("protocol").toString();    
                String host = DataStore.get("host").toString();                   
                // Each :name placeholder is replaced in turn with the stored protocol, host and
                // version; the platform is always "desktop".
                String url = ":protocol://:host/products/0?product=3-launchpad&version=:version&platform=:platform".replace(":protocol", protocol).replace(":host", host).replace(":version", DataStore.get("version").toString()).replace(":platform", "desktop");
            
                CloseableHttpClient httpclient  = HttpClients.createDefault();   
                HttpGet     gmethod     = new HttpGet(url);    
                HttpEntity  gentity     = httpclient.execute(gmethod).getEntity();                                                                    
                InputStream istream     = gentity.getContent();
                // The whole response body is read into one string before both the stream and the
                // client are closed.
                String r                = IOUtils.toString(istream);
                IOUtils.closeQuietly(istream);
                IOUtils.closeQuietly(httpclient);
            
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        Hyperlink hyperlink = (Hyperlink)stage.getScene().lookup("#hyperlink");
                        // If the request threw, this code is never reached: the Task records the
                        // failure and the hyperlink keeps its FXML state.
                        if (r.startsWith("http")) {     
                            hyperlink.setOnMouseClicked(new EventHandler<MouseEvent>() {

                                @Override
                                public void handle(MouseEvent t) {
                                    getHostServices().showDocument("https://launchpad.example");
                                }                    
                            });
                        }
                        else {
                            hyperlink.setVisible(false);
                        }
                    }
                });
            
                return null;
            }                        
        };
        // Task implements Runnable, so a plain Thread can run it; setDaemon lets the program exit
        // while the request is still pending.
        Thread checker = new Thread(thread);
        checker.setDaemon(true);
        checker.start();
    }
    
    /**
     * Sets the message and animates only the opacity of #alert, from 0 to 1 over 1.5 seconds; its
     * visibility is left unchanged.
     */
    public void alert(String message) {

        Label status = (Label)stage.getScene().lookup("#status");
        HBox  pane   = (HBox)stage.getScene().lookup("#alert");      
        
        status.setText(message);
        FadeTransition fadeIn = new FadeTransition(Duration.seconds(1.5), pane);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.play();
    }

    /**
     * Hands control to JavaFX, which creates the application and calls start on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
