/*
 * Models a fixed set of database kinds as named constants and maps JDBC URL prefixes to those
 * kinds and to driver class names. A URL is matched by prefix against static tables filled in the
 * static initializer, either to pick its DBMS or to register its driver once with DriverManager.
 * Each DBMS renders dates as SQL literals in its own dialect, and three of them can build a URL
 * from a database name. The nested DAO and BaseDAO tie a data access object to a DBManager, and
 * static helpers print SQL error chains and shut down embedded Derby.
 */
package mm.db;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;


public class DBMS {
    static Logger LOG = Logger.getLogger(DBMS.class);
	/**
	 * Display name of the kind; toString, hashCode and equality are all derived from it.
	 */
	private final String dbms;

	/**
	 * Private, so the only instances are the constants below, some of them anonymous subclasses.
	 */
	private DBMS(String dbms) {
		this.dbms = dbms;
	}

	public int hashCode() {
		return dbms.hashCode();
	}

	public String toString() {
		return dbms;
	}

	/**
	 * Two DBMS values are equal when their name strings have the same hash code, so an anonymous
	 * subclass still equals a plain instance of the same name.
	 */
	public boolean equals(Object o) {
		if (o instanceof DBMS) {
			return hashCode()==o.hashCode();
		}
		return false;
	}

	/**
	 * Only HYPERSONIC, MYSQL and DERBY override this; calling it on any other kind throws.
	 */
	public String buildURL(String name) {
		throw new RuntimeException("Not implemented");
	}

