/*
 * Runs a browser sign-in for one online storage service and loads that service's files into the
 * library. init stores the service id and the success and error location fragments, and builds the
 * service's get URL from the host, endpoint, protocol and platform in DataStore; initialize reads
 * that URL, so init has to be called first. initialize posts to that URL, loads the returned
 * sign-in address in a WebView on a modal window, and watches the page location. When the location
 * contains the success fragment, its query goes to getAccessToken, and a usable token leads to
 * getFiles, Library.render, saving the token under "tokens" and a background Tagger run.
 */
package com.gardera.ui.controllers;

import com.gardera.DataStore;
import com.gardera.ui.controllers.utils.Tagger;
import com.gardera.ui.render.Library;

import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jx.utils.json.JSONArray;
import jx.utils.net.RPCHandler;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class OAuth20 implements Initializable {
	
	/**
	 * Connection values are copied from DataStore by init and reused in all three request URLs;
	 * success and error are substrings tested against the browser location, not full addresses.
	 */
	protected String 	id, url, host, endpoint, 
	protocol, platform, success, error;
	
	protected Stage stage = new Stage();
	protected WebEngine engine;

	public static RPCHandler rpc = new RPCHandler();
	
	@FXML
	WebView browser;
	
	/* OAuth Authentication Flow */
	
	public void init(String id, String success, String error){
		this.id = id;
		this.success = success;
		this.error = error;
		
		host = DataStore.get("host").toString();
		endpoint = DataStore.get("endpoint").toString();
		protocol = DataStore.get("protocol").toString();
		platform = DataStore.get("platform").toString();
		
		url = ":protocol://:host/:endpoint/:service/get?platform=:platform"
				.replace(":protocol", protocol)
				.replace(":host", host)
				.replace(":platform", platform)
				.replace(":service", id)
				.replace(":endpoint", endpoint);
	}
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost post = new HttpPost(this.url);
		
		try {
			InputStream istream = httpclient.execute(post, Service.context)
				.getEntity().getContent();
			
			//just retrieve the url  from the server
			this.url = IOUtils.toString(istream);
					
			IOUtils.closeQuietly(istream);
			
		} catch (Exception e) {
			// If the post throws, url keeps the get address built by init, and the browser loads
			// that instead.
			e.printStackTrace();
		}
		IOUtils.closeQuietly(httpclient);
		
		BorderPane parent = new BorderPane();
		
        WebView  browser =  new  WebView();
        
        browser.setContextMenuEnabled(false);
        browser.setFontSmoothingType(FontSmoothingType.LCD);
        
        // Larger font scale for the skydrive login page
        if(id.equals("skydrive"))
        	browser.setFontScale(1.1);
        
        engine = browser.getEngine();
        
	    engine.load(this.url);
	    
		// Fires on every load state change, not only on completion, so the location is tested
		// several times per page until the success page stops it.
		engine.getLoadWorker().stateProperty().addListener(
            new ChangeListener<Worker.State>() {
				@Override
				public void changed(ObservableValue<? extends Worker.State> observable,
						Worker.State oldState, Worker.State newState) {
					if(engine.getLocation().contains(success)){
						// The code can be exchanged once, so the page's later load states are not
						// heard.
						observable.removeListener(this);
						//receive the auth codes from the service provider
						String query = engine.getLocation().split("\\x3F")[1];
						// The query is the text after the first '?' of the success location, for
						// example code=4/x from ...?code=4/x.
						stage.close();
						
						String token = getAccessToken(query);
						// getAccessToken returns null when its request threw, and the server
						// answers 0 on failure; in both cases no files are fetched and no token is
						// stored.
						if(token != null && !token.equals("0")){
							JSONArray files = getFiles();
							Library.render(id, files);
							DataStore.setInObject("tokens",id, token);
							DataStore.save();
							
							/* run the tagger on the complete list as well */
							Tagger tagger = new Tagger();
							tagger.init(files);
							// As a daemon thread, tagging never keeps the application alive on
							// exit.
							Thread thread = new Thread(tagger);
							thread.setDaemon(true);
							thread.start();
						}
					}
					else if(engine.getLocation().contains(error)){
						stage.close();
					}
				}
		});
		
		parent.setCenter(browser);
		
		Scene scene = new Scene(parent);
		
		stage.setScene(scene);
		// A JavaFX Stage requires initStyle and initModality before show; the application-modal
		// window blocks input to the other windows until it closes.
		stage.initStyle(StageStyle.UTILITY);
		stage.setResizable(false);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.show();
	}
	
	public String getAccessToken(String query) {
		String url = ":protocol://:host/:endpoint/:service/set?platform=:platform&:token"
				.replace(":protocol", protocol)
				.replace(":platform", platform)
				.replace(":host", host)
				.replace(":endpoint", endpoint)
				.replace(":service", id)
				.replace(":token", query.replaceAll("/", "%2F"));
		
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost post = new HttpPost(url);
		
		String token = null;
		try {
			InputStream istream = httpclient.execute(post, Service.context)
				.getEntity().getContent();
			
			//a response of 0 indicates failure
			token = IOUtils.toString(istream);

			IOUtils.closeQuietly(istream);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		IOUtils.closeQuietly(httpclient);
		
		return token;
	}

	public JSONArray getFiles() {
		String url = ":protocol://:host/:endpoint/:service/files"
				.replace(":protocol", protocol)
				.replace(":host", host)
				.replace(":endpoint", endpoint)
				.replace(":service", id);
		
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpGet get = new HttpGet(url);
		
		String stream = null;
		try {
			InputStream istream = httpclient.execute(get, Service.context)
				.getEntity().getContent();
			
			stream = IOUtils.toString(istream);

			IOUtils.closeQuietly(istream);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		IOUtils.closeQuietly(httpclient);
		
		// Because the list starts empty, a failed request or a body that does not parse as a JSON
		// array returns an empty list rather than null.
		JSONArray list = new JSONArray();
		try{
			list = new JSONArray(stream);
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
}
