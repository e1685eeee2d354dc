package com.telderen.mp3.pojo;

import com.telderen.mp3.enums.EventType;

/**
 * event code for synchronizing words (lyrics) to a song
 */

public class EventCode {

   private EventType  eventType;
   private int        timeStamp;
   
   /**
    * Constructor
    * 
    * @param eventType
    *           type of event
    * @param timeStamp
    *           time that the event occurs in the song, in milliseconds
    */
   public EventCode(EventType eventType, int timeStamp) {
      super();
      
      if (timeStamp < 0) {
         throw new IllegalArgumentException("Invalid time stamp, " + timeStamp + ".  It must be >= 0.");
      }
      
      this.eventType = eventType;
      this.timeStamp = timeStamp;
   }
   
   /**
    * 
    * @return
    *           type of event
    */
   public EventType getEventType() {
      return this.eventType;
   }
   
   /**
    * 
    * @return
    *           time when the event occurs in the song, in milliseconds
    */
   public int getTimeStamp() {
      return this.timeStamp;
   }
}
