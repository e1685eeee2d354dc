/*
 * Wraps one Apache HttpClient to send GET, POST, PUT and DELETE requests and hand back the
 * response body, a status code, a raw stream or a temporary file. Every request except the one in
 * download(String) runs with the same context, so state the client keeps in it carries from one
 * call to the next. Headers come from a JSONObject, with each key becoming one request header
 * through setHeader. get(String, JSONObject) and post(String, JSONObject) let exceptions reach the
 * caller, while the other request methods return null and log or print the error.
 */
package jx.utils.net;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import jx.utils.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * <h1>RPCHandler</h1>
 *
 * RPC handler: basic REST wrapper<br>
 * The handler provides :<ul>
 *                      <li> get/post/put/delete
 *                      <li> get response as a String
 *                      <li> access InputStream
 *                      </ul>
 *
 */
public class RPCHandler {

	      /**
	       * One client, and its connection pool, serves every request of this handler, and so does
	       * context.
	       */
	      CloseableHttpClient       httpclient=HttpClients.createDefault();
	       /**
	        * Created once in the constructor and passed to every execute call except the one in
	        * download(String).
	        */
	       HttpContext      context;
             String           host;
             CookieStore      cookie;

                          public RPCHandler(){
                                 context = new BasicHttpContext();
                          }
                          
                          /**
                           * Returns the body as a String decoded with the platform default
                           * charset, or the Integer status code when the response has no entity;
                           * any failure is printed and gives null.
                           */
                          public Object get(String iurl){
                                  Object o = null;
                                  try{
                                    HttpGet method   = new HttpGet(iurl);
                                    CloseableHttpResponse r =null;
                                    r=httpclient.execute(method,context);
                                    if(r.getEntity()!=null){
                                        InputStream istream=r.getEntity().getContent();
                                        o= IOUtils.toString(istream);
                                    }else{
                                        o= r.getStatusLine().getStatusCode();
                                    }
                                  }catch(Exception e){
                                        e.printStackTrace();
                                  }
                                  return o;
                          }
 
