/*
 * Runs DBManager against embedded in-memory Derby through a full table lifecycle, generated keys,
 * thread-local managers from a factory, connection producers and the DBMS helpers, then checks
 * Table and Constraints lookups. Tables are built from three shared Column constants, and count()
 * drains a ResultSet to count its rows. Several tests use the same database "dbm", so each drops
 * the tables it makes.
 */
package mm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Test;

public class DBManagerTest {
    static final String URL = "jdbc:derby:memory:dbm;create=true";

    /**
     * The same Column instances go into every table built here, which matters because the lookups
     * below compare by identity.
     */
    static final Column ID = new Column("id", new Type(Types.INTEGER, 0, 0));
    static final Column NAME = new Column("name", new Type(Types.VARCHAR, 20, 0));
    /**
     * DECIMAL(8,2) holds up to eight digits, two after the point, such as 1.50.
     */
    static final Column PRICE = new Column("price", new Type(Types.DECIMAL, 8, 2));

    static Table table(String name) {
        Table t = new Table(name);
        t.setColumns(new Column[] {ID, NAME, PRICE});
        return t;
    }

    static int count(ResultSet rs) throws SQLException {
        int n = 0;
        while (rs.next()) n++;
        return n;
    }

    @Test
    public void createInsertSelectUpdateDeleteDrop() throws Exception {
        DBManager db = DBManager.newInstance(URL, null, null);
        Table t = table("item");
        // drop(t, true) does not fail when item is absent, which clears anything left from an
        // earlier run in this JVM.
        db.drop(t, true);
        // A fresh create returns 0. create(t, true) on the existing table returns -1 instead of
        // throwing.
        assertEquals(0, db.create(t));
        assertEquals(-1, db.create(t, true));
        assertEquals(1, db.insert(t, t.getColumns(), new Object[] {1, "one", new java.math.BigDecimal("1.50")}));
        // Only id and name are given, name bound as null; price is left out.
        assertEquals(1, db.insert(t, new Column[] {ID, NAME}, new Object[] {2, null}));

        ResultSet rs = db.select(t, new Column[] {NAME}, ID, 1);
        assertTrue(rs.next());
        assertEquals("one", rs.getString(1));
        // Both key columns must match, so exactly one row is found.
        assertEquals(1, count(db.select(t, null, new Column[] {ID, NAME}, new Object[] {1, "one"})));
        // Raw SQL takes one Type per parameter. id > 0 returns both rows in id order, and the
        // second row's name is null.
        rs = db.select("SELECT name FROM item WHERE id > ? ORDER BY id", new Type[] {ID.getType()}, new Object[] {0});
        assertTrue(rs.next() && rs.next());
        assertNull(rs.getString(1));

        assertEquals(1, db.update(t, new Column[] {NAME}, new Object[] {"two"}, ID, 2));
        // With no key columns, every row is updated, giving 2.
        assertEquals(2, db.update(t, new Column[] {PRICE}, new Object[] {null}, (Column[]) null, null));
        assertEquals(1, db.delete(t, ID, 1));
        assertEquals(1, db.delete(t, new Column[] {NAME}, new Object[] {"two"}));
        // With no condition, the select counts all remaining rows: none are left.
        assertEquals(0, count(db.select(t, null, (Column[]) null, null)));
        PreparedStatement first = db.prepareStatement("SELECT id FROM item"), second = db.prepareStatement("SELECT id FROM item");
        // subClose closes both prepared statements while the connection stays usable, as the drop
        // below shows.
        db.subClose();
        assertTrue(first.isClosed() && second.isClosed());
        assertEquals(0, db.drop(t));
        try {
            // Dropping a missing table without the flag must throw SQLException.
            db.drop(t);
            fail();
        } catch (SQLException expected) {
        }
        db.close();
        // a closed connection is opened again through the producer
        assertEquals(0, db.create(t));
        db.drop(t);
        db.close();
    }

    @Test
    public void insertGivesTheGeneratedKey() throws Exception {
        DBManager db = DBManager.newInstance(URL, null, null);
        // Derby fills the identity column itself.
        db.createStatement().executeUpdate("CREATE TABLE gen (id INT GENERATED ALWAYS AS IDENTITY, name VARCHAR(20))");
        try {
            String sql = "INSERT INTO gen (name) VALUES (?)";
            Object[] a = {"a", null}, b = {"b", null};
            // The trailing 1 makes insert write the generated key into slot 1 of the values array,
            // the null placeholder, so each array ends up with its own id.
            assertEquals(1, db.insert(sql, new Column[] {NAME}, a, 1));
            assertEquals(1, db.insert(sql, new Column[] {NAME}, b, 1));
            assertNotNull(a[1]);
            assertNotNull(b[1]);
            assertNotEquals(a[1], b[1]);
        } finally {
            db.createStatement().executeUpdate("DROP TABLE gen");
            db.close();
        }
    }

