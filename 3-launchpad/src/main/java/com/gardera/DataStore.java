/*
 * Keeps the launcher's settings in one static JSON object, stored as an encrypted file under the
 * user's home directory. Initialize must run first: it finds or creates that file, sets uuid to
 * its path, then loads the file or writes defaults, and adds constants from the bundled
 * properties. The setters and getters change only the in-memory object, so changes persist only
 * when save runs. All public methods except the two stream helpers are synchronized on the class,
 * so they share data and uuid one caller at a time.
 */
package com.gardera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import jx.utils.json.JSONObject;

import org.apache.commons.io.FileUtils;

public class DataStore {
    /**
     * The whole store, replaced wholesale by read and clear.
     */
    static JSONObject data;
    /**
     * Absolute path of the data file; its file name also serves as the cipher key.
     */
    static String uuid;
    
    static {
        data = new JSONObject();
    }
    
    public static synchronized void Initialize() {
        String userdir = System.getProperty("user.home");
        String sep = System.getProperty("file.separator");
        
        try {
            // Placeholders are replaced in place, so ":sep" becomes the platform separator and
            // ":home" becomes the user.home property.
            String path = ":home:septhe-phi:sep3-launchpad"
                    .replace(":sep", sep);
            path = path.replace(":home", userdir);
            File file = new File(path);

            if (!file.exists()) { // aka first run
                // The artwork folder sits inside the app folder, so mkdirs creates both.
                path = ":home:septhe-phi:sep3-launchpad:separtwork"
                        .replace(":sep", sep)
                        .replace(":home", userdir);

                // create the data folder and the artwork folder
                file = new File(path);
                file.mkdirs();                

                // The trailing separator lets a random UUID be appended directly to give the file
                // path.
                path = ":home:septhe-phi:sep3-launchpad:sep"
                        .replace(":sep", sep)
                        .replace(":home", userdir);

                uuid = path + UUID.randomUUID().toString();
            } else {
                File[] list = file.listFiles();
                // A new data file, unless the folder already holds one.
                uuid = path + sep + UUID.randomUUID().toString();

                // Each regular file overwrites uuid, so the last one in the listing wins;
                // listFiles guarantees no order. Subfolders such as artwork are skipped.
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isFile()) {
                        uuid = list[i].getAbsolutePath();
                    }
                }
            }

            path = uuid;
            file = new File(path);

            if (!file.exists()) {
                InitDefaultValues();
                save();
            } else {
                read();
            }

            // read the configuration file
            String platform = "desktop-" + System.getProperty("os.name").toLowerCase().replaceAll(" ", "+");
            String file_path = "/com/gardera/config.properties";
            InputStream istream = DataStore.class.getResourceAsStream(file_path);
            Properties properties = new Properties();
            // A missing resource makes this throw; the outer catch then prints the trace and the
            // constants below are not set.
            properties.load(istream);
            istream.close();
            
