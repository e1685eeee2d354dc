/*
 * A JavaFX background task that reconnects stored services one after another. init fills the id
 * list, either with every key of the DataStore "tokens" object or with one id. For each id, call
 * posts a wait message and shows the indicator, then either starts local music for "hard drive" or
 * runs a Login on its own thread and waits for it. Login posts to the id's stored token URL and,
 * unless the reply is "0", fetches that service's file list and renders it on the FX thread. end
 * then hides the indicator and reloads the player.
 */
package com.gardera.ui.controllers.utils;

import com.gardera.DataStore;
import com.gardera.Main;
import com.gardera.ui.controllers.Menu;
import com.gardera.ui.controllers.Service;
import com.gardera.ui.render.Library;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ProgressIndicator;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class AutoLogin extends Task
{
	List<String> list = new ArrayList<String>();
	ProgressIndicator indicator;
	
	public void init(ProgressIndicator indicator)
	{		
		this.indicator = indicator;
		// Any exception while reading the keys, such as a null "tokens" entry, is swallowed and
		// leaves the list with the keys read so far; this overload does not clear the list first.
		JSONObject buffer = (JSONObject)DataStore.get("tokens");
		
		try {
			Iterator<String> iterator = buffer.keys();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				list.add(key);
			}
		} catch (Exception e) 
		{
		}		
	}
	
	/**
	 * Replaces whatever ids were queued with just this one.
	 */
	public void init(ProgressIndicator indicator, String id)
	{		
		list.clear();
		list.add(id);
		this.indicator = indicator;
	}	
	
	private class Login implements Runnable
	{
		String id;
		public Login(String id)
		{
			this.id = id;
		}
		JSONArray files;
		public JSONArray get(){return null;};		
		public void run() {
			String token = DataStore.get("tokens", id).toString();
			String protocol = DataStore.get("protocol").toString();
			String host = DataStore.get("host").toString();
			String endpoint = DataStore.get("endpoint").toString();
			// The token is a URL template; spaces become "+" so the URL can be parsed, e.g. "a b"
			// becomes "a+b".
			token = token.replaceAll(":protocol", protocol).replaceAll(":host", host).replaceAll(" ", "+");
			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpPost post = new HttpPost(token);
			String r = "0";
			try{
				CloseableHttpResponse response = httpclient.execute(post, Service.context);
				InputStream istream = response.getEntity().getContent();
				r = IOUtils.toString(istream);
				IOUtils.closeQuietly(istream);
				// A reply of exactly "0" skips fetching the file list.
				if(!r.equals("0"))
				{
					String url = ":protocol://:host/:endpoint/:service/files?prefix=:protocol://:host"
							.replaceAll(":protocol", protocol)
							.replaceAll(":host", host)
							.replace(":endpoint", endpoint)
							.replace(":service", id);
					HttpGet getMethod = new HttpGet(url);
					// The login client is closed and a new one is used for the GET; both requests
					// pass the same Service.context.
					IOUtils.closeQuietly(httpclient);
					httpclient = HttpClients.createDefault();
					response = httpclient.execute(getMethod, Service.context);
					istream = response.getEntity().getContent();
					String stream = IOUtils.toString(istream);
					files = new JSONArray(stream);
					Platform.runLater(new Runnable()
					{
						@Override
						public void run() 
						{	
							Library.render(id, files);
						}});
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Closing the client closes its responses and their streams too.
			IOUtils.closeQuietly(httpclient);
		}
	}

	protected void begin()
	{
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				Main controller = (Main)Main.Controllers.get("main");
				controller.alert("Please wait, reconnecting");
		        indicator.setVisible(true);
			}
		});
	}
	
	protected void end()
	{
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				indicator.setVisible(false);
				Menu menu = (Menu)Main.Controllers.get("menu");
				menu.reloadPlayer();
			}
		});
	}
	
	/**
	 * Each Login is joined before the next id starts, so remote services reconnect one at a time,
	 * while "hard drive" is only posted; end runs once after the loop, even for an empty list.
	 */
	@Override
	protected Object call() throws Exception {
		for(int i = 0; i < list.size(); i++)
		{
			begin();
			String id = list.get(i);
			if(id.equals("hard drive"))
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						Menu menu = (Menu)Main.Controllers.get("menu");
						menu.StartLocalMusic(null);
					}
				};
				Platform.runLater(r);
			}
			else
			{
				Login login = new Login(id);
				Thread thread = new Thread(login);
				thread.start();
				try {
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		end();
		return null;
	}
}
