/*
 * MySQL dialect built on Base. convertType narrows BIGINT, CHAR, DOUBLE and the binary and long
 * types to ones that getDefaultTypeString or sqlType can name. sqlType renders LOBs as MEDIUM
 * types. sqlCast replaces several casts with expressions, and string literals have their
 * backslashes doubled.
 */
package mm.db.sql.adapter;

import java.sql.SQLException;
import java.sql.Types;

import mm.db.Type;
import mm.db.sql.Adapter;

public class MySQL extends Base implements Adapter {

  public static final MySQL INSTANCE = new MySQL();

  protected MySQL() {
  }

  /*
  *   Generate SQL
  */

  public String sqlStringConstant(String s) {
    // The input must already include its enclosing quotes; those quotes are replaced, not copied.
    // For example, 'a\b' becomes 'a\\b', and input shorter than two characters yields ''.
    char[] chars = s.toCharArray();
    StringBuffer value = new StringBuffer();
    value.append("'");
    // the first and last characters are the enclosing quotes
    for(int i=1; i < chars.length-1; i++) {
      char ch = chars[i];
      if (ch == '\\') {
        // backslashes are doubled
        value.append(ch);
      }
      value.append(ch);
    }
    value.append("'");
    return value.toString();
  }

  public void convertType(Type type) throws SQLException {
    int precision = type.getPrecision();
    int scale = type.getScale();
    // BIGINT becomes INTEGER without precision, CHAR becomes VARCHAR and DOUBLE becomes DECIMAL
    // (both keeping precision and scale), and the binary and long types become zero-sized LOBs.
    switch (type.getType()) {
    case Types.BIGINT:
      type.update(Types.INTEGER, 0,0);
      break;
    case Types.CHAR:
      type.update(Types.VARCHAR,precision,scale);
      break;
    case Types.DOUBLE:
      type.update(Types.DECIMAL, precision, scale);
      break;
    case Types.BINARY:
    case Types.VARBINARY:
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

  public String sqlType(Type type)
                                            throws SQLException {
    switch (type.getType()) {
      case Types.BLOB:
        // LOBs map to MEDIUMBLOB and MEDIUMTEXT, ignoring precision.
        return "MEDIUMBLOB";
      case Types.CLOB:
        return "MEDIUMTEXT";
      default:
        return getDefaultTypeString(type);
    }
  }

  public String sqlBinaryConstant(String chars) {
    // The characters are placed after 0x unchanged, with no quotes.
    return "0x"+chars;
  }

  public String sqlCast(String expr, Type type) throws SQLException {
    // Default cast target: the Type.type2string name of the type.
    String castType=Type.type2string(type.getType());
    switch(type.getType()) {
      case Types.DECIMAL:
        // Decimal and integer conversion use arithmetic, adding 0.0 or 0, and VARCHAR uses a
        // one-argument CONCAT, so these cases never emit CAST.
        return "("+expr+"+0.0)";
      case Types.INTEGER:
        return "(("+expr+")+0)";
      case Types.VARCHAR:
        return "CONCAT("+expr+")";
      case Types.TIMESTAMP:
        // TIMESTAMP is the last case, so it needs no break and falls through to CAST with
        // DATETIME.
        castType = "DATETIME";
    }
    // Types not listed above are cast to their java.sql.Types name, such as DATE or CHAR.
    return "CAST("+expr+" AS "+castType+")";
  }

  public String sqlStringConcatenation(String e1, String e2) {
    return "CONCAT("+e1+","+e2+")";
  }

  public String sqlDropIndex(String tableName, String indexName) {
    // MySQL form names the table after ON.
    return ("DROP INDEX "+indexName+" ON "+tableName);
  }

  public boolean needExplicitIndexOnForeignKey() {
    // Returns true where Base returns false.
    return true;
  }

}
