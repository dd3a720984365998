/*
 * Tests UserDAO against an in-memory Derby database and SecurityUtils.getLogin against the
 * thread's Spring security context. The DAO test writes a row by plain JDBC on the same URL and
 * reads it back through getUser. clear() resets the security context after each test, so an
 * authentication set here does not leak into later tests on the thread.
 */
package mm.app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.sql.DriverManager;

import mm.app.components.User;
import mm.db.DBManager;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityTest {
    /**
     * create=true makes Derby create the in-memory database on first connect. The DAO and the
     * direct connection share this URL, so they see the same tables.
     */
    static final String URL = "jdbc:derby:memory:users;create=true";

    @After
    public void clear() {
        SecurityContextHolder.clearContext();
    }

    @Test
    public void userDAOFindsAStoredUser() throws Exception {
        // The constructor creates the users table, so the plain INSERT below finds it.
        UserDAO dao = new UserDAO(DBManager.newInstance(URL, null, null));
        try (Connection c = DriverManager.getConnection(URL)) {
            c.createStatement().executeUpdate("INSERT INTO users(type, role, huid, uid, name, img, lang, password)"
                + " VALUES ('person', 'ROLE_USER', 'h1', 'ann', 'Ann', 'ann.png', 'en', 'pw')");
        }
        User u = dao.getUser("ann");
        // Joining all eight getters checks that each value landed in its own field; a swapped
        // constructor argument would show as swapped segments.
        assertEquals("person|ROLE_USER|h1|ann|Ann|ann.png|en|pw", u.getType() + "|" + u.getRole() + "|" + u.getHuid()
            + "|" + u.getUid() + "|" + u.getName() + "|" + u.getImg() + "|" + u.getLang() + "|" + u.getPassword());
        assertNull(dao.getUser("nobody"));
        // the table exists now: a second DAO leaves it as it is
        assertEquals("Ann", new UserDAO(dao.getManager()).getUser("ann").getName());
    }

    @Test
    public void getLoginIsThePrincipalOfTheAuthentication() {
        // With no authentication set, getLogin gives null.
        assertNull(SecurityUtils.getLogin());
        User u = new User("person", "ROLE_USER", "h", "bob", "Bob", null, "en", "pw");
        SecurityContextHolder.getContext().setAuthentication(
            new UsernamePasswordAuthenticationToken(u, null, u.getAuthorities()));
        assertSame(u, SecurityUtils.getLogin());
    }
}
