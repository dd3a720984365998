/*
 * Maps the users table to User objects and serves them to Spring Security as a UserDetailsService.
 * The static block attaches the column list to the shared USERS table when the class loads. The
 * constructor creates the table if it is missing, getUser selects one row by uid, and
 * loadUserByUsername turns absent rows and SQL failures into UsernameNotFoundException. Each
 * database call holds the manager's monitor and ends with the base class's close() in a finally
 * block.
 */
package mm.app.security;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import mm.app.components.User;
import mm.db.Column;
import mm.db.DBMS;
import mm.db.DBManager;
import mm.db.Table;
import mm.db.Type;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The users table: one column per ApplicationUser field and the password of the sign-in. The
 * table is created when it is missing.
 */
public class UserDAO extends DBMS.BaseDAO implements UserDetailsService {

    public static final Table USERS = new Table("users");
    /**
     * UID is kept as its own constant because it serves both as a column and as the lookup key of
     * getUser.
     */
    static final Column UID = column("uid", 64);
    /**
     * This order fixes the SELECT column order, which getUser reads by position and passes
     * straight to the User constructor. Reordering here reorders the User fields.
     */
    static final Column[] COLUMNS = {
        column("type", 32), column("role", 32), column("huid", 64), UID,
        column("name", 128), column("img", 255), column("lang", 8), column("password", 128) };

    static {
        // This runs once at class load, before any DAO is built, so every instance sees the same
        // columns.
        USERS.setColumns(COLUMNS);
    }

    private static Column column(String name, int size) {
        // Every column is VARCHAR with scale 0; size is the maximum length, for example 64 for
        // uid.
        return new Column(name, new Type(Types.VARCHAR, size, 0));
    }

    public UserDAO(DBManager manager) throws SQLException {
        super(manager);
        // Holding the manager's monitor keeps this DAO's statements from interleaving with other
        // blocks that lock the same manager.
        synchronized (manager) {
            try {
                // The true flag tolerates an existing table: DBManagerTest shows create(t, true)
                // returns -1 there instead of throwing, so a second DAO leaves the table as it is.
                manager.create(USERS, true);
            } finally {
                close();
            }
        }
    }

    /**
     * The user with that uid, or null.
     */
    public User getUser(String uid) throws SQLException {
        synchronized (manager) {
            try {
                ResultSet rs = manager.select(USERS, COLUMNS, UID, uid);
                // Only the first row is read, so if several rows share a uid, the first one the
                // database returns wins.
                if (!rs.next()) return null;
                String[] v = new String[COLUMNS.length];
                for (int i = 0; i < v.length; i++)
                    v[i] = rs.getString(i + 1);
                return new User(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
            } finally {
                // The finally block also runs on the early null return.
                close();
            }
        }
    }

    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        User user;
        try {
            user = getUser(username);
        } catch (SQLException e) {
            // A database failure is reported as an unknown user, with the SQLException kept as the
            // cause.
            throw new UsernameNotFoundException(username, e);
        }
        if (user == null) throw new UsernameNotFoundException(username);
        return user;
    }
}
