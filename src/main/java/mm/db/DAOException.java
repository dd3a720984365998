package mm.db;

/**
 * Failure to get or release a DBManager (DBManager.Factory, DBManager.Local).
 */
public class DAOException extends Exception {

    public DAOException(String message, Throwable cause) {
        super(message, cause);
    }
}