                          protected void setHeader(HttpRequest method,JSONObject header){
                            // A null or empty header object adds nothing. Each key replaces any
                            // header of the same name already on the request, and a key that fails
                            // is printed while the loop moves on to the next one.
                            if(header!=null && header.length()>0){
                                Iterator <String>iterator=header.keys();
                                while(iterator.hasNext()){
                                    try{
                                        String key  =iterator.next();
                                        String value=header.getString(key);      
                                        method.setHeader(key,value);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }
                          }

                          /**
                           * Gives the same result as get(String), but the body is decoded as
                           * UTF-8, and exceptions from the request or the read reach the caller
                           * instead of being caught.
                           */
                          public Object get(String iurl,JSONObject header) throws Exception{
                                 HttpGet  method   = new HttpGet (iurl);
                                 setHeader(method,header);
                                 CloseableHttpResponse r=httpclient.execute(method,context);
                                 // A response without an entity yields a null stream here, which
                                 // selects the status-code branch below.
                                 InputStream istream=r.getEntity()==null?null:r.getEntity().getContent();
                                 Object o =null;
                                 if(istream!=null){
                                    o=IOUtils.toString(istream,"utf-8");
                                 }else{
                                    o= r.getStatusLine().getStatusCode();
                                 }
                                 return o;
                          }
                          
                          /**
                           * getStream method, it will get the input stream from the resource being fetched.
                           *
                           * @param iurl
                           * @param header
                           * @return 
                           */
                          public InputStream getStream(String iurl,JSONObject header){
                                  HttpGet  method   = new HttpGet (iurl);
                                  if(header!=null)
                                     setHeader(method,header);
                                  InputStream istream=null;
                                  try{
                                        // The stream is handed back unread, so reading and closing
                                        // it falls to the caller. A failed request, or a response
                                        // with no entity, whose getContent call then throws, is
                                        // logged and gives null.
                                        CloseableHttpResponse r=httpclient.execute(method,context);
                                                                          istream=r.getEntity().getContent();
                                  }catch(Exception ex){
                                        Logger.getLogger(RPCHandler.class.getName()).log(Level.SEVERE, null, ex);
                                  }
                                  return istream;
                          
                          }
                          
                          public InputStream getStream(String iurl){
                                  // Same as getStream with no extra headers.
                                  return getStream(iurl,null);
                          
                          }

                          public Object post(String iurl){
                                 Object o = null;
                                 try{
                                    HttpPost method   = new HttpPost(iurl);
                                    // Sends a POST with no body and decodes the reply as UTF-8.
                                    // Any failure, a response without an entity included, is
                                    // logged and gives null.
                                    CloseableHttpResponse r=httpclient.execute(method,context);
                                    InputStream istream= r.getEntity().getContent();
                                    o=IOUtils.toString(istream,"utf-8");
                                 }catch(Exception ex){
                                    Logger.getLogger(RPCHandler.class.getName()).log(Level.SEVERE, null, ex);
                                 }
                                 return o;
                          
                          }
                          
                          /**
                           * RPCHandler:Post text data
                           * @param iurl
                           * @param header
                           * @param data
                           * @return 
                           */
                          public Object post(String iurl,JSONObject header,String data){
                                 Object o = null;
                                 try{
                                    HttpPost method   = new HttpPost(iurl);
                                    setHeader(method,header);
                                    // A null data sends the POST with no body; otherwise the text
                                    // is encoded as UTF-8.
                                    if(data!=null)
                                    	method.setEntity(new StringEntity(data,"utf-8"));
     				    CloseableHttpResponse r=httpclient.execute(method,this.context);
     				    InputStream istream=r.getEntity().getContent();
                                    o=IOUtils.toString(istream,"utf-8");
                                    // The reply stream is closed once read; failures are printed
                                    // and give null.
                                    IOUtils.closeQuietly(istream);
                                 }catch(Exception e){
                                    e.printStackTrace();
                                 }
                                 return o;
                          }

                          public Object post(String iurl, JSONObject header) throws Exception{
                                // Unlike the three-argument post, this sends no body, decodes the
                                // reply with the platform default charset and lets exceptions
                                // reach the caller.
                                HttpPost method   = new HttpPost(iurl);
                                setHeader(method,header);
                                Object o=null;
                                
				CloseableHttpResponse r=httpclient.execute(method,context);
				InputStream istream=r.getEntity().getContent();
				o=IOUtils.toString(istream);
                                IOUtils.closeQuietly(istream);
                                return o;
                          }

                          public Object put(String iurl,JSONObject header){
                                  // Passes a null value, so the PUT carries only the headers.
                                  return put(iurl,header,null,null);
                          }
                        
                          /**
                           * A String value is sent as text, and a null value sends no body. Any
                           * other value is cast to InputStream and streamed as binary, so the
                           * failure of that cast is logged and null is returned.
                           */
                          public Object put(String iurl, JSONObject header, String name,Object value){
                                  Object o = null;
                                  try{
                                        HttpPut method   = new HttpPut(iurl);
                                        setHeader(method,header);
                                        if(value!=null && value instanceof String){
                                                method.setEntity( new StringEntity(value.toString(),"utf-8") );
                                        }else if(value!=null){
                                            InputStream istream= (InputStream) value;
                                                // A length of -1 marks the size as unknown, so the
                                                // stream is sent without a Content-Length and read
                                                // to its end.
                                                InputStreamEntity entity=new InputStreamEntity(istream,-1,ContentType.DEFAULT_BINARY);
                                                method.setEntity(entity);
                                        }
     				        CloseableHttpResponse r=httpclient.execute(method,context);
     				        InputStream istream=r.getEntity().getContent();
                                        // The reply is decoded with the platform default charset,
                                        // unlike the UTF-8 text body above.
                                        o=IOUtils.toString(istream);
                                        IOUtils.closeQuietly(istream);
                                  }catch(Exception ex){
                                     Logger.getLogger(RPCHandler.class.getName()).log(Level.SEVERE, null, ex);
                                  }   
                                  return o;
                          }

                          public Object put(String iurl) throws Exception{
                                Object o=null;
                                try{
                                    // Sends a PUT with no headers and no body; every failure is
                                    // caught here, printed, and gives null.
                                    HttpPut method   = new HttpPut(iurl);
     				         CloseableHttpResponse r=httpclient.execute(method,context);
     				         InputStream istream=r.getEntity().getContent();
                                         o=IOUtils.toString(istream);
                                     
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                               return o;
                          }
                          
                          public InputStream download(String iurl){
                                try{
                                         HttpGet method   = new HttpGet(iurl);
     				         // Runs without the shared context, so nothing other calls stored in
     				         // it applies here. The open stream is returned for the caller to
     				         // read, or null if the request fails.
     				         CloseableHttpResponse r=httpclient.execute(method);
                                         return r.getEntity().getContent();
                                }catch(Exception ex){
		                        Logger.getLogger(RPCHandler.class.getName()).log(Level.SEVERE, null, ex);
                                        return null;
                                }                          
                          }

                          /**
                           * Fetches the url, with the given headers, into a new temporary file.
                           * Returns null on failure, which is logged.
                           */
                          public File download(String url,JSONObject header){
                                File file=null;
                                try{
                                    // When the fetch fails, getStream returns null, the copy below
                                    // then throws, and the catch returns null instead of a file.
                                    InputStream istream=getStream(url,header);
                                    // A null suffix gives the file a ".tmp" ending in the default
                                    // temporary directory.
                                    file=File.createTempFile("download",null);
                                    FileUtils.copyInputStreamToFile(istream,file);
                                }catch(Exception ex){
                                    Logger.getLogger(RPCHandler.class.getName()).log(Level.SEVERE, null, ex);
                                    file=null;
                                }
                                return file;
                          }

                          protected HashMap getParams(String iurl) throws MalformedURLException{
                          HashMap p = new HashMap();
                          // The url is parsed only so that a malformed one throws
                          // MalformedURLException; otherwise the empty map is returned.
                          URL url=new URL(iurl);
                          return p;
                          }

                          protected boolean hasParams(String url){
                                // True when a question mark appears anywhere in the url, as in
                                // "/p?a=1".
                                return url.contains("?");
                          }

                          public Object delete(String url){
                                        try{
                                            Object o=null;
                                            HttpDelete method   = new HttpDelete(url);
                                            CloseableHttpResponse r = httpclient.execute(method,context);
                                            InputStream istream=r.getEntity().getContent();
                                            // The body is decoded with the platform default
                                            // charset; a failure, a response without an entity
                                            // included, is logged and falls through to null.
                                            o=IOUtils.toString(istream);

                                            return  o;

                                        }catch(Exception ex){
                                               Logger.getLogger(RPCHandler.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                     return null;
}

    

}
