/*
 * Stores lists of maps as rows of a table named main in an in-memory HSQLDB database, through a
 * SQLHandler. run creates main from the first record's keys when no table of that name exists,
 * then inserts every record in one batch. All columns are varchar(125), and values are written as
 * strings. Both table creation and insert take their column names from the first record's key set.
 */
package jx.utils.sql.jdbc.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jx.utils.sql.jdbc.SQLHandler;

public class HSQLDBHandler{

    SQLHandler               handler = new SQLHandlerImpl();

    public HSQLDBHandler(){

        // The mem: URL keeps the database inside this process, and each getConnection call opens a
        // new connection from these settings.
        handler.setURI("jdbc:hsqldb:mem:thebear");
        handler.setDrivers("org.hsqldb.jdbcDriver");
        handler.setUser("sa");

    }

    private void init(Object []meta){
        StringBuilder fields=new StringBuilder();
        //TODO:need to set a meta type
        String        type =" varchar (125) ";

        // For keys a and b this builds "create table main(a varchar (125) ,b varchar (125) )";
        // names go into the SQL text as they are.
        for(int i=0;i<meta.length;i++){
            fields.append(meta[i]+type);
            if(i<meta.length-1){
                fields.append(",");
            }
        }
        String sql="create table main(:fields)".replace(":fields",fields.toString());
               handler.run(sql);
    }

    private void insert(List<HashMap> batch) throws SQLException{
        // Requires a non-empty batch. Every record is written against the first record's keys, so
        // a missing key is stored as "-" and a key that only later records have is dropped.
        Object[] lmeta = batch.get(0).keySet().toArray();
        StringBuilder   meta    = new StringBuilder();
        StringBuilder   marks   = new StringBuilder();

        for(int i=0;i<lmeta.length;i++){
            meta.append(lmeta[i]);
            marks.append("?");
            if(i<lmeta.length-1){
                meta.append(",");
                marks.append(",");
            }
        }
        // For keys a and b the statement becomes "insert into main(a,b) values(?,?)" once :data is
        // replaced below.
        String sql="insert into main(:meta) values(:data)".replace(":meta",meta.toString());

        Connection connection = handler.getConnection();

        // Both are closed when the block ends, on the error path as well.
        try (Connection open = connection;
             // values are bound as parameters rather than spliced into the SQL text
             PreparedStatement statement = connection.prepareStatement(sql.replace(":data",marks.toString()))) {

            for(int i=0;i<batch.size();i++){
                HashMap record=batch.get(i);
                for(int j=0;j<lmeta.length;j++){
                        String key      = lmeta[j].toString();
                        String value    = record.get(key)==null?"-":record.get(key).toString();
                        statement.setString(j+1, value);
                }
                statement.addBatch();
            }

            // All rows go in through a single executeBatch call on one connection.
            statement.executeBatch();
        } catch (SQLException ex) {
            // The caller learns that the records were not stored.
            Logger.getLogger(HSQLDBHandler.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    public boolean hasTable(){
	boolean              found =false;
        Connection connection = handler.getConnection();

        String catalog          = null;
        String table            = null;
        String schema           = null;
        String []types          = {"TABLE","VIEW"};

        try {
                ResultSet rhandler      = connection.getMetaData().getTables(catalog, schema, table, types);
                // Column 3 of the JDBC getTables result holds the table name. The null catalog,
                // schema and name pattern leave the search unfiltered, so a table or view named
                // main, in any schema and any letter case, counts.
                int TABLE_INDEX=3;

                while (rhandler.next()) {
                    	if (rhandler.getString(TABLE_INDEX) != null && rhandler.getString(TABLE_INDEX).equalsIgnoreCase("main")) {
                                found=true;
                                break;
                        }
                }
                rhandler.close();
                connection.close();
        } catch (SQLException ex) {
                // A failure here returns false, which makes run try to create the table.
                Logger.getLogger(HSQLDBHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return found;
    }

    public void run(List<HashMap> records) throws SQLException{
        // An empty list does nothing; the table is created only on a call that finds it missing.
        if(records.size()>0 && !hasTable()){
            Object[] meta = records.get(0).keySet().toArray();
                    init(meta);
        }
        if(records.size()>0){
            insert( records );
        }
    }

}
