package mm.db.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Types;

import mm.db.Column;
import mm.db.DBMS;
import mm.db.Table;
import mm.db.Type;

import org.junit.Test;

public class SQLHandlerTest {

    @Test
    public void createTableWritesTheColumnTypes() throws SQLException {
        Table t = new Table("item");
        t.setColumns(new Column[] {
            new Column("id", new Type(Types.INTEGER, 0, 0)),
            new Column("name", new Type(Types.VARCHAR, 40, 0)),
            new Column("price", new Type(Types.DECIMAL, 10, 2)) });
        assertEquals("CREATE TABLE item(id INTEGER , name VARCHAR(40) , price DECIMAL(10,2) )",
            SQLHandler.getInstance(DBMS.DERBY).sqlCreateTable(t));
    }

    @Test
    public void unsupportedTypeIsAnSQLException() {
        Table t = new Table("item");
        t.setColumns(new Column[] {new Column("flag", new Type(Types.BOOLEAN, 0, 0))});
        try {
            SQLHandler.getInstance(DBMS.DERBY).sqlCreateTable(t);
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
    }
}
