/*
 * Keeps JDBC settings and runs single SQL statements with them. getConnection uses a JNDI data
 * source when a name was set and DriverManager otherwise, and run opens a new connection for each
 * statement and closes it afterwards. For a statement starting with select, parse turns the rows
 * into the json field, which get returns until the next select replaces it.
 */
package jx.utils.sql.jdbc.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import jx.utils.json.JSONObject;
import jx.utils.sql.jdbc.SQLHandler;

public class SQLHandlerImpl implements SQLHandler {
        String          uri;
	String          user;
	String          password;
	String          jar;
	String          driver;
        String          jndi;

        /**
         * Shaped as meta, the column names, and data, one object per row; columns ID and NAME with
         * one row give {"meta":["ID","NAME"],"data":[{"ID":"1","NAME":"x"}]}.
         */
        JSONObject      json;

        public SQLHandlerImpl(){        
        }

        @Override
	public  void        setURI(String uri){
            this.uri=uri;
        }

        @Override
        public  void        setUser(String user){
            this.user=user;
        }

        @Override
        public  void        setPassword(String password){
            this.password= password;
        }

        @Override
        public  void        setJar(String path){
            jar=path;
        }

        @Override
        public  void        setDrivers(String uri){
            // A null argument selects the HSQLDB driver class, so driver is not null after this
            // runs.
            this.driver=uri == null? "org.hsqldb.jdbcDriver":uri ;
        }

        @Override
        public Connection getConnection(){
            Connection connection=null;
            // A JNDI name, once set, takes precedence over uri, user and password.
            if(jndi==null){
                connection=getBasicConnection();
            }else{
                connection=getConnection(jndi);
            }
            return connection;
        }
        public Connection getBasicConnection(){
		Connection 	   connection = null;
        Properties       properties = new Properties();

		        // Null or empty user and password are left out of the properties instead of being
		        // sent as empty strings.
		        if(user!=null && !user.equals("")){
		        	properties.setProperty("user", user );
		        }
		        if(password!=null && !password.equals("")){
		        	properties.setProperty("password", password);
		        }
                        if(driver==null){
                            setDrivers(null);
                        }

		        try{
                            // Loading the class lets a driver register itself with DriverManager
                            // before the connection is requested; any failure is logged and null
                            // is returned.
                            Class.forName((driver.trim()));
		            connection =  DriverManager.getConnection(uri ,properties);
		        }catch (Exception ex ) {
		           Logger.getLogger(SQLHandlerImpl.class.getName()).log(Level.SEVERE, null, ex);
		        }
		return  connection;
	}

        public void runQuery(String sql){

        }

        public void runCmd(String sql){

        }

        protected void parse(ResultSet rh) {
                        try {
                                // json is replaced at the start, so a result with no rows leaves
                                // an empty object with neither meta nor data.
                                json            = new JSONObject();
                                JSONObject record           = null;

                                while(rh.next()){
                                        // Column names are read once, from the first row, and
                                        // their order fixes the 1-based index used to read each
                                        // row's values.
                                        if (!json.has("meta")) {
                                                for (int i = 0; i < rh.getMetaData().getColumnCount(); i++) {
                                                        String value = rh.getMetaData().getColumnName(i + 1);
                                                               json.append("meta", value);
                                                }
                                        }
                                        record=new JSONObject();
                                        for(int i=0;i<json.getJSONArray("meta").length();i++){
                                                String meta  = json.getJSONArray("meta").getString(i);
                                                // Every value is read as a string, whatever the
                                                // column type.
                                                String value = rh.getString(i+1);
                                                       record.put(meta,value);
                                        }
                                        json.append("data", record);
                                }

                        }catch (Exception e) {
                                Logger.getLogger(SQLHandlerImpl.class.getName()).log(Level.SEVERE, null, e);
                        }
        }

        //TODO:3 types of run methods needed
        //1 - query
        //2 - cmd --> no resultSet or error
        //3 - statement (select; insert; delete ...)
	@Override
        public	void        run(String sql){
                Connection      connection  = getConnection();
		// A null connection, from a failed driver load or lookup, means the statement is skipped
		// with nothing logged here.
		if ( connection != null ) {
			// Both are closed when the block ends, on the error path as well.
			try ( Connection open = connection; PreparedStatement stmt = connection.prepareStatement(sql) ) {
                            stmt.execute();

                            // Only text starting with select, in any letter case, is parsed; a
                            // statement with leading spaces or another keyword runs but leaves
                            // json holding the previous result.
                            if( sql.toLowerCase().startsWith("select") ){
                                    ResultSet rh = stmt.getResultSet();
                            	    parse ( rh );
                                    rh.close();
                            }
		        } catch ( SQLException ex) {
				Logger.getLogger(SQLHandlerImpl.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
    	}

        @Override
        public JSONObject get(){
        	return json;
        }

        public  void    setJNDI(String jndi){
            this.jndi=jndi;
            // Resetting the driver gives the HSQLDB default rather than null, and getConnection
            // then goes through the JNDI lookup.
            setDrivers(null);
            setURI(null);
            setUser(null);
            setPassword(null);
        }

        public Connection getConnection(String name){
		InitialContext  context=null;
                Connection      connection=null;
		try{
			context=new InitialContext();
                        if(context!=null){
                            // The name is looked up under java:/comp/env/, so "jdbc/db" resolves
                            // to java:/comp/env/jdbc/db; a failed lookup is logged and gives null.
                            DataSource ds=(DataSource) context.lookup("java:/comp/env/" + name);
                            connection=ds.getConnection();
			}
		}catch(Exception ex){
			Logger.getLogger(SQLHandlerImpl.class.getName()).log(Level.SEVERE, null, ex);
		}
                return connection;
	}

        public  String  getURI(){
        	return uri;
        }

        public  String  getDriver(){
            return driver;
        }
        
}
