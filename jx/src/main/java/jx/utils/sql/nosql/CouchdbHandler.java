/*
 * Talks to a CouchDB-style HTTP server: init stores a base URL, forced to end in "/", and a
 * database name, and each read method builds a path from them, fetches it with an RPCHandler GET
 * and parses the body as JSON. Write methods send PUTs with a header object that carries an
 * optional Basic Authorization value from getHeader. init must run first, because url, dbase and
 * rpc stay null until it does. Read failures are printed, and the caller gets an empty JSONObject,
 * or null from getDocument and false from hasDatabase.
 */
package jx.utils.sql.nosql;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import jx.utils.json.JSONArray;
import jx.utils.json.JSONException;
import jx.utils.json.JSONObject;
import jx.utils.net.RPCHandler;

import org.apache.commons.codec.binary.Base64;

public class CouchdbHandler {

    protected String url;
    protected String dbase;
    RPCHandler rpc;
    
    /**
     * Holds the full "Basic <base64>" header value, or null when no credentials were given.
     */
    String auth;
    
    public void init(String url, String dbase) {
        this.url = url;
        if (!url.endsWith("/")) {
            this.url += "/";
        }
        this.dbase = dbase;
        rpc = new RPCHandler();
    }
    
    public void init(String url, String dbase, String auth) {
        this.init(url, dbase);
        if (auth != null) {
            StringBuffer buffer = new StringBuffer("Basic ");
            // Base64-encodes the credential string's bytes in the platform default charset.
            // Calling init again with a null auth keeps any value set by an earlier call.
            buffer.append(new String(Base64.encodeBase64(auth.getBytes())));
            this.auth = buffer.toString();
        }
    }
    
    /**
     * A fresh object is built on each call, so callers can add Content-Type without touching
     * shared state. Only the PUT methods use it, because the GET calls send no headers.
     */
    protected JSONObject getHeader() {
        JSONObject header = new JSONObject();
        if (auth != null) {
            try {
                header.put("Authorization", auth);
            } catch (JSONException ex) {
                Logger.getLogger(CouchdbHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return header;
    }
    
    public JSONObject meta() {
        String ref = url + dbase;
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(rpc.get(ref).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    
    public JSONObject list() {
        String ref = url + dbase + "/_all_docs";
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(rpc.get(ref).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    
    public boolean hasDatabase(String name) {
        String ref = url + "_all_dbs";
        boolean found = false;
        try {
            // Any fetch or parse error leaves found false, so false does not tell a missing
            // database from an unreachable server.
            JSONArray dbNames = new JSONArray(rpc.get(ref).toString());
            for (int i = 0; i < dbNames.length(); i++) {
                String id = dbNames.getString(i);
                if (id.equals(name)) {
                    found = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }
    
    public Object getDocument(String name) {
        return getDocument(dbase, name);
    }
    
    /**
     * The first argument is used as the database name, so getDocument("db", "doc") fetches url +
     * "db/doc". Unlike the other reads, this returns null on failure.
     */
    public Object getDocument(String id, String name) {
        String ref = url + id + "/" + name;
        JSONObject document = null;
        try {
            document = new JSONObject(rpc.get(ref).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }
    
    public JSONObject execute(String scope, String id) {
        String ref = url + dbase + "/_design/" + scope + "/_view/" + id;
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(rpc.get(ref).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    
    public JSONObject execute(String scope, String id, String key) {
        // The key is appended unencoded, so callers must pass it already in URL form.
        String ref = url + dbase + "/_design/" + scope + "/_view/" + id + "?key=" + key;
        JSONObject object = new JSONObject();
        try {
            object = new JSONObject(rpc.get(ref).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
    
    public JSONObject meta(String id) {
        JSONObject object = new JSONObject();
        try {
            // Encoding keeps an id such as "a/b" as one path segment, "a%2Fb".
            id = URLEncoder.encode(id, "utf-8");
            String ref = url + dbase + "/" + id;
            object = new JSONObject(rpc.get(ref).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return object;
    }
    
    public Object create(String id, JSONObject doc) {
        Object response = null;
        try {
            id = URLEncoder.encode(id, "utf-8");
            RPCHandler rpc = new RPCHandler();
            String ref = null;
            if (this.url.endsWith("/")) {
                ref = dbase + "/" + id;
            } else {
                ref = "/" + dbase + "/" + id;
            }
            
            ref = url + ref.replaceAll("//", "/");
            JSONObject header = this.getHeader();
            header.put("Content-Type", "application/json");
            // With a document, its JSON text is the PUT body; with null, the PUT sends only
            // headers.
            if (doc != null) {
                response = rpc.put(ref, header, null, doc.toString());
            } else {
                response = rpc.put(ref, header);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }
    
    /**
     * env must hold string "id" and "rev" values, and getString throws if either is absent. This
     * method passes exceptions on to the caller instead of printing them.
     */
    public void create(JSONObject env, String name, Object attachment, String type) throws Exception {
        String rev = env.getString("rev");
        String id = env.getString("id");
        String link = url + dbase + "/" + URLEncoder.encode(id, "utf-8") + "/" + URLEncoder.encode(name, "utf-8") + "?rev=" + rev;
        JSONObject header = this.getHeader();
        // accumulate gives a single value here, because getHeader never sets Content-Type.
        header.accumulate("Content-Type", type);
        Object result = rpc.put(link, header, name, attachment);
        System.err.println(result);
    }
    
    public Object createdb(String db) {
        Object response = null;
        try {
            RPCHandler handler = new RPCHandler();
            JSONObject header = this.getHeader();
            String ref = url + db + "/";
            response = handler.put(ref, header);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }
    
    /**
     * Only documents with both _id and _rev are sent, as a PUT through create with _rev inside the
     * body; any other document returns null and makes no request.
     */
    public Object update(JSONObject document) {
        Object result = null;
        if (document.has("_id") && document.has("_rev")) {
            try {
            String id = document.getString("_id");
            result = this.create(id, document);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
