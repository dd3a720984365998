/*
 * SQL Server dialect built on Base. convertType turns long binary and long character columns into
 * LOBs, which sqlType names IMAGE and TEXT. Concatenation, length, modulo and the current time use
 * SQL Server's own operators and functions.
 */
package mm.db.sql.adapter;

import java.sql.SQLException;
import java.sql.Types;

import mm.db.Type;
import mm.db.sql.Adapter;

public class SQLServer extends Base implements Adapter {

  public static final SQLServer INSTANCE = new SQLServer();

  protected SQLServer() {
  }


  /*
  *   Generate SQL
  */

  public String sqlStringConcatenation(String e1, String e2) {
    // SQL Server joins strings with + instead of ||.
    return e1+" + "+e2;
  }

  public void convertType(Type type) throws SQLException {
    // Same remapping as DB2: long types become LOBs with zero precision and scale.
    switch (type.getType()) {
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
        // LOB sizes are ignored, since IMAGE and TEXT take no length.
        return "IMAGE";
      case Types.CLOB:
        return "TEXT";
      default:
        return getDefaultTypeString(type);
    }
  }

  public String sqlBinaryConstant(String chars) {
    return "0x"+chars;
  }

  public String sqlLength(String expression) throws SQLException {
    return "LEN("+expression+")";
  }

  public String sqlMod(String exp1, String exp2) throws SQLException {
    // Each operand is wrapped in parentheses, so a+b and c give ((a+b)%(c)) rather than a+b%c.
    return "(("+exp1+")%("+exp2+"))";
  }

  public String sqlNow() throws SQLException {
    return "GETDATE()";
  }

  public String sqlDefaultLikeEscape() {
    return "ESCAPE '\\'";
  }

}
