/*
 * Implemented by schema objects that write their own SQL fragment into a Context.
 */
package mm.db.sql;

import java.sql.SQLException;

public interface Element {

    public void toSQL(Context context)
    throws SQLException;

}
