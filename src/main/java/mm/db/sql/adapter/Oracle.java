/*
 * Oracle dialect built on Base. convertType maps NUMERIC to INTEGER or DECIMAL by its precision
 * and scale, and maps DATE to TIMESTAMP. sqlType writes TIMESTAMP back as DATE, so a timestamp
 * column is declared as Oracle DATE. Date and timestamp literals use TO_DATE with whole seconds,
 * and ANSI join support is reported through a field.
 */
package mm.db.sql.adapter;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import mm.db.Type;
import mm.db.sql.Adapter;

public class Oracle extends Base implements Adapter {

  public static final Oracle INSTANCE = new Oracle();

  protected Oracle() {
  }


  /**
   * Starts false and is what supportsAnsiJoinSyntax returns.
   */
  private boolean mSupportsAnsiJoinSyntax = false;

  /*
  *   Generate SQL
  */

  public void convertType(Type type) throws SQLException {
    int precision = type.getPrecision();
    int scale = type.getScale();
    String typeString = "?????????????";
    switch (type.getType()) {
    case Types.OTHER:
      if (typeString.equals("BLOB")) {
        type.update(Types.BLOB, precision, scale);
      }
      if (typeString.equals("CLOB")) {
        type.update(Types.CLOB, precision, scale);
      }
      break;
    case Types.NUMERIC:
      // NUMERIC with precision 38 and scale 0, or 0 and 0, becomes INTEGER; precision 10 and scale
      // 2 instead becomes DECIMAL keeping 10 and 2.
      if (precision==38 && scale==0 //NUMBER
            || precision==0 && scale ==0) { //NUMBER
        type.update(Types.INTEGER, 0, 0);
      } else {
        type.update(Types.DECIMAL, precision, scale);
      }
      break;
    case Types.DATE:
      // DATE becomes TIMESTAMP, which sqlType renders as DATE again.
      type.update(Types.TIMESTAMP,0,0);
      break;
    case Types.DECIMAL:
      if (typeString.equals("NUMBER") && precision==22 && scale ==0) {
        type.update(Types.INTEGER,0,0);
      }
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
      case Types.TIMESTAMP:
        // Timestamps are declared as DATE.
        return("DATE");
      default:
        return getDefaultTypeString(type);
    }
  }

  public String sqlBinaryConstant(String chars) {
    // The characters are passed to HEXTORAW as a quoted string.
    return "HEXTORAW('"+chars+"')";
  }

  public String sqlNow() throws SQLException {
    return "SYSDATE";
  }


  public String sqlDateConstant(String sqlDate) {
    Date date = Date.valueOf(sqlDate);
    String dateString = date.toString();
    // Midnight is added so the text matches the format mask.
    return "TO_DATE('"+dateString+" 00:00:00"+
             "', 'YYYY-MM-DD HH24:MI:SS')";
  }

  public String sqlTimestampConstant(String sqlTimestamp) {
    Timestamp timestamp = Timestamp.valueOf(sqlTimestamp);
    String ts = timestamp.toString();
    // The fraction is cut because the mask has no fractional seconds, so 12:30:45.5 becomes
    // 12:30:45.
    int index = ts.indexOf('.');
    if (index != -1) {
      ts = ts.substring(0,index);
    }
    return "TO_DATE('"+ts+
           "', 'YYYY-MM-DD HH24:MI:SS')";
  }


  public String sqlDefaultLikeEscape() {
    return "ESCAPE '\\'";
  }

  public boolean supportsAnsiJoinSyntax() {
    return mSupportsAnsiJoinSyntax;
  }

  public String sqlDropIndex(String tableName, String indexName) {
    return "DROP INDEX "+indexName;
  }
}
