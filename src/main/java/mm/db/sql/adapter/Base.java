/*
 * Generic SQL dialect that builds SQL text fragments (casts, literals, functions, DROP INDEX) as
 * strings and maps column types to SQL type names. Each dialect is used through one shared static
 * instance, and subclasses override only the methods whose SQL differs. sqlType and sqlCast both
 * rely on getDefaultTypeString, which accepts only six JDBC types and throws for all others.
 * Subclasses first reduce unsupported types in convertType, then fall back to this class's type
 * naming.
 */
package mm.db.sql.adapter;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import mm.db.Type;
import mm.db.sql.Adapter;
import mm.db.util.Messages;

public class Base extends Object implements Adapter {

  /**
   * Shared instance; the protected constructor lets subclasses create their own singletons.
   */
  public static final Base INSTANCE = new Base();

  protected Base() {
  }

  /*
  *   Generate SQL
  */

  public void convertType(Type type) throws SQLException {
    // Re-applies the type's own values unchanged; subclass versions remap the type first and then
    // end with this same call.
    type.update(type.getType(),
                type.getPrecision(),
                type.getScale());
  }

  public String sqlStringConcatenation(String e1, String e2) {
    return e1+" || "+e2;
  }

  /**
  *   A string constant may need an escape.
  */
  public String sqlStringConstant(String s) {
    return s;
  }

  /**
  *   Return the SQL type string.
  */
  public String sqlType(Type type) throws SQLException {
    return getDefaultTypeString(type);
  }

  /**
  *   Convert the SQLDate SQL string (YYYY-MM-DD) to a JDBC timestamp escape literal
  */
  public String sqlDateConstant(String sqlDate) {
    // Date.valueOf rejects text not in yyyy-[m]m-[d]d form, and the toString round trip zero-pads
    // a one-digit month or day.
    Date date = Date.valueOf(sqlDate);
    String dateString = date.toString();
    // Midnight is appended so that a plain date becomes a JDBC timestamp escape.
    return "{ts '"+dateString+" 00:00:00.0'}";
  }

  /**
  *   Convert the SQLTimestamp SQL string to a JDBC timestamp escape literal
  */
  public String sqlTimestampConstant(String sqlTimestamp) {
    // Timestamp.valueOf requires a time part and throws IllegalArgumentException otherwise;
    // toString always prints at least one fractional digit.
    Timestamp timestamp = Timestamp.valueOf(sqlTimestamp);
    String ts = timestamp.toString();
    return "{ts '"+ts+"'}";
  }

  /**
  *   Convert a binary string to binary string constant
  */
  public String sqlBinaryConstant(String chars) {
    return "X'"+chars+"'";
  }

  public String sqlCast(String expr, Type type) throws SQLException {
    // sqlType is called virtually, so a subclass's type names appear inside the cast.
    String typeString = sqlType(type);
    return "CAST("+expr+" AS "+typeString+")";
  }

  public String sqlLength(String expression) throws SQLException {
    return "LENGTH("+expression+")";
  }

  public String sqlMod(String exp1, String exp2) throws SQLException {
    return "MOD("+exp1+","+exp2+")";
  }

  public String sqlNow() throws SQLException {
    return "NOW()";
  }

  public String sqlDefaultLikeEscape() {
    // An empty result means no ESCAPE clause is written.
    return "";
  }

  public String sqlDropIndex(String tableName, String indexName) {
    // The index name is qualified with its table name.
    return("DROP INDEX "+tableName+"."+indexName);
  }

  public String sqlNullConstant() {
    return "NULL";
  }

  public boolean needExplicitIndexOnForeignKey() {
    return false;
  }

  public boolean supportsAnsiJoinSyntax() {
    return true;
  }

  public static String getDefaultTypeString(Type type) throws SQLException {
    String typeString;
    int jdbcType = type.getType();
    String jdbcTypeString = Type.type2string(jdbcType);
    // VARCHAR gets its precision and DECIMAL gets precision and scale, so DECIMAL with precision
    // 10 and scale 2 becomes the Type.type2string name followed by (10,2).
    switch(jdbcType) {
    case Types.INTEGER:
    case Types.TIMESTAMP:
    case Types.CLOB:
    case Types.BLOB:
      typeString = jdbcTypeString;
      break;
    case Types.VARCHAR:
      typeString = jdbcTypeString+"("+type.getPrecision()+")";
      break;
    case Types.DECIMAL:
      typeString = jdbcTypeString+"("+type.getPrecision()+","+type.getScale()+")";
      break;
    default:
      // Any other type code, such as DATE, is rejected here unless a subclass handles it first.
      throw Messages.getGeneralException("datatype:"+jdbcType);
    }
    return typeString;
  }

}
