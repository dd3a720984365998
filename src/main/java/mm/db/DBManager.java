package mm.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.sql.DataSource;

import mm.db.sql.SQLHandler;

import org.apache.log4j.Logger;

/**
 * Wraps one connection and keeps the statements and result sets it creates, so subClose can
 * release them together. A closed connection is reopened through the producer when there is one.
 */
public class DBManager
{
	private static Class tc = DBManager.class;
	static Logger LOG = Logger.getLogger(tc);

	private SQLHandler  sqlHandler;
	private Connection _con;
	private Statement stmt;
	/**
	 * Keyed by SQL text. Preparing the same SQL again replaces the entry, so only the latest
	 * statement for that text is closed by subClose.
	 */
	private Map pstmts = new HashMap();
	private LinkedList calls = new LinkedList();
	private LinkedList resultsets = new LinkedList();
	private ConnectionProducer producer = null;

	public static DBManager newInstance(String url, String user, String password) throws SQLException {
		ConnectionProducer p = ConnectionProducer.BasicProducer.getProducer(url, user, password);
		DBManager m = new DBManager(p.getDBMS(),p.getConnection());
		// Set after construction because the constructor takes only the connection. Without a
		// producer, get_con cannot reopen a closed connection.
		m.producer = p;
		return m;
	}
	
	public static DBManager newInstance(DataSource ds, DBMS dbms) throws SQLException {
		ConnectionProducer p = ConnectionProducer.DataSourceProducer.getProducer(ds,dbms);
		DBManager m = new DBManager(p.getDBMS(),p.getConnection());
		m.producer = p;
		return m;
	}
	
	private DBManager(DBMS dbms,Connection con) throws SQLException {
		this._con=con;
		sqlHandler=SQLHandler.getInstance(dbms);
	}