    @Test
    public void localManagersComeFromTheFactory() throws Exception {
        // A one-element array serves as a counter the anonymous factory can change, since captured
        // locals must be effectively final.
        final int[] made = {0};
        DBManager.Factory f = new DBManager.Factory() {
            public DBManager getDBManager() throws DAOException {
                made[0]++;
                try {
                    return DBManager.newInstance(URL, null, null);
                } catch (SQLException e) {
                    throw new DAOException("no manager", e);
                }
            }
        };
        DBManager m = DBManager.Local.get(f);
        // A second get on the same thread returns the cached manager without calling the factory.
        assertSame(m, DBManager.Local.get(f));
        DBManager.Local.close();
        // close drops the thread's manager, so the next get calls the factory again, bringing made
        // to 2.
        assertNotSame(m, DBManager.Local.get(f));
        assertEquals(2, made[0]);
        // Closing again leaves no manager on the thread for later tests.
        DBManager.Local.close();
    }

    @Test
    public void producersAndKinds() throws Exception {
        // Producers are cached per URL and credentials: the same triple gives the same instance,
        // and other credentials give another.
        assertSame(ConnectionProducer.BasicProducer.getProducer(URL, null, null), ConnectionProducer.BasicProducer.getProducer(URL, null, null));
        assertNotSame(ConnectionProducer.BasicProducer.getProducer(URL, "u", "p"), ConnectionProducer.BasicProducer.getProducer(URL, null, null));
        try {
            // An unknown prefix makes getDBMSForURL throw, while loadDriverForURL below returns
            // quietly.
            DBMS.getDBMSForURL("jdbc:nothing:x");
            fail();
        } catch (RuntimeException expected) {
        }
        DBMS.loadDriverForURL("jdbc:nothing:x");

        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName("memory:ds");
        ds.setCreateDatabase("create");
        // A DataSource-based manager has its kind passed in explicitly.
        DBManager db = DBManager.newInstance(ds, DBMS.DERBY);
        Table t = table("viads");
        assertEquals(0, db.create(t));
        db.drop(t);
        db.close();

        Timestamp ts = Timestamp.valueOf("2020-01-02 03:04:05.0");
        // sqlDate gives each kind's own literal: DERBY uses a JDBC ts escape, MYSQL a quoted digit
        // string, ORACLE a TO_DATE call.
        assertEquals("{ts '2020-01-02 03:04:05.0'}", DBMS.DERBY.sqlDate(ts));
        assertEquals("'20200102030405'", DBMS.MYSQL.sqlDate(ts));
        assertEquals("TO_DATE('2020-01-02 03:04:05', 'yyyy-mm-dd hh24:mi:ss' )", DBMS.ORACLE.sqlDate(ts));
        assertEquals("jdbc:derby:x", DBMS.DERBY.buildURL("x"));
    }

    @Test
    public void constraintsAndTableLookups() {
        Table t = table("t");
        assertSame(NAME, t.getColumn("name"));
        // Column names are matched case-sensitively.
        assertNull(t.getColumn("NAME"));
        assertEquals(2, t.getColumnIndex("price"));
        // Lookup by Column is by identity: a new column with the same name and type gives -1, the
        // shared ID gives 0. Lookup by the name "price" gives 2.
        assertEquals(-1, t.getColumnIndex(new Column("id", ID.getType())));
        assertEquals(0, t.getColumnIndex(ID));

        Constraints c = new Constraints();
        c.setNotNull(ID);
        c.setDefault(NAME, "x");
        assertTrue(c.isNotNull(ID));
        // isNotNull also compares by identity.
        assertFalse(c.isNotNull(new Column("id", ID.getType())));
        assertEquals("x", c.getDefault(NAME));
        c.setUnique(new Column[] {ID});
        c.setUnique(new Column[] {ID});
        // The same unique set added twice is kept twice; duplicates are not merged.
        assertEquals(2, c.getUniques().size());
    }
}
