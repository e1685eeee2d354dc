/*
 * Drives audio playback for the window. The constructor finds the transport buttons, seek slider,
 * labels and poster by id and attaches handlers to them. set(Song) updates the labels and poster,
 * stops the current player and builds a new MediaPlayer on a background thread from the library
 * URL of that song. Once playback starts, a daemon monitor pushes the position to the slider every
 * 20 ms, and each slider change refreshes the elapsed-time label. Next and Back walk the queue
 * when the song has a queue index and the queue is non-empty, and the library otherwise, wrapping
 * at both ends; end of media and some errors reuse the Next handler through the next button.
 */
package com.gardera;

import com.gardera.ui.components.Song;
import com.gardera.ui.render.Library;
import com.gardera.ui.render.Queue;

import java.net.URLEncoder;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import jx.utils.json.JSONObject;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ThreeLaunchpad {

    /**
     * Replaced on every call to set. It is read both on the FX thread and on the seeker-monitor
     * thread.
     */
    MediaPlayer     player                  = null;
    Slider          slider;
    private Label   ellapsed;
    private Label   track;
    private Label   artist;
    private ImageView poster;
    Task            monitorSlider;
    Task            monitorProgress;
    /**
     * Bound to the #progress label in the constructor, so setting it changes the displayed time.
     */
    private SimpleStringProperty TimeEllapsed;
    private Node            play;
    private Node            pause;
    private Node            next;
    private Node            back;
    private Node            loop;
    private ProgressIndicator progress;
    /**
     * The song passed to the latest set call; index holds its queue index, where -1 makes Next and
     * Back fall back to the library.
     */
    Song                    song;
    Integer                 index;
    private final Scene     scene;
    /**
     * Toggled by the Loop handler and read only when a track reaches its end.
     */
    boolean                 repeat = false;
    
    /**
     * Does nothing without a player or while already playing. It does not swap the buttons itself:
     * the seeker monitor started by the onPlaying callback does that.
     */
    EventHandler Play = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {
            if (player != null && player.getStatus() != MediaPlayer.Status.PLAYING) {
                player.play();
            }
        }
    };
    
    /**
     * Swaps the buttons directly, since pausing ends the monitor loop that would otherwise manage
     * them.
     */
    EventHandler Pause = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {
            if (player != null && player.getStatus() == MediaPlayer.Status.PLAYING) {
                player.pause();
                pause.setVisible(false);
                play.setVisible(true);
            }
        }
    };    
    
    /**
     * Example: the last of 5 library files is at position 4, and 4 + 1 is not below 5, so playback
     * wraps to 0; likewise, queue position 2 of 3 wraps to 0. If the library lookup throws,
     * nextSong stays null and nothing changes.
     */
    EventHandler Next = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {
            
            Integer index = song.getIndex();
            ObservableList<Song> list = Queue.qlist;
            Song nextSong = null;
            
            if (index == -1 || list.size() == 0) {
                try {
                    index = Library.getSongIndex(song.getJSONObject().getString("name"));
                    if ((index + 1) < Library.files.size()) {
                        index = index + 1;
                    }
                    else {
                        index = 0;
                    }
                    nextSong = Library.files.get(index);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                if ((index + 1) < list.size()) {
                    index = index + 1;
                }
                else {
                    index = 0;
                }
                nextSong = list.get(index);
            }
            
            if (nextSong != null) {
                set(nextSong);
            }
        }
    };

    /**
     * The mirror of Next: stepping back from position 0 wraps to the last entry, so with 5 library
     * files it picks position 4.
     */
    EventHandler Back = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {

            Integer index = song.getIndex();
            ObservableList<Song> list = Queue.qlist;
            Song nextSong = null;
            
            if (index == -1 || list.size() == 0) {
                try {
                    index = Library.getSongIndex(song.getJSONObject().getString("name"));
                    if (index > 0) {
                        index = index - 1;
                    }
                    else {
                        index = Library.files.size() -1;
                    }
                    nextSong = Library.files.get(index);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                if (index > 0) {
                    index = index - 1;
                }
                else {
                    index = list.size() -1;
                }
                nextSong = list.get(index);
            }
            
            if (nextSong != null) {
                set(nextSong);
            }
        }
    };
    
    /**
     * Each click flips repeat; a black 10-pixel shadow around the loop image marks repeat as on,
     * and removing the effect marks it as off.
     */
    EventHandler Loop = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {
            ImageView img = (ImageView)loop.lookup("#img_loop");
            repeat = !repeat;
            if (repeat) {
                DropShadow shadow = new DropShadow();
                shadow.setSpread(0);
                shadow.setOffsetY(0);
                shadow.setOffsetX(0);
                shadow.setColor(Color.BLACK);
                shadow.setRadius(10);
                shadow.setBlurType(BlurType.ONE_PASS_BOX);     
                img.setEffect(shadow);     
            }
            else {
                img.setEffect(null);
            }
        }
    };

    /**
     * Without repeat, the next button's handler is called with a null event, which Next ignores;
     * with repeat, the player seeks back to the start.
     */
    protected Runnable getOnEndMedia() {
        Runnable thread = new Runnable() {

            @Override
            public void run() {
                if (repeat == false) {
                    ((Button)next).getOnMouseClicked().handle(null); 
                }
                else {
                    player.seek(Duration.ZERO);
                }
            }
        }; 
        return thread;
    }    
    
    /**
     * Media unavailable or inaccessible: the user is alerted and playback skips ahead. UNKNOWN:
     * the minutes since the start logged for the song's origin decide between reloading that
     * origin's library and skipping. Other error types do nothing.
     */
    public Runnable getOnError() {
        Runnable thread = new Runnable() {

            @Override
            public void run() {

                MediaException exception = player.getError();                
                Main controller = (Main)Main.Controllers.get("main");

                if (exception.getType() == MediaException.Type.MEDIA_UNAVAILABLE || exception.getType() == MediaException.Type.MEDIA_INACCESSIBLE) {
                    System.err.println("Need to refresh the current token\n" + exception.getMessage());
                    String message = "Access to the song failed, will move to next song";
                    controller.alert(message);
                    ((Button)next).getOnMouseClicked().handle(null);
                }
                
                if (exception.getType() == MediaException.Type.UNKNOWN) {
                    String id = song.getOrigin();
                    Long beg = (Long)Main.Logs.get(id);
                    Long end = System.currentTimeMillis();
                    // Integer division truncates, so 3,359,000 ms gives 3359 s and then 55 min,
                    // which is not above 55, while 3,600,000 ms gives 60 and triggers the reload.
                    Long ellapsed = (end - beg) / 1000 / 60;
                    String message;

                    if (ellapsed > 55) {
                        message = "Reloading library, please wait and try again when finished";
                        Library.remove(id);
                        Library.autoConnect(id);
                    }
                    else {                    
                        message = "Unexpected error occurred, network error or invalid track";
                        ((Button)next).getOnMouseClicked().handle(null);
                    }
                    controller.alert(message);
                }           
            }
        };    
        return thread;
    }
    
    public void init() {
    }
    
    /**
     * Runs on every move into PLAYING, including a resume after a pause. It resets the slider to
     * the range 0–100, cancels any earlier monitor, and starts a fresh daemon monitor.
     */
    public Runnable getOnPlaying() {
        Runnable thread = new Runnable() {

            @Override
            public void run() {

                slider.setMax(100);
                slider.setMin(0);
                slider.adjustValue(0);
                if (monitorSlider != null)
                    monitorSlider.cancel();
                
                monitorSlider = getSeekerMonitor();
                Thread sliderthread = new Thread(monitorSlider);
                sliderthread.setDaemon(true);
                sliderthread.start();
            }
        };
        return thread;
    }    

    EventHandler SliderDrag = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {
            if (player != null) {
                // The slider is a percentage of the total duration; for example, 25 on a 200,000
                // ms track seeks to 50,000 ms.
                double offset = (slider.getValue() / 100) * player.getTotalDuration().toMillis();
                Duration position = new Duration(offset);
                player.seek(position);
            }
        }
    };
    
    /**
     * Every lookup expects the node to be in the scene already. The poster is found inside
     * #poster_frame, and the title and artist labels inside #controls.
     */
    public ThreeLaunchpad(Scene scene) {
        slider              = (Slider)scene.lookup("#seeker");
        ellapsed            = (Label)scene.lookup("#progress");
        TimeEllapsed        = new SimpleStringProperty();
        TimeEllapsed.setValue("00:00");
        ellapsed.textProperty().bind(TimeEllapsed);
        play                = scene.lookup("#play");
        pause               = scene.lookup("#pause");
        next                = scene.lookup("#next");
        back                = scene.lookup("#back");
        loop                = scene.lookup("#loop");
        VBox controls       = (VBox)scene.lookup("#controls");
        this.scene          = scene;
        HBox p              = (HBox)scene.lookup("#poster_frame");
        poster              = (ImageView)p.lookup("#poster");  
        track               = (Label)controls.lookup("#title");
        artist              = (Label)controls.lookup("#artist");
        progress            = (ProgressIndicator)scene.lookup("#progressIndicator");
        
        play.setOnMouseClicked(Play);
        pause.setOnMouseClicked(Pause);
        loop.setOnMouseClicked(Loop);
        next.setOnMouseClicked(Next);
        back.setOnMouseClicked(Back);

        slider.setOnMouseDragged(SliderDrag);
        // Any value change, whether from the monitor or from a drag, schedules a label refresh on
        // the FX thread. The refresh reads the player's time, not the slider value.
        slider.valueProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> ov, Number old_val,
                    Number new_val) {
                
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        setTimeEllapsed();
                    }
                };
                Platform.runLater(r);
            }
        });
    }
    
    public boolean isPlaying() {
        return (player != null) ? player.getStatus() == MediaPlayer.Status.PLAYING : false;
    }
    /**
     * Rebuilds the player for the current song, so playback restarts from the beginning.
     */
    public void reload() {
        set(song);
    }
    /*
     *  post infos to logger api
     */
    
    public void post() {
        // Sends the log request on its own thread, and failures are only printed. The artist and
        // name are URL-encoded, with spaces as %20.
        Runnable thread = new Runnable() {

            @Override
            public void run() {
                try {
                    // The artist comes from the nested "id3" object and the input from the song's
                    // "name"; if either is missing, the exception is only printed and nothing is
                    // sent.
                    JSONObject _song = song.getJSONObject();

                    String url = ":protocol://:host/Logger/api/log/info?caller=:caller&subject=:subject&object=:object&action=streaming&input=:input"
                            .replace(":protocol", DataStore.get("protocol").toString())
                            .replace(":host", DataStore.get("host").toString())
                            .replace(":caller", DataStore.get("platform").toString())
                            .replace(":subject", "desktop.user")
                            .replace(":object", URLEncoder.encode(_song.getJSONObject("id3").getString("artist"), "UTF-8").replace("+", "%20"))
                            .replace(":input", URLEncoder.encode(_song.getString("name"), "UTF-8").replace("+", "%20"));           
                    
                    CloseableHttpClient httpclient  = HttpClients.createDefault();                     
                    HttpGet             get         = new HttpGet(url);
                    httpclient.execute(get);
                    httpclient.close();
                
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(thread).start();
    }
    
    /**
     * The progress indicator stays visible until the new player's onReady hides it. The poster
     * image loads in the background, and a song without a poster keeps the previous image. The old
     * player is stopped here on the calling thread, while the Media is built on a separate thread.
     */
    public void set(Song song) {
        progress.setVisible(true);
        this.song = song;
        index = song.getIndex();
        try {
            // A log entry is posted only for songs whose JSON has a "log" key.
            if (this.song.getJSONObject().has("log"))
                post();
        } catch (Exception e) {
            e.printStackTrace();
        }
        track.setText(song.getTitle());
        artist.setText(song.getArtist());
        if (song.getPoster() != null) {
            Image img = new Image(song.getPoster(), true);   
            poster.setImage(img);
        }        
        if (player != null) {
            player.stop();
        }
        Runnable thread = new Runnable() {

            @Override
            public void run() {
                try {
                    String name = ThreeLaunchpad.this.song.getFileName();
                    // The playable URL is resolved through the library by file name each time, not
                    // stored on the song.
                    String url = Library.getSong(name).getURL();
                    Media media = new Media(url);
                    // Players are built one at a time, and each one's predecessor is disposed of on
                    // the FX thread, where the controls use it, so two quick calls to set never
                    // leave two tracks playing.
                    synchronized (ThreeLaunchpad.this) {
                        final MediaPlayer old = player;
                        if (old != null) {
                            Platform.runLater(new Runnable() {

                                @Override
                                public void run() {
                                    old.dispose();
                                }
                            });
                        }
                        player = new MediaPlayer(media);
                        player.setOnPlaying(getOnPlaying());
                        // Autoplay starts playback once the media is ready, which fires onReady
                        // and then onPlaying.
                        player.setAutoPlay(true);
                        player.setOnReady(new Runnable() {

                            @Override
                            public void run() {
                                progress.setVisible(false);
                            }
                        });
                        player.setOnEndOfMedia(getOnEndMedia());
                        player.setOnError(getOnError());
                    }
                
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        try {
            new Thread(thread).start();
            // Closes the status alert through its button handler, with the same fade as a click.
            Button button = (Button)scene.lookup("#close_status");
            button.getOnMouseClicked().handle(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Both expect set to have created a player already; unlike the click handlers, they do not
     * test for null.
     */
    public void play() {
        player.play();
    }

    public void pause() {
        player.pause();
    }  
    
    private Task getSeekerMonitor() {
        Task task = new Task() {

            @Override
            protected Object call() throws Exception {
                // The total duration is read once, and the loop stops as soon as the status leaves
                // PLAYING, for example after a pause, a stop or the end of the track.
                Duration duration = player.getTotalDuration();
                Duration current = player.getCurrentTime();
                double position = 0.0d;
                
                if (monitorProgress != null)
                    monitorProgress.cancel();
                monitorProgress = null;
                
                // The slider and the buttons are scene nodes, so they change on the FX thread.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        slider.setMax(100);
                        slider.adjustValue(0.0d);
                        slider.setValueChanging(true);
                        pause.setVisible(true);
                        play.setVisible(false);
                    }
                });
                
                while (player.getStatus() == MediaPlayer.Status.PLAYING) {
                    current = player.getCurrentTime();
                    // The position is a percentage; for example, 30,000 ms into a 120,000 ms track
                    // gives 25.
                    position = (current.toMillis() * 100) / duration.toMillis();
                    final double value = position;
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            slider.adjustValue(value);
                        }
                    });
                    // Sleeping 20 ms gives about 50 slider updates per second.
                    Thread.sleep(20);    
                }
                return null;
            }
        };
        return task;
    }
    
    /**
     * Elapsed time is the current time minus the player's start time. For example, 3,725,000 ms
     * gives 1 h, 2 min and 5 s, shown as "01:02:05", while 125,000 ms has no hours and shows as
     * "02:05".
     */
    private void setTimeEllapsed() {
        long hour = 0;
        long min = 0;
        long sec = 0;
        
        double time         = player.getCurrentTime().toMillis() - player.getStartTime().toMillis();        

        // Hours wrap modulo 24.
        hour = (long)(time / 3600000) % 24;   
        min = (long)(time / 60000) % 60;   
        sec = (long)(time / 1000) % 60;

        String value = String.format("%02d:%02d", min, sec);
        
        if (hour > 0L) {
            value = String.format("%02d:%02d:%02d", hour, min, sec);
        }
        
        TimeEllapsed.setValue(value);
    }
    
    /**
     * Returns the live children list of the #queue FlowPane, so changing it changes the view
     * directly.
     */
    public ObservableList<Node> getQueue() {
        FlowPane queue = (FlowPane)scene.lookup("#queue");
        return queue.getChildren();
    }

    public Song getCurrentSong() {
        return song;
    }
}
