/*
 * Checks that DBMS.getDBMSForURL picks the database kind from the JDBC URL prefix, returning the
 * shared constants themselves, as assertSame requires, for hsqldb, derby and mysql URLs.
 */
package mm.db;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DBMSTest {

    @Test
    public void urlPrefixGivesTheKind() {
        assertSame(DBMS.HYPERSONIC, DBMS.getDBMSForURL("jdbc:hsqldb:mem:x"));
        assertSame(DBMS.DERBY, DBMS.getDBMSForURL("jdbc:derby:memory:x"));
        assertSame(DBMS.MYSQL, DBMS.getDBMSForURL("jdbc:mysql://h/db"));
    }
}
