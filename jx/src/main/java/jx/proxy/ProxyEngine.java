/*
 * Runs an external command and turns its standard output into a result for subclasses.
 * run(String[]) starts the process, reads every stdout line through getIstreamToString into the
 * shared stream field, destroys the process, then passes that text to the subclass's format and
 * keeps the returned object for get. getOutputString exposes the raw text, and parseMatrixCells
 * tidies single lines for subclasses.
 */
package jx.proxy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import jx.utils.json.JSONObject;

public abstract class ProxyEngine implements Runnable{

/**
 * ProxyEngine : should be extended for each new proxied command
 */

    private String           stream;
    protected String         bin;
    private Object           output;

    /**
     * Appends a newline after every line, the last one included, so output lines "a" and "b" yield
     * "a\nb\n". If reading fails, the field keeps its earlier value and that value is returned.
     */
    protected String getIstreamToString(InputStream istream) {
            StringBuffer sb = new StringBuffer();
            try {
                    BufferedReader  br = new BufferedReader (new  InputStreamReader(istream));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    stream=sb.toString();
            } catch (Exception e) {
                    Logger.getLogger(ProxyEngine.class.getName()).log(Level.SEVERE, null, e);
            }
            return stream;
    }

    public String getOutputString(){
        return stream;
    }


    protected String parseMatrixCells(String line){
        // Drops a leading bracketed list of digits and commas with the spaces after it, then
        // collapses each run of spaces into one, so "[1,2]   x    y" becomes "x y".
        String value=line.replaceFirst("^(\\x5b[0-9,\\x2c]+\\x5d\\x20+)","");
                      value=value.replaceAll("\\x20{1,}"," ");
        return value;
    }


    public abstract boolean isInstalled();
    public abstract boolean hasProgram();
    public abstract void init(JSONObject config);
    public abstract void init(String config);
    public abstract void run();
    protected abstract String getBinary();
    public    abstract Object format(String content);
    
    public Object get(){
        return output;
    }

    protected void run(String[] cmd){
        Runtime runtime=Runtime.getRuntime();
        try{
                // Nothing reads the error output, so it is discarded rather than left to fill its pipe.
                Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                InputStream  istream=process.getInputStream();
                stream=this.getIstreamToString(istream);
                process.destroy();
                output=format(stream);
        }catch(Exception ex){
                Logger.getLogger(ProxyEngine.class.getName()).log(Level.SEVERE, null, ex);
                // On failure the raw text is cleared, but get still returns the previous formatted
                // result.
                stream=null;
        }
        runtime.freeMemory();
    }

}
