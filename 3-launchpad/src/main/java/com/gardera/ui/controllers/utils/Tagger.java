/*
 * A JavaFX task that fills in track, artist and poster tags for a JSON array of songs and caches
 * them under "id3" in DataStore, keyed by song name. call makes sure the cache exists, keeps the
 * first song's origin and hands each song to post, which tags it on its own thread. Each thread
 * reuses a cached tag or builds one from the local file, a URL or the remote id3-engine service,
 * fills gaps from the MP3 reader and saves any embedded picture under the artwork folder. It then
 * saves the tag and schedules a library filter and queue refresh on the FX thread.
 */
package com.gardera.ui.controllers.utils;

import com.telderen.mp3.MP3;
import com.telderen.mp3.pojo.AttachedPicture;
import com.gardera.DataStore;
import com.gardera.ui.render.Library;
import com.gardera.ui.render.Queue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javafx.application.Platform;
import javafx.concurrent.Task;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONObject;
import jx.utils.net.RPCHandler;

import org.apache.commons.io.IOUtils;

public class Tagger extends Task
{
	JSONArray files;
	String id;
	
	/**
	 * call reads the first entry's "origin", so files must be set and non-empty before the task
	 * runs.
	 */
	public void init(JSONArray files)
	{
		
		this.files = files;
	}
	
