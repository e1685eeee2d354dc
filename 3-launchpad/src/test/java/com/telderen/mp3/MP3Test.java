package com.telderen.mp3;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class MP3Test {

   @Test
   void readsTagsAndPicture() throws Exception {
      MP3 mp3 = new MP3(new File(getClass().getResource("/tagged.mp3").toURI()));
      assertEquals("Test Title", mp3.getTitle());
      assertEquals("Test Band", mp3.getBand());
      assertNull(mp3.getMusicBy());
      assertEquals(1, mp3.getPictures().length);
      byte[] image = mp3.getPictures()[0].getImage();
      assertEquals(286, image.length);
      assertEquals((byte) 0xFF, image[0]);
      assertEquals((byte) 0xD8, image[1]);
   }

   @Test
   void readsFromUrl() throws Exception {
      assertEquals("Test Band", new MP3(getClass().getResource("/tagged.mp3")).getBand());
   }
}
