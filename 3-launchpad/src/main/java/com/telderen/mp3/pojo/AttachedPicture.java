package com.telderen.mp3.pojo;

/**
 * a picture attached to the song (APIC frame)
 */

public class AttachedPicture {

   private byte[] image;

   /**
    * Constructor
    * 
    * @param image
    *           the picture's bytes
    */
   public AttachedPicture(byte[] image) {
      this.image = image;
   }

   /**
    * 
    * @return
    *           the picture's bytes
    */
   public byte[] getImage() {
      return this.image;
   }
}
