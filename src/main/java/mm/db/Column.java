/*
 * Describes one table column and writes its definition into a SQL Context; it also holds static
 * helpers that copy streams and convert dates to JDBC types. setTable is package-private, so only
 * code in mm.db can link a column to its table.
 */
package mm.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

import mm.db.sql.Context;
import mm.db.sql.Element;

public class Column implements Element  {

    private Table table;
    private Type type;
    private String name;
    private boolean notNull;
    private boolean autoIncrement;
    private String defVal;
    
    public Column(String name, Type type) {
        this.name=name;
        this.type=type;
    }

    public void setNotNull(boolean b) {
        notNull=b;
    }

    public void setDefaultValue(String s) {
        defVal=s;
    }

    public void setAutoIncrement(boolean b) {
        autoIncrement=b;
    }

    void setTable(Table table) {
        this.table=table;
    }
    
    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Hashes by name alone, but equals is not overridden, so hash-based lookups still match only
     * the same instance.
     */
    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return type+" "+name;
    }

    /**
     * Writes "name TYPE NOT NULL DEFAULT value", dropping the clauses that do not apply; e.g. name
     * "age", notNull and default "0" give "age <type sql> NOT NULL DEFAULT 0". The default is
     * appended as raw SQL text, so string defaults must carry their own quotes.
     */
    public void toSQL(Context c) throws SQLException {
        c.appendSQL(name);
        c.appendSQL(" ");
        type.toSQL(c);
        c.appendSQL(" ");
        if (notNull)
            c.appendSQL("NOT NULL ");
        if (defVal!=null) {
            c.appendSQL("DEFAULT ");
            c.appendSQL(defVal);
        }
    }

    /**
     * Copies until end of stream through the caller's buffer, whose length sets the chunk size;
     * neither stream is flushed or closed.
     */
    public static void pump(InputStream in, OutputStream out, byte[] b) throws IOException {
        int n=-1;
        while ((n=in.read(b))!=-1)
            out.write(b,0,n);
    }

    public static void pump(Reader in, Writer out, char[] b) throws IOException {
        int n=-1;
        while ((n=in.read(b))!=-1)
            out.write(b,0,n);
    }

    /**
     * Returns a java.sql.Date unchanged and converts any other java.util.Date by its millisecond
     * value; null or any non-date throws.
     */
    private static final Date toDate(Object o) {
        if (o instanceof java.util.Date) {
            if (o instanceof Date)
                return (Date)o;
            return new Date(((java.util.Date)o).getTime());
        }
        throw new RuntimeException("Invalid date "+o);
    }

     private static final Timestamp toTimestamp(Object o) {
        if (o instanceof java.util.Date) {
            if (o instanceof Timestamp)
                return (Timestamp)o;
            return new Timestamp(((java.util.Date)o).getTime());
        }
        throw new RuntimeException("Invalid date "+o);
    }
    
}