    /**
     * Shared by all callers; SimpleDateFormat keeps mutable state, so every use of it below is
     * wrapped in a lock on the instance.
     */
    private static final SimpleDateFormat MYSQL_DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Renders a date as a SQL literal in the dialect of this DBMS. For MySQL it is fourteen
	 * digits, year first, in quotes; for Oracle a TO_DATE of yyyy-mm-dd hh24:mi:ss. For other
	 * kinds it is a JDBC timestamp escape, {ts 'yyyy-mm-dd hh:mm:ss.f...'}.
	 */
	public String sqlDate(Date date) {
		// The Oracle pattern gets a fresh formatter per call, so it needs no lock.
		if (equals(ORACLE)) {
			return "TO_DATE('"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)+"', 'yyyy-mm-dd hh24:mi:ss' )";
		}
		if (equals(MYSQL)) {
			synchronized (MYSQL_DATEFORMAT) {
				return '\''+MYSQL_DATEFORMAT.format(date)+'\'';
			}
		}
        // Timestamp.toString yields the yyyy-mm-dd hh:mm:ss.fffffffff form the JDBC escape
        // expects; a plain Date is first converted through its millisecond value.
        Timestamp timestamp = null;
        if (date instanceof Timestamp) {
            timestamp = (Timestamp)date;
        }
        else {
            timestamp = new Timestamp(date.getTime());
        }
		return "{ts '"+timestamp+"'}";
	}

	public static final String db2400 = "DB2400";
	public static final DBMS DB2400 = new DBMS(db2400);
	public static final String db2app = "DB2App";
	public static final DBMS DB2APP = new DBMS(db2app);
	public static final String db2net = "DB2Net";
	public static final DBMS DB2NET = new DBMS(db2net);
	public static final String cloudscape = "Cloudscape";
	public static final DBMS CLOUDSCAPE = new DBMS(cloudscape);
	public static final String hypersonic = "HypersonicSQL";
	/**
	 * hsql is the same string as hypersonic, and HSQL below is the same object as HYPERSONIC.
	 */
	public static final String hsql = hypersonic;
	public static final DBMS HYPERSONIC = new DBMS(hypersonic) {
		public String buildURL(String name) {
			return "jdbc:hsqldb:"+name;
		}
	};
	public static final DBMS HSQL = HYPERSONIC;
	public static final String interbase = "Interbase";
	public static final DBMS INTERBASE = new DBMS(interbase);
	public static final String instantdb = "InstantDB";
	public static final DBMS INSTANTDB = new DBMS(instantdb);
	public static final String mssql = "MSSQL";
	public static final DBMS MSSQL = new DBMS(mssql);
	public static final String mysql = "MySql";
	public static final DBMS MYSQL = new DBMS(mysql) {
		public String buildURL(String name) {
			return "jdbc:mysql:///"+name;
		}};
	public static final String derby = "Derby";
	public static final DBMS DERBY = new DBMS(derby) {
		public String buildURL(String name) {
			return "jdbc:derby:"+name;
		}};
	public static final String oracle = "Oracle";
	public static final DBMS ORACLE = new DBMS(oracle);
	public static final String postgres = "Postgres";
	public static final DBMS POSTGRES = new DBMS(postgres);
	public static final String sapdb = "SapDB";
	public static final DBMS SAPDB = new DBMS(sapdb);
	public static final String sybase = "Sybase";
	public static final DBMS SYBASE = new DBMS(sybase);
	public static final String weblogic = "Weblogic";
	public static final DBMS WEBLOGIC = new DBMS(weblogic);
	
	/***** STATIC *****/
		
	public static DBMS getDBMSForURL(String url) {
        LOG.debug("getDBMSForURL "+url);
		// Returns the first key that is a prefix of the URL. HashMap order is unspecified, but no
		// current key is a prefix of another, so at most one can match; adding an overlapping key
		// would make the result depend on iteration order.
		Iterator i = urlToDBMSMap.keySet().iterator();
		while (i.hasNext()) {
			String u = (String)i.next();
            LOG.debug("getDBMSForURL "+u+" : "+url);
			if (url.startsWith(u))
				return (DBMS)urlToDBMSMap.get(u);
		}
		// Unlike loadDriverForURL, an unknown URL is an error here rather than a no-op.
		throw new RuntimeException("No DBMS found :  "+url);
	}
	
	public static void loadDriverForURL(String url) {
        LOG.debug("loadDriverForURL : "+url);
        // Stops after the first matching prefix; a URL that matches nothing loads no driver and
        // reports nothing.
        Iterator i = urlToDriverMap.keySet().iterator();
        while (i.hasNext()) {
            String u = (String)i.next();
            LOG.debug("load Driver "+u);
            if (url.startsWith(u)) {
                String driverName = (String)urlToDriverMap.get(u);
                LOG.debug("load Driver "+driverName);
                loadDriver(driverName);
                return;
            }
        }
	}
	
	/**
	 * Synchronized so that concurrent callers check and update loadedDrivers as one step and
	 * register each class at most once.
	 */
	public static synchronized void loadDriver(String name) {
        LOG.debug("loadDriver "+name);
		if (loadedDrivers.get(name) == null) {
			try {
				DriverManager.registerDriver((Driver)Class.forName(name).newInstance());
				// Only a successful registration is recorded, so a driver that failed to load is
				// tried again on the next call.
				loadedDrivers.put(name, "loaded");
			} catch (Exception e) {				
				e.printStackTrace();
				LOG.warn("loadDriver "+name+ " failed !!!");
			}
	        LOG.debug("loadDriver "+name+ " success");
		} else {
	        LOG.debug("loadDriver "+name+ " already loaded");
        }
	}
	
	/**
	 * Static fields initialize in source order, so these maps and the DBMS constants above exist
	 * before the static block below fills them; moving the block earlier would leave nulls.
	 */
	private static final Map urlToDriverMap = new HashMap();
	private static final Map urlToDBMSMap = new HashMap();
	private static final Map dbmsToDriverMap = new HashMap();
	private static final Map loadedDrivers = new HashMap();
	
	
	static {
		// Some prefixes, such as jdbc:odbc and jdbc:polite, have a driver here but no entry in
		// urlToDBMSMap, so getDBMSForURL throws for them.
		urlToDriverMap.put("jdbc:odbc", "sun.jdbc.odbc.JdbcOdbcDriver");
		urlToDriverMap.put("jdbc:idb", "jdbc.idbDriver");
		urlToDriverMap.put("jdbc:polite", "oracle.lite.poljdbc.POLJDBCDriver");
		urlToDriverMap.put("jdbc:oracle:thin", "oracle.jdbc.driver.OracleDriver");
		urlToDriverMap.put("jdbc:oracle:oci8", "oracle.jdbc.driver.OracleDriver");
		urlToDriverMap.put("jdbc:microsoft:sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		urlToDriverMap.put("jdbc:sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		urlToDriverMap.put("jdbc:merant:sqlserver", "com.merant.datadirect.jdbc.sqlserver.SQLServerDriver");
		urlToDriverMap.put("jdbc:mysql", "com.mysql.jdbc.Driver");
		urlToDriverMap.put("jdbc:hsqldb", "org.hsqldb.jdbcDriver");
		urlToDriverMap.put("jdbc:derby", "org.apache.derby.jdbc.EmbeddedDriver");
		urlToDriverMap.put("jdbc:postgresql", "org.postgresql.Driver");
		
		urlToDBMSMap.put("jdbc:idb", INSTANTDB);
		urlToDBMSMap.put("jdbc:oracle:thin", ORACLE);
		urlToDBMSMap.put("jdbc:oracle:oci8", ORACLE);	
		urlToDBMSMap.put("jdbc:microsoft:sqlserver", MSSQL);
		urlToDBMSMap.put("jdbc:sqlserver", MSSQL);
		urlToDBMSMap.put("jdbc:merant:sqlserver", MSSQL);
		urlToDBMSMap.put("jdbc:mysql", MYSQL);
		urlToDBMSMap.put("jdbc:hsqldb", HYPERSONIC);
		urlToDBMSMap.put("jdbc:derby", DERBY);
		urlToDBMSMap.put("jdbc:postgresql", POSTGRES);
	
		dbmsToDriverMap.put(DB2400,"com.ibm.as400.access.AS400JDBCDriver");
		dbmsToDriverMap.put(DB2APP,"COM.ibm.db2.jdbc.app.DB2Driver");
		dbmsToDriverMap.put(DB2NET,"COM.ibm.db2.jdbc.net.DB2Driver");
		dbmsToDriverMap.put(CLOUDSCAPE,"COM.cloudscape.core.JDBCDriver");
		dbmsToDriverMap.put(HYPERSONIC,"org.hsqldb.jdbcDriver");
		dbmsToDriverMap.put(INTERBASE,"interbase.interclient.Driver");
		dbmsToDriverMap.put(INSTANTDB,"org.enhydra.instantdb.jdbc.idbDriver");
		dbmsToDriverMap.put(MSSQL,"com.microsoft.sqlserver.jdbc.SQLServerDriver");
		dbmsToDriverMap.put(MYSQL,"org.gjt.mm.mysql.Driver");
		dbmsToDriverMap.put(ORACLE,"oracle.jdbc.driver.OracleDriver");
		dbmsToDriverMap.put(POSTGRES,"org.postgresql.Driver");
		
		dbmsToDriverMap.put(SAPDB,"com.sap.dbtech.jdbc.DriverSapDB");
		dbmsToDriverMap.put(SYBASE,"com.sybase.jdbc2.jdbc.SybDriver");
		// Same key as the line above, so this class name replaces the previous one for SYBASE.
		dbmsToDriverMap.put(SYBASE,"com.sybase.jdbc.SybDriver");
		dbmsToDriverMap.put(DERBY,"org.apache.derby.jdbc.EmbeddedDriver");
		dbmsToDriverMap.put(WEBLOGIC,"weblogic.jdbc.pool.Driver");
	}
	

	/**
	 * Keeps the DBManager it was built with; close delegates to its subClose and closeAll to its
	 * close.
	 */
	public static class BaseDAO implements DAO {
		protected DBManager manager;
		public BaseDAO(DBManager manager) {
			this.manager = manager;
		}
		public final DBManager getManager() {
			return manager;
		}

		public final void close() {
			manager.subClose();
		}
		
		public final void closeAll() {
			manager.close();
		}
	}
	
	public interface DAO {
		public abstract DBManager getManager();
	}						

	static public void printError(Throwable ex) {
		if (ex instanceof SQLException) {
			printSQLError((SQLException)ex);
		} else ex.printStackTrace();
	}
	
	static public void printSQLError(SQLException ex) {
		// Follows the chain of getNextException so every linked SQL error is printed, not only the
		// first.
		while (ex != null) {
			System.out.println (ex.toString());
			ex = ex.getNextException ();
		}
	}
	
	static public boolean shutdownDerby() {
		boolean gotSQLExc = false;
		try {
			// Embedded Derby reports a completed system shutdown by throwing an SQLException, so
			// an exception here is taken as the normal outcome.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException se) {
			gotSQLExc = true;
		}
		if (!gotSQLExc) {
			System.out.println("Database did not shut down normally");
		} else {
			System.out.println("Database shut down normally");				
		}
		// The result is true only when getConnection returned without throwing.
		return !gotSQLExc;
	}
}
