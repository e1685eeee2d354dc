/*
 * Builds JSON text in memory; toString returns that text only when mode is 'd', and null
 * otherwise.
 */
package jx.utils.json;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
    public JSONStringer() {
        super(new StringWriter());
    }
    
    public String toString(){
        return mode == 'd' ? this.writer.toString() : null;
    }
}
