package com.telderen.mp3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2PictureFrameData;
import com.mpatric.mp3agic.Mp3File;
import com.telderen.mp3.pojo.AttachedPicture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * reads the ID3v2 tag of an MP3 file; the parsing is done by mp3agic
 */

public class MP3 {

   private ID3v2 tag;

   /**
    * @param file
    *           MP3 file to read
    */
   public MP3(File file) throws IOException {
      try {
         Mp3File mp3 = new Mp3File(file);
         tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(e);
      }
   }

   /**
    * @param url
    *           location of an MP3 file, copied to a temporary file to be read
    */
   public MP3(URL url) throws IOException {
      File file = File.createTempFile("mp3", ".mp3");
      try (InputStream istream = url.openStream()) {
         Files.copy(istream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
         tag = new MP3(file).tag;
      } finally {
         file.delete();
      }
   }

   /**
    * @return the title (TIT2), or null
    */
   public String getTitle() {
      return tag == null ? null : tag.getTitle();
   }

   /**
    * @return the lead performer or performing group (TPE1), or null
    */
   public String getBand() {
      return tag == null ? null : tag.getArtist();
   }

   /**
    * @return the composer (TCOM), or null
    */
   public String getMusicBy() {
      return tag == null ? null : tag.getComposer();
   }

   /**
    * @return the attached pictures (APIC), empty when there are none
    */
   public AttachedPicture[] getPictures() {
      List<AttachedPicture> pictures = new ArrayList<>();
      ID3v2FrameSet frames = tag == null ? null : tag.getFrameSets().get("APIC");
      if (frames != null) {
         for (ID3v2Frame frame : frames.getFrames()) {
            try {
               pictures.add(new AttachedPicture(new ID3v2PictureFrameData(false, frame.getData()).getImageData()));
            } catch (Exception e) {
               // a picture frame that can't be read is left out
            }
         }
      }
      return pictures.toArray(new AttachedPicture[0]);
   }
}