	protected JSONObject getMinSong(JSONObject song)
	{
		// nsong is the same object as song, so the input is changed in place; e.g. an id3 of
		// {"artist":"unknown","track":"X"} becomes {"track":"X"}, and a tag emptied this way stays
		// as an empty object.
		JSONObject nsong = song;
		JSONObject tag = null;
		if(song.has("id3"))
		{
			try {
				tag = nsong.getJSONObject("id3");
				if(tag.has("poster") && tag.getString("poster").endsWith("poster.jpg"))
				{
					tag.remove("poster");
				}
				if(tag.has("artist") && tag.getString("artist").equals("unknown"))
				{
					tag.remove("artist");
				}
				if(tag.has("track") && tag.getString("track").equals("unknown"))
				{
					tag.remove("track");
				}
				if(tag.length() > 0)
				{
					nsong.put("id3", tag);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nsong;
	}
	
	@Override
	protected Object call() throws Exception 
	{
		JSONObject id3 = (JSONObject)DataStore.get("id3");
		JSONObject msong;
		if(id3 == null)
		{
			id3 = new JSONObject();
			DataStore.setInObject("id3", id3);
			DataStore.save();
		}
		// Only the first song's origin is kept, and every update filters the library by it.
		id = files.getJSONObject(0).getString("origin");
		for(int i = 0; i < files.length(); i++)
		{
			msong = files.getJSONObject(i);
			// post starts a thread and returns at once, so call and succeeded can finish before
			// the tags are written; each thread posts its own update.
			post(msong);
		}
		return null;
	}
	
	protected Runnable getUpdater()
	{
		Runnable thread = new Runnable()
		{
			@Override
			public void run() 
			{
				Library.filter(id);
				Queue.update();
			}
		};
		return thread;
	}	
	
	protected void post(final JSONObject song)
	{
		Runnable mthread = new Runnable()
		{
			public void run() 
			{
				MP3 tagger = null;
				byte[] picture = null;
				JSONObject id3 = (JSONObject)DataStore.get("id3");
				JSONObject tag = null;
				RPCHandler handler = new RPCHandler();
				
				if(id3 == null)
				{
					id3 = new JSONObject();
					DataStore.setInObject("id3", id3);
					DataStore.save();
				}
				
				try
				{
					String name = song.getString("name");
					// The cache is keyed by song name, so songs that share a name share one tag; a
					// cached tag leaves tagger null, so nothing is read from the file and the tag
					// is saved again as it is.
					if(id3.has(name))
					{
						tag = (JSONObject)DataStore.get("id3", name);
					}
					else
					{
						tag = new JSONObject();
						if(song.has("path"))
						{
							// "_path" is the plain path; without it, the file comes from the "path" URI.
							String path = song.has("_path") ? song.getString("_path") : new File(new URI(song.getString("path"))).getPath();
							File file = new File(path);
							tagger = new MP3(file);
						}
						else if(song.getString("origin").matches("(hard drive|skydrive|dropbox|onedrive)"))
						{
							tagger = new MP3(new URL(song.getString("url")));
						}
						else
						{
							// Removing the placeholder poster here also changes the caller's song,
							// since msong is the same object; if the reply has no id3, tag stays
							// empty and nothing is saved.
							JSONObject msong = song;
							JSONObject header = new JSONObject();
							if(msong.has("id3"))
							{
								if(msong.getJSONObject("id3").has("poster"))
								{
									if(msong.getJSONObject("id3").getString("poster").endsWith("poster.jpg"))
									{
										msong.getJSONObject("id3").remove("poster");
									}
								}
							}						
							String url = ":protocol://:host/:endpoint/id3-engine/tag".replace(":protocol", DataStore.get("protocol").toString()).replace(":host", DataStore.get("host").toString()).replace(":endpoint",  DataStore.get("endpoint").toString());
							header.put("song", msong.toString());
							String stream = handler.get(url, header).toString();					
							msong = new JSONObject(stream);
							if(msong.has("id3"))
							{
								tag = msong.getJSONObject("id3");
							}
						}
					}
					
					if(!tag.has("track") && tagger != null)
					{
						String track = tagger.getTitle();
						if(track != null)
						{
							tag.put("track", track);
						}
					}
					
					if(!tag.has("artist") && tagger != null)
					{
						// The band is tried first, with the music-by field as the fallback.
						String artist = tagger.getBand();
						if(artist == null)
						{
							artist = tagger.getMusicBy();
						}
						if(artist != null)
						{
							tag.put("artist", artist);
						}
					}
					
					picture = null;
					if(!tag.has("poster") && tagger != null)
					{
						AttachedPicture _pictures[] = tagger.getPictures();
						for(AttachedPicture item: _pictures)
						{
							if(item != null)
							{
								picture = item.getImage();
								break;
							}
						}
						if(picture != null)
						{
							String home = DataStore.get("home").toString();
							String sep = System.getProperty("file.separator");
							// With home "/u", separator "/" and name "a", the path is
							// "/u/artwork/a.jpg" and the folder is "/u/artwork".
							String path = ":home:separtwork:sep:name".replace(":home", home).replace(":sep", sep).replace(":name", name + ".jpg");
							File folder = new File(":home:separtwork".replace(":home", home).replace(":sep", sep));
							// The picture is written only if the canonical target stays inside the
							// artwork folder; a name such as "../x" resolves outside it and no
							// poster is set.
							path = isInside(folder, new File(path)) ? write(path, picture) : null;
							if(path != null)
							{
								tag.put("poster", path);
							}
						}
					}
					if(tag != null && tag.length() > 0)
					{
						DataStore.setInObject("id3", name, tag);
						DataStore.save();
						Platform.runLater(getUpdater());
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		    }
		};
		
		Thread thread = new Thread(mthread);
		thread.start();
	}
	
	private static boolean isInside(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		// The trailing separator keeps "/u/artwork2/x" from counting as inside "/u/artwork".
		if(!base.endsWith(File.separator))
		{
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Synchronized so the per-song threads write one file at a time; returns the file's URI as
	 * ASCII text, or null on any error, e.g. when the artwork folder does not exist.
	 */
	protected static synchronized String write(String path, byte[] bytes)
	{
		try {
			File artwork = new File(path);
			FileOutputStream ostream = new FileOutputStream(artwork);
			InputStream istream = new ByteArrayInputStream(bytes);
			try {
				IOUtils.copy(istream, ostream);
			} finally {
				IOUtils.closeQuietly(istream);
				IOUtils.closeQuietly(ostream);
			}
			return artwork.toURI().toASCIIString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	@Override
	protected void succeeded() 
	{
		super.succeeded();
		DataStore.save();
		Platform.runLater(getUpdater());
	}
	
	public static class Utility
	{
		/**
		 * True when the song has an id3 object whose poster is missing or is not a "poster.jpg"
		 * placeholder; false when id3 is absent or reading fails.
		 */
		public synchronized static boolean hasPoster(JSONObject song)
		{
			boolean r = false;
			JSONObject tag = null;
			try {
				if(song.has("id3"))
				{
					tag = song.getJSONObject("id3");
					if(tag.has("poster") && tag.getString("poster").endsWith("poster.jpg"))
					{
						r = false;
					}
					else
					{
						r = true;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return r;	
		}
		/**
		 * Same rule for the artist: false without id3, on error, or when the artist is "unknown".
		 */
		public synchronized static boolean hasArtist(JSONObject song)
		{
			boolean r = false;
			JSONObject tag = null;
			try {
				if(song.has("id3"))
				{
					tag = song.getJSONObject("id3");
					if(tag.has("artist") && tag.getString("artist").equals("unknown"))
					{
						r = false;
					}
					else
					{
						r = true;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return r;	
		}
		/**
		 * Same rule for the track, with "unknown" as the placeholder.
		 */
		public synchronized static boolean hasTrack(JSONObject song)
		{
			boolean r = false;
			JSONObject tag = null;
			try {
				if(song.has("id3"))
				{
					tag = song.getJSONObject("id3");
					if(tag.has("track") && tag.getString("track").equals("unknown"))
					{
						r = false;
					}
					else
					{
						r = true;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return r;	
		}
	}
	

}