            // set the system-wide constants
            data.put("platform", platform);
            data.put("host", properties.getProperty("host"));
            data.put("protocol", properties.getProperty("protocol"));
            data.put("endpoint", properties.getProperty("endpoint"));
            data.put("version", properties.getProperty("version"));            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void InitDefaultValues() {
        try {
            String userdir = System.getProperty("user.home");
            String sep = System.getProperty("file.separator");
            String path = ":home:septhe-phi:sep3-launchpad"
                    .replace(":sep", sep)
                    .replace(":home", userdir);

            data.put("home", path);
            data.put("id3", new JSONObject());
            data.put("tokens", new JSONObject());
            data.put("playlists", new JSONObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key comes from the data file's name, so a file renamed after encryption cannot be
     * decrypted. DESKeySpec uses the first 8 bytes of the name. Encrypting reads through a cipher
     * stream, and decrypting writes through one. Any other mode copies nothing and leaves both
     * streams open.
     */
    public static void encryptOrDecrypt(int mode, InputStream is, OutputStream os) throws Exception {
        File file = new File(uuid);
        String key = file.getName();
        DESKeySpec dks = new DESKeySpec(key.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey desKey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES"); // DES/ECB/PKCS5Padding for SunJCE

        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, desKey);
            CipherInputStream cis = new CipherInputStream(is, cipher);
            doCopy(cis, os);
        } else if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(Cipher.DECRYPT_MODE, desKey);
            CipherOutputStream cos = new CipherOutputStream(os, cipher);
            doCopy(is, cos);
        }
    }

    public static void doCopy(InputStream is, OutputStream os) throws IOException {
        // Copies in 64-byte chunks until read returns -1.
        byte[] bytes = new byte[64];
        int numBytes;

        while ((numBytes = is.read(bytes)) != -1) {
            os.write(bytes, 0, numBytes);
        }

        os.flush();
        // Closing here also finishes the cipher stream when os is a CipherOutputStream, flushing
        // its final padded block.
        os.close();
        is.close();
    }

    public static synchronized void save() {
        String path = uuid;

        try {
            // Encodes the JSON text with the platform default charset; read decodes with the same
            // default.
            InputStream istream = new ByteArrayInputStream(data.toString().getBytes());            
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();            
            }            
            
            // The output stream truncates the file before writing.
            OutputStream ostream = new FileOutputStream(file);

            try {
                encryptOrDecrypt(Cipher.ENCRYPT_MODE, istream, ostream);
            } catch (Exception ex) {
                Logger.getLogger(DataStore.class.getName()).log(Level.SEVERE, null, ex);
            }

            ostream.close();
        } catch (Exception ex) {
            Logger.getLogger(DataStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static synchronized void read() {
        String path = uuid;

        try {
            InputStream istream = new FileInputStream(path);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            encryptOrDecrypt(Cipher.DECRYPT_MODE, istream, ostream);
            String json = new String(ostream.toByteArray());
            // If decryption or parsing throws, data keeps its previous contents.
            data = new JSONObject(json);
        } catch (Exception ex) {
            Logger.getLogger(DataStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores the value under the same name twice over, so setInObject("a", 5) gives data
     * {"a":{"a":5}}. A null value removes the whole top-level entry.
     */
    public static synchronized void setInObject(String id, Object value) {
        try {
            JSONObject object = (data.has(id)) ? data.getJSONObject(id) : new JSONObject();
            
            if (value != null) {
                object.put(id, value);
                data.put(id, object);                    
            } else {
                data.remove(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes data[key][id]. A null value removes only id, and an empty object is still stored
     * under key if none existed.
     */
    public static synchronized void setInObject(String key, String id, Object value) {
        try {
            JSONObject object = (data.has(key)) ? data.getJSONObject(key) : new JSONObject();

            if (value == null) {
                object.remove(id);
            } else {
                object.put(id, value);                
            }

            data.put(key, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when id is absent.
     */
    public static synchronized Object get(String id) {
        Object value = null;
        
        if (data.has(id)) {
            try {
                value =  data.get(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return value;
    }

    /**
     * Returns null when either level is missing or when the entry under key is not an object.
     */
    public static synchronized Object get(String key, String id) {
        Object value = null;
        
        if (data.has(key)) {
            try {
                if (data.getJSONObject(key).has(id)) {
                    value =  data.getJSONObject(key).get(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return value;
    }

    public static synchronized void clear() {
        // Resets memory before deleting the folder. Initialize then takes the first-run path and
        // writes a new file under a fresh UUID.
        data = new JSONObject();
        String userdir = System.getProperty("user.home");
        String sep = System.getProperty("file.separator");
        String path = ":home:septhe-phi:sep3-launchpad"
                .replace(":sep", sep)
                .replace(":home", userdir);
        
        try {
            FileUtils.deleteDirectory(new File(path));
            Initialize();
        } catch (Exception ex) {
            Logger.getLogger(DataStore.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
