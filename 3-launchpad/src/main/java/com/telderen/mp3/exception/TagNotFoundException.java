package com.telderen.mp3.exception;

/**
 * indicates that a particular tag does not exist in the MP3 file.
 */

public class TagNotFoundException extends RuntimeException {

   /**
    * serialVersionUID required by Serializable interface.
    */
   private static final long serialVersionUID = 5388491489213071181L;
   
   /**
    * set the error message and create the exception.
    * 
    * @param message
    *           error message
    */
   public TagNotFoundException(String message) {
      super(message);
   }
}
