/*
 * Checks the exact SQL text, spacing included, that SQLHandler and the toSQL methods of Column,
 * Type and the Table key classes produce. Table statements come from SQLHandler.getInstance for a
 * DBMS, while single parts append to a Context, which may carry a dialect adapter. The last test
 * also runs generated foreign-key text on an in-memory Derby database, so a real engine parses it.
 */
package mm.db.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import mm.db.Column;
import mm.db.DBMS;
import mm.db.Table;
import mm.db.Type;
import mm.db.sql.adapter.MySQL;

import org.junit.Test;

public class SQLHandlerTest {

    @Test
    public void createTableWritesTheColumnTypes() throws SQLException {
        Table t = new Table("item");
        t.setColumns(new Column[] {
            new Column("id", new Type(Types.INTEGER, 0, 0)),
            new Column("name", new Type(Types.VARCHAR, 40, 0)),
            new Column("price", new Type(Types.DECIMAL, 10, 2)) });
        // Each column is followed by a space, hence the space before every comma; precision 40
        // gives VARCHAR(40), precision 10 and scale 2 give DECIMAL(10,2), and INTEGER shows
        // neither number.
        assertEquals("CREATE TABLE item(id INTEGER , name VARCHAR(40) , price DECIMAL(10,2) )",
            SQLHandler.getInstance(DBMS.DERBY).sqlCreateTable(t));
    }

    @Test
    public void unsupportedTypeIsAnSQLException() {
        Table t = new Table("item");
        t.setColumns(new Column[] {new Column("flag", new Type(Types.BOOLEAN, 0, 0))});
        try {
            SQLHandler.getInstance(DBMS.DERBY).sqlCreateTable(t);
            // Reached only if no exception was thrown; BOOLEAN has no Derby type here, and the
            // expected message ends with its numeric JDBC type code.
            fail();
        } catch (SQLException e) {
            assertEquals("General error: datatype:" + Types.BOOLEAN, e.getMessage());
        }
    }

    @Test
    public void columnWritesItsTypeThroughTheContext() throws SQLException {
        Column c = new Column("name", new Type(Types.VARCHAR, 8, 0));
        c.setNotNull(true);
        Context ctx = new Context();
        c.toSQL(ctx);
        assertEquals("name VARCHAR(8) NOT NULL ", ctx.getSQL());
        // A Context built with the MySQL adapter writes that dialect's type names, so BLOB becomes
        // MEDIUMBLOB.
        ctx = new Context(MySQL.INSTANCE);
        new Type(Types.BLOB, 0, 0).toSQL(ctx);
        assertEquals("MEDIUMBLOB", ctx.getSQL());
    }

    @Test
    public void keysAndAddedColumnsNameTheirColumns() throws Exception {
        Column a = new Column("a", new Type(Types.INTEGER, 0, 0)), b = new Column("b", new Type(Types.INTEGER, 0, 0));
        Table p = new Table("p");
        Context ctx = new Context();
        new Table.ForeignKey(new Column[] {a, b}, p, new Column[] {a, b}).toSQL(ctx);
        assertEquals("FOREIGN KEY (a,b) REFERENCES p (a,b)", ctx.getSQL());
        ctx = new Context();
        new Table.Index(new Column[] {a, b}).toSQL(ctx);
        assertEquals("KEY (a,b)", ctx.getSQL());
        assertEquals("ALTER TABLE p ADD COLUMN (b INTEGER)", SQLHandler.getInstance(DBMS.DERBY).sqlAddColumn(p, b));

        ctx = new Context();
        // A fresh Context holds only the foreign-key clause, which Derby then checks against the
        // composite primary key of p.
        new Table.ForeignKey(new Column[] {a, b}, p, new Column[] {a, b}).toSQL(ctx);
        try (Connection con = DriverManager.getConnection("jdbc:derby:memory:fk;create=true");
             Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE p (a INT NOT NULL, b INT NOT NULL, PRIMARY KEY (a,b))");
            st.executeUpdate("CREATE TABLE c (a INT, b INT, " + ctx.getSQL() + ")");
        }
    }
}
