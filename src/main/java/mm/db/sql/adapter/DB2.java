/*
 * DB2 dialect built on Base's defaults. convertType turns long binary and long character columns
 * into BLOB and CLOB, and sqlType then gives those LOBs a fixed size. sqlType also names the date
 * and time types itself, and casts to VARCHAR are rewritten.
 */
package mm.db.sql.adapter;

import java.sql.SQLException;
import java.sql.Types;

import mm.db.Type;
import mm.db.sql.Adapter;

public class DB2 extends Base implements Adapter {

  public static final DB2 INSTANCE = new DB2();

  protected DB2() {
  }

  /*
  *   Generate SQL
  */

  public void convertType(Type type) throws SQLException {
    int precision = type.getPrecision();
    int scale = type.getScale();
    int jdbcType = type.getType();
    // LONGVARBINARY and LONGVARCHAR become LOBs with precision and scale zeroed, because sqlType
    // ignores LOB sizes; every other type keeps its values.
    switch (jdbcType) {
      case Types.LONGVARBINARY:
        type.update(Types.BLOB, 0, 0);
        break;
      case Types.LONGVARCHAR:
        type.update(Types.CLOB, 0, 0);
        break;
      default:
        break;
    }
    type.update(type.getType(),
                type.getPrecision(),
                type.getScale());
  }

  /**
  *   DB2 specific type string
  *   @param type      column type
  */
  public String sqlType(Type type)
                                            throws SQLException {
    switch (type.getType()) {
      case Types.BLOB:
        // The LOB length is fixed whatever precision the type carries.
        return "BLOB(2000000)";
      case Types.CLOB:
        return "CLOB(2000000)";
      case Types.DATE:
        return "DATE";
      case Types.TIME:
        return "TIME";
      case Types.TIMESTAMP:
        return "TIMESTAMP";
      default:
        return getDefaultTypeString(type);
    }
  }

  public String sqlDropIndex(String tableName, String indexName) {
    // Only the index name is used, with no table.
    return "DROP INDEX "+indexName;
  }

  public String sqlBinaryConstant(String chars) {
    return "BLOB(X'"+chars+"')";
  }

  public String sqlNullConstant() {
    // NULLIF(1,1) evaluates to NULL and is used in place of the bare keyword.
    return "NULLIF(1,1)";
  }

  public String sqlCast(String expr, Type type) throws SQLException {
    switch(type.getType()) {
    case Types.VARCHAR:
      // The value passes through CHAR(254), and RTRIM strips the padding that CHAR adds; the
      // type's precision is ignored.
      return "RTRIM(CAST(CAST("+expr+" AS CHAR(254)) AS VARCHAR(255)))";
    default:
      String typeString = sqlType(type);
      return "CAST("+expr+" AS "+typeString+")";
    }
  }

  public String sqlNow() throws SQLException {
    return "CURRENT TIMESTAMP";
  }

  public String sqlDefaultLikeEscape() {
    // The Java literal holds one backslash, so the SQL reads ESCAPE '\'.
    return "ESCAPE '\\'";
  }

}
