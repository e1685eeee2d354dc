package jx.utils.net;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * <h1>Linx</h1>
 *
 * Linx serves local web content through an embedded Tomcat.
 *
 */
public class Linx{
                      String    path;              // local web content
                      int       port;              // server port (9000 unless above 1000)
                      Tomcat    tomcat;            // Tomcat instance to run a local web server

         /**
          * Init the Linx (Tomcat) object.<br>
          * The path should be a valid directory. If it isn't, no server is created.<br>
          *
          * @param path
          */

          public void init(String path,int port) throws Exception{

                 File dfile= new File(path);
               // Only an existing directory is accepted. Anything else leaves path and tomcat
               // null, so isready() reports false.
               if(dfile.isDirectory() && dfile.exists()){
                      this.path= path;
               }else{
                      this.path=null;
               }

               // Ports of 1000 or less fall back to 9000. For example, 80 becomes 9000 and 8080
               // stays 8080.
               this.port = port > 1000 ? port : 9000;
               if(this.path!=null){
                  tomcat   = new Tomcat();
                  tomcat.setPort(this.port);
                  // The whole directory is served at the root context "/".
                  tomcat.addWebapp("/",dfile.getAbsolutePath());
               }

          }

          public int getPort(){
              return port;
          }

          public boolean isready(){
              return tomcat !=null;
          }

         /**
          *     Start the server<br>
          *     Clients can then load the content from the configured port.
          *
          */
          public void start(){
            // Requires isready() to be true. Lifecycle failures are logged, not thrown.
            try {
                tomcat.start();
            } catch (LifecycleException ex) {
                Logger.getLogger(Linx.class.getName()).log(Level.SEVERE, null, ex);
            }
          }

         /**
          *     Stop the server.<br> 
          *
          */
          public void stop(){
            // Requires isready() to be true. Lifecycle failures are logged, not thrown.
            try {
                tomcat.stop();
            } catch (LifecycleException ex) {
                Logger.getLogger(Linx.class.getName()).log(Level.SEVERE, null, ex);
            }
          }
}
