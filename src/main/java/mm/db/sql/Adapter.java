package mm.db.sql;

import java.sql.SQLException;

import mm.db.Type;

/**
 * Turns generic types and values into DBMS-specific SQL fragments. Each method returns text meant
 * to be spliced into a statement rather than run on its own.
 */
public interface Adapter {

    void convertType(Type type) throws SQLException;

    /**
     * Return sql string expression of string concatenation.
     * 
     * @param c1
     * @param c2
     * @return
     */
    public String sqlStringConcatenation(final String c1, final String c2);

    /**
     * Convert a column <b>value</b> to sql string constant.
     * 
     * @param value
     * @return
     */
    public String sqlStringConstant(String value);

    /**
     * Convert a data type to a specific sql string that can be accepted by the
     * <b>DBMS</b>.
     * 
     * @param type
     * @return
     */
    public String sqlType(Type type)
    throws SQLException;

    public String sqlDateConstant(String value);

    public String sqlTimestampConstant(String value);

    /**
     * Be careful all thing you give here have to be string-look, but the type will be
     * byte array. <b>Only used for initializing.</b>
     * 
     * @param value
     */
    public String sqlBinaryConstant(String value);

    public String sqlCast(String value, Type targetType)
    throws SQLException;

    public String sqlLength(String value)
    throws SQLException;

    public String sqlMod(String dividend, String divisor)
    throws SQLException;

    public String sqlNow()
    throws SQLException;

    public String sqlDefaultLikeEscape();

    /**
     * Drop index sql string. <br>
     * Note: The <b>indexName</b> may not defined when creating this index, so did the
     * <b>tableName</b>, as a result, if you want to drop some text or link information,
     * you should give a exact table name and index name, rather than null.
     * 
     * @param indexName
     * @param tableName
     * @return
     */
    public String sqlDropIndex(String indexName, String tableName);

    public String sqlNullConstant();

    /**
     * Lets callers choose between ANSI JOIN syntax and another join form for the target DBMS.
     */
    public boolean supportsAnsiJoinSyntax();

    /**
     * This will require those foreign keys in other table referencing primary keys to be stored or
     * indexed.
     * 
     * @return
     */
    public boolean needExplicitIndexOnForeignKey();

    static class Factory {
    }
}
