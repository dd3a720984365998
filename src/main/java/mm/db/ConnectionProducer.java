/*
 * Abstracts where JDBC connections come from and which DBMS they talk to. BasicProducer opens each
 * connection through DriverManager, and one instance is shared per URL, user and password.
 * DataSourceProducer delegates every request to a DataSource.
 */
package mm.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

////////////////////////////////////////////////////////////////////
public interface ConnectionProducer {
    public static Class tc=ConnectionProducer.class;
    public static Logger LOG=Logger.getLogger(tc);

    public Connection getConnection() throws SQLException;
    public DBMS getDBMS();
    
    /////////////////////////////////////////////////////////////////
    public static class BasicProducer implements ConnectionProducer {
        private String url, userid, passwd;
        private DBMS dbms;

        /**
         * Keyed by "url//userid//passwd"; only the synchronized getProducer reads or writes it.
         */
        private static Map INSTANCES=new HashMap();
        
        private BasicProducer(String url, String userid, String passwd) {
            this.url=url;
            this.userid=userid;
            this.passwd=passwd;
            // The DBMS is resolved and the driver loaded once per producer, before any connection
            // is requested.
            dbms=DBMS.getDBMSForURL(url);
            DBMS.loadDriverForURL(url);
        }

        public static synchronized ConnectionProducer getProducer(String url, String userid, String passwd) throws SQLException{
            // E.g. url "jdbc:x", user "u" and password "p" give key "jdbc:x//u//p"; the same three
            // values always return the same instance.
            String key=url+"//"+userid+"//"+passwd;
            Object o=INSTANCES.get(key);
            if (o==null) {
                o=new BasicProducer(url,userid,passwd);
                INSTANCES.put(key,o);
            }
            return (ConnectionProducer)o;
        }
        
        public DBMS getDBMS() {
            return dbms;
        }
        
        /**
         * Each call opens a new connection through DriverManager, which the caller then owns and
         * must close.
         */
        public Connection getConnection() throws SQLException {
            // With a null userid the password is ignored and only the URL is passed.
            if (userid!=null)
                return DriverManager.getConnection(url, userid,passwd);
            return DriverManager.getConnection(url);
        }
    }

    ////////////////////////////////////////////////////////////////
    public static class DataSourceProducer implements ConnectionProducer {

        private DBMS dbms;
        private DataSource ds;

        private static Map INSTANCES=new HashMap();
     
        private DataSourceProducer(DataSource ds, DBMS dbms) {
            this.ds=ds;
            this.dbms=dbms;
        }

        public DBMS getDBMS() {
            return dbms;
        }

        public Connection getConnection() throws SQLException {
            return ds.getConnection();
        }

        /**
         * Unlike BasicProducer, each call returns a new producer and nothing is cached.
         */
        public synchronized static ConnectionProducer getProducer(DataSource ds, DBMS dbms) {
            return new DataSourceProducer(ds,dbms);
        }
        
    }
}
