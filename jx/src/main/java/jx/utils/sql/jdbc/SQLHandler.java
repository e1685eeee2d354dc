/*
 * Contract for a JDBC helper that is configured by setters, runs SQL and exposes connections and
 * the last query result as JSON.
 */
package jx.utils.sql.jdbc;

import java.sql.Connection;

import jx.utils.json.JSONObject;

public interface SQLHandler{
        public  void        setURI(String uri);
        public  void        setUser(String user);
        public  void        setPassword(String password);
        public  void        setJar(String uri);
        public  void        setDrivers(String uri);

        /*FIXME:jndi code*/
        public  void        setJNDI(String jndi);

	public	void        run(  String  sql);
                /**
                 * Interface methods are public even without the modifier, so these four belong to
                 * the same contract.
                 */
                String      getURI();
                String      getDriver();
                JSONObject  get();
                Connection  getConnection();

}
