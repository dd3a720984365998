package mm.db.util;

import java.sql.SQLException;

/**
 * The exceptions the SQL layer reports.
 */
public class Messages {

    public static SQLException getGeneralException(String message) {
        return new SQLException("General error: " + message);
    }
}