	/**
	 * Prepares the statement, logging the SQL and keeping it for subClose
	 * @see java.sql.Connection#prepareStatement(String)
	 */
	public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
		if (LOG.isDebugEnabled())
			LOG.debug(sql);
		PreparedStatement pstmt = get_con().prepareStatement(sql);
		pstmts.put(sql, pstmt);
		return pstmt;
	}
	
	/**
	 * Only result sets from this method are tracked. The select methods call executeQuery
	 * directly, and those result sets close when their statement closes.
	 */
	public ResultSet executeQuery(PreparedStatement pstmt) throws SQLException {
		ResultSet rs = pstmt.executeQuery();
		resultsets.add(rs);
		return rs;
	}
	
	/**
	 * All callers share one Statement. Under JDBC, executing on it again closes the ResultSet of
	 * its previous execution.
	 */
	public Statement createStatement() throws SQLException {
		if (stmt == null) {
			stmt = get_con().createStatement();
		}
		return stmt;
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		CallableStatement c = get_con().prepareCall(sql);
		calls.add(c);
		return c;
	}
	
	public void setAutoCommit(boolean y) throws SQLException{
		_con.setAutoCommit(y);
	}
	
	public boolean getAutoCommit() throws SQLException{
		return _con.getAutoCommit();
	}
	
	public void commit() throws SQLException{
		_con.commit();
	}

	/**
	 * Result sets are closed before the statements that produced them. The connection stays open
	 * for further use.
	 */
	public void subClose() {
		if (LOG.isDebugEnabled())
			LOG.debug("sub close "+resultsets+": "+pstmts.values());
		Iterator i = resultsets.iterator();
		while (i.hasNext())
			close((ResultSet)i.next());
		i = calls.iterator();
		while (i.hasNext())
			close((CallableStatement)i.next());
		i = pstmts.values().iterator();
		while (i.hasNext())
			close((PreparedStatement)i.next());
		close(stmt);
		stmt = null;
		calls.clear();
		pstmts.clear();
		resultsets.clear();
	}
	
	public void close() {
		subClose();
		close(_con);
	}
		
	public int insert(Table table,Column primarykeys[], Object[] data) throws SQLException
	{
		return insert(sqlHandler.sqlInsert(table,primarykeys),primarykeys,data);
	}

	public int insert(Table table,Column primarykeys[], Object[] data, int retrieveIndex) throws SQLException
	{
		return insert(sqlHandler.sqlInsert(table,primarykeys),primarykeys,data, retrieveIndex);
	}

	public int insert(String sql,Column primarykeys[], Object[] data) throws SQLException
	{
		PreparedStatement pstmt = prepareStatement(sql);
		setInput(pstmt, primarykeys , data, 1);
		return pstmt.executeUpdate();
	}

	public int insert(String sql, Column primarykeys[], Object[] data, int retrieveIndex) throws SQLException
	{
		PreparedStatement pstmt = prepareStatement(sql);
		setInput(pstmt, primarykeys , data, 1);
		int c = pstmt.executeUpdate();
		// The generated key is read only when exactly one row was inserted. It is written into the
		// caller's data array at retrieveIndex.
		if (c == 1) {
			ResultSet key = pstmt.getGeneratedKeys();
			if (key.next()) 
		        data[retrieveIndex] = key.getObject(1);
		}
		return c;
	}
	
	//update all columns where key columns = key values
	public int update(Table table,Column columns[], Object[] data,
			Column keys[], Object[] keysvalues) throws SQLException {
		return update(sqlHandler.sqlUpdate(table,columns,keys,null,null), columns, data, keys, keysvalues);
	}

	public int update(Table table,Column columns[], Object[] data,
			Column keys[], Object[] keysvalues,
			String extraTable[], String extraWhere) throws SQLException {
		return update(sqlHandler.sqlUpdate(table,columns,keys,extraTable,extraWhere), columns, data, keys, keysvalues);
	}

	public int update(String sql,
			Column columns[], Object[] data,
			Column keys[], Object[] keysvalues) throws SQLException {
			
		PreparedStatement pstmt = prepareStatement(sql);
		setInput(pstmt, columns, data, 1);
		// Key parameters are numbered after the column parameters. With 3 columns the first key
		// binds to index 4.
		if (keys != null)
			setInput(pstmt, keys, keysvalues, columns.length+1);
		return pstmt.executeUpdate();
	}
	
	//update all columns where key column = key value
	public int update(Table table,Column columns[], Object[] data,
			Column key, Object keysvalue) throws SQLException {
		return update(sqlHandler.sqlUpdate(table,columns,key,null,null), columns, data, key, keysvalue);
	}

	public int update(Table table,Column columns[], Object[] data,
			Column key, Object keysvalue,
			String extraTable, String extraWhere) throws SQLException {
		return update(sqlHandler.sqlUpdate(table,columns,key,extraTable,extraWhere), columns, data, key, keysvalue);
	}

	public int update(String sql,
			Column columns[], Object[] data,
			Column key, Object keysvalue) throws SQLException {
			
		PreparedStatement pstmt = prepareStatement(sql);
		setInput(pstmt, columns, data, 1);
		// The single key value binds right after the columns, at index columns.length+1.
		setValue(pstmt, key.getType(), keysvalue, columns.length+1);
		return pstmt.executeUpdate();
	}
	
	public ResultSet select(Table table, 
			Column notNullcolumns[], 
			Column keys[], Object[] keysvalues) throws SQLException
	{
		return select(sqlHandler.sqlSelect(table, notNullcolumns, keys,null,null), notNullcolumns, keys, keysvalues);
	}

	public ResultSet select(Table table, 
			Column notNullcolumns[], 
			Column keys[], Object[] keysvalues,
			String[] extraTable,
			String extraWhere) throws SQLException
	{
		return select(sqlHandler.sqlSelect(table, notNullcolumns, keys,extraTable,extraWhere), notNullcolumns, keys, keysvalues);
	}
	
	public ResultSet select(String sql, Type params[], Object[] keysvalues) throws SQLException
	{
		PreparedStatement pstmt = prepareStatement(sql);
		// With null params the SQL must contain no placeholders.
		if (params != null) {
			setInput(pstmt, params, keysvalues, 1);
		}
		return pstmt.executeQuery();
	}
	
	public ResultSet select(String sql, Column notNullcolumns[], 
			Column keys[], Object[] keysvalues) throws SQLException
	{
		PreparedStatement pstmt = prepareStatement(sql);
		if (keys != null) {
			setInput(pstmt, keys, keysvalues, 1);
		}
		return pstmt.executeQuery();
	}
	
	public ResultSet select(Table table, 
			Column notNullcolumns[], 
			Column key, Object keysvalue) throws SQLException
	{
		return select(sqlHandler.sqlSelect(table, notNullcolumns, key,null,null), notNullcolumns, key, keysvalue);
	}

	public ResultSet select(Table table, 
			Column notNullcolumns[], 
			Column key, Object keysvalue,
			String extraTable, String extraWhere) throws SQLException
	{
		return select(sqlHandler.sqlSelect(table, notNullcolumns, key,extraTable,extraWhere), notNullcolumns, key, keysvalue);
	}
	
	public ResultSet select(String sql, Column notNullcolumns[], 
			Column key, Object keysvalue) throws SQLException
	{
		PreparedStatement pstmt = prepareStatement(sql);
		setValue(pstmt, key.getType(), keysvalue, 1);
		return pstmt.executeQuery();
	}
	
	//delete where key columns = key values
	public int delete(Table table, Column keys[], Object[] keysvalues) throws SQLException
	{
		return delete(sqlHandler.sqlDelete(table, keys,null,null), keys, keysvalues);
	}

	//delete where key columns = key values
	public int delete(Table table, Column keys[], Object[] keysvalues,
			String extraTable[], String extraWhere) throws SQLException
	{
		return delete(sqlHandler.sqlDelete(table, keys, extraTable,extraWhere), keys, keysvalues);
	}

	public int delete(String sql, Column keys[], Object[] keysvalues) throws SQLException
	{
			
		PreparedStatement pstmt = prepareStatement(sql);
		if (keys != null)
			setInput(pstmt, keys, keysvalues, 1);
		return pstmt.executeUpdate();
	}
	
	public int delete(Table table, Column keys, Object keysvalues) throws SQLException
	{
		return delete(sqlHandler.sqlDelete(table, keys, null,null), keys, keysvalues);
	}

	public int delete(Table table, Column keys, Object keysvalue,
			String extraTable, String extraWhere) throws SQLException
	{
		return delete(sqlHandler.sqlDelete(table, keys,extraTable,extraWhere), keys, keysvalue);
	}

	public int delete(String sql, Column keys, Object keysvalue) throws SQLException
	{
			
		PreparedStatement pstmt = prepareStatement(sql);
		setValue(pstmt, keys.getType(), keysvalue, 1);
		return pstmt.executeUpdate();
	}

	/**
	 * Returns -1 instead of a row count when the drop fails and ignoreError is true.
	 */
	public int drop(Table table, boolean ignoreError) throws SQLException
	{
		try {
			return drop(table);
		} catch (SQLException e) {
			if (!ignoreError)
				throw e;
			return -1;
		}
	}

	public int drop(Table table) throws SQLException
	{
		String sqlStr=sqlHandler.sqlDropTable(table);
		if (LOG.isDebugEnabled())
			LOG.debug(sqlStr);
		return createStatement().executeUpdate(sqlStr);
	}

	public int create(Table table, boolean ignoreError) throws SQLException
	{
		try {
			return create(table);
		} catch (SQLException e) {
			if (!ignoreError)
				throw e;
			return -1;
		}
	}

	public int create(Table table) throws SQLException
	{
		String sqlStr=sqlHandler.sqlCreateTable(table);
		if (LOG.isDebugEnabled())
			LOG.debug(sqlStr);
		return createStatement().executeUpdate(sqlStr);
	}
		
	/**
	 * Binds data[i] to JDBC index start+i, which is 1-based. data must be at least as long as
	 * columns.
	 */
	private static void setInput(PreparedStatement pstmt, 
			Column columns[], 
			Object data[],
			int start)
	throws SQLException
	{
		for (int i=0; i< columns.length; i++) {
			setValue(pstmt, columns[i].getType(), data[i], start+i);
		}
	}

	private static void setInput(PreparedStatement pstmt, 
			Type columns[], 
			Object data[], 
			int start)
			throws SQLException
	{
		for (int i=0; i< columns.length; i++) {
			setValue(pstmt, columns[i], data[i], start+i);
		}
	}
		
	private static void setValue(PreparedStatement pstmt, Type type, Object data, int i)
	throws SQLException
	{
		// A null needs the column's type code, taken from type.getType(), because setNull cannot
		// infer the type from a value.
		if (data == null) 
			pstmt.setNull(i,type.getType());
		else
			pstmt.setObject(i,data);
	}
	
	
	private static void close(PreparedStatement pstmt) {
		if (pstmt != null) {
			try {
				pstmt.close();
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	private static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	private static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	private static void close(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * The default factory used by Local.get(). It must be set before that call, or get(Factory)
	 * fails on a null factory.
	 */
	public static Factory DBMF = null;
	
	/**
	 * Returns null when the connection is closed and there is no producer to reopen it.
	 */
	private Connection get_con() throws SQLException {
		if (_con.isClosed()) {
			if (producer != null)
				_con = producer.getConnection();
			else return null;
		}
		return _con;
	}
	
	public interface Factory {
		public DBManager getDBManager() throws DAOException;
	}
	
	/**
	 * Holds at most one DBManager per thread.
	 */
	public static final class Local {
		private static ThreadLocal local = new ThreadLocal();
		
		public static void set(DBManager m) {
			local.set(m);
		}
		public static DBManager get() throws DAOException {
			return get(DBMF);
		}
		public static DBManager get(Factory manager) throws DAOException {
			if (local == null)
				local = new ThreadLocal();
			DBManager m = (DBManager)local.get();
			try {
				// A cached manager is reused while its connection is open or can be reopened.
				// Otherwise the slot is cleared and null is returned instead of asking the
				// factory.
				if (m != null) {
					if (m.get_con() != null) return m;
					else {local.set(null);return null;}
				}
			} catch (SQLException e) {e.printStackTrace();}
			m = manager.getDBManager();
			local.set(m);
			return m;
		}
		
		/**
		 * Closes the thread's manager together with its connection, and empties the slot so the
		 * next get() asks the factory.
		 */
		public static void close() throws DAOException {
			DBManager m = (DBManager)local.get();
			if (m != null) m.close();
			local.set(null);
		}
	}
}
