/*
 * Runs the sign-in window for the "sugarsync" source and loads that source's files into the
 * library. initialize runs when FXMLLoader loads with this controller. It opens a modal utility
 * window on a bundled HTML page and exposes this object to the page as window.Handler. The page
 * then calls login with the typed credentials and can call print to write to standard error. login
 * posts the credentials, stores the returned token, fetches the file list with a new HTTP client,
 * and closes the window; when the list is not empty it renders it and starts tagging on a daemon
 * thread.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.ui.controllers.utils.Tagger;
import com.gardera.ui.render.Library;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jx.utils.json.JSONArray;

import netscape.javascript.JSObject;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class OAuth10 implements Initializable
{
    Stage stage;
    /**
     * One context is shared by the login post and the file request, so state the clients keep in
     * it, such as the cookie store, carries over from one request to the other.
     */
    HttpContext context;
    HttpClient httpclient = null;
    BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager();
    protected WebEngine engine;
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        AnchorPane parent = new AnchorPane();
        context = HttpClientContext.create();

        httpclient = HttpClients.createDefault();
        URL src = this.getClass().getResource("/com/gardera/ui/html/sugarsync/index.html");
        WebView browser = new WebView();

        browser.setContextMenuEnabled(false);
        engine = browser.getEngine();
        // The listener is added before load, so the SUCCEEDED change of this load is not missed.
        engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>()
        {
            @Override
            public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState)
            {
                if (newState == Worker.State.SUCCEEDED)
                {                  
                    JSObject window = (JSObject)engine.executeScript("window");
                    window.setMember("Handler", OAuth10.this);
                }
            }
        });
        engine.load(src.toExternalForm());
        parent.getChildren().add(browser);
        stage = new Stage();
        Scene scene = new Scene(parent);
        stage.setScene(scene);
        // Style and modality are set before show, because a shown stage rejects them.
        stage.initStyle(StageStyle.UTILITY);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.show();
    }
    // Encodes a value for use as a URL query parameter.
    private static String encode(String value)
    {
        try{ return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException ex){ return value; }
    }
    public void login(String user, String passw)
    {
        InputStream istream;
        String host = DataStore.get("host").toString();
        String protocol = DataStore.get("protocol").toString();
        String platform = DataStore.get("platform").toString();
        String endpoint = DataStore.get("endpoint").toString();
        String url = ":protocol://:host/:endpoint/sugarsync/login?platform=:platform";
        url = url.replace(":protocol", protocol)
                 .replace(":platform", platform)
                 .replace(":host", host)
                 .replace(":endpoint",endpoint);
        try
        {
            HttpPost post =  new HttpPost(url);
            // The credentials go in the form body, out of the URL and the headers that logs keep.
            post.setEntity(new StringEntity("username=:username&password=:password"
                    .replace(":username", encode(user))
                    .replace(":password", encode(passw)), ContentType.APPLICATION_FORM_URLENCODED));

            HttpResponse response = httpclient.execute(post, context);
            istream = response.getEntity().getContent();
            // The whole response body is the token, and a body of exactly "0" means the login was
            // refused.
            String token = IOUtils.toString(istream);
            IOUtils.closeQuietly(istream);

            if(token.equals("0"))
                engine.executeScript("Fail()");
            else 
            {
                // Spaces become %20 before the token is stored, so "a b" is saved as "a%20b".
                token = token.replaceAll(" ", "%20");
                DataStore.setInObject("tokens", "sugarsync", token);
                
                url = ":protocol://:host/iroute/api/sugarsync/files?prefix=http://:host";
                // Both :host markers are filled with the same host.
                url = url.replace(":protocol", protocol).replace(":platform", platform).replaceAll(":host", host);

                HttpGet httpget = new HttpGet(url);
                // The login client is closed and a new one handles the file request, still using
                // the shared context.
                HttpClientUtils.closeQuietly(httpclient);
                httpclient = HttpClients.createDefault();
                response = httpclient.execute(httpget, context);
                istream = response.getEntity().getContent();
                String stream = IOUtils.toString(istream);
                IOUtils.closeQuietly(istream);
                HttpClientUtils.closeQuietly(httpclient);
                JSONArray songs = new JSONArray(stream);
                // The window closes even when no files come back. The token was already stored
                // above, but DataStore.save runs only for a non-empty list.
                stage.close();
                if(songs.length() > 0)
                {
                    DataStore.setInObject("tokens","sugarsync", token);
                    DataStore.save();
                    Library.render("sugarsync", songs);
                    Tagger tagger = new Tagger();
                    tagger.init(songs);
                    Thread thread = new Thread(tagger);
                    // A daemon thread does not keep the JVM alive once the other threads end.
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a file list that is not valid JSON, is logged and shown on
            // the page through Fail().
            Logger.getLogger(OAuth10.class.getName()).log(Level.SEVERE, null, ex);
            engine.executeScript("Fail()");
        }
    }
    public void print(String object){ System.err.println(object); }
}
