/*
 * Holds one table's schema as plain fields that callers fill through the setters, and renders its
 * constraints as SQL fragments. Table and its nested PrimaryKey, ForeignKey and Index classes all
 * implement Element and write text into a shared Context. A ForeignKey names the table it
 * references by calling that table's toSQL, which writes only the name. Column lookups scan the
 * columns array in order, so setColumns must have been called before any of them.
 */
package mm.db;

import java.sql.SQLException;

import mm.db.sql.Context;
import mm.db.sql.Element;

public class Table implements Element {

    private String name;
    private Column[] columns;
    private PrimaryKey pkey;
    private Index[] indices;
    private ForeignKey[] fkeys;

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PrimaryKey getPrimaryKey() {
        return pkey;
    }

    public Index[] getIndices() {
        return indices;
    }

    public void setIndices(Index[] indices) {
        this.indices = indices;
    }

    public ForeignKey[] getForeignKeys() {
        return fkeys;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    public void setPrimaryKey(PrimaryKey pkey) {
        this.pkey = pkey;
    }

    public void setForeignKeys(ForeignKey[] fkeys) {
        this.fkeys = fkeys;
    }

    public Column[] getColumns() {
        return columns;
    }

    /**
     * Compares names with String.equals, so the match is case-sensitive. With duplicate names the
     * first one wins, and an unknown name gives null.
     */
    public Column getColumn(String columnName) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(columnName)) {
                return columns[i];
            }
        }
        return null;
    }

    /**
     * Matches by reference (==), not by name, so a different Column object with the same name
     * yields -1.
     */
    public int getColumnIndex(Column column) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == column) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Name-based counterpart that returns the position: columns [id, title] looked up with "title"
     * give 1, and an absent name gives -1.
     */
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the bare name with no quoting or schema prefix.
     */
    public void toSQL(Context context) throws SQLException {
        context.appendSQL(name);
    }

    /**
     * Foreign key constraint class.
     */
    public static class ForeignKey implements Element {

        private String name;
        private Table table;
        private Column[] columns;
        private Table other;
        private Column[] refColumns;

        /**
         * columns and refColumns pair up by position. toSQL reads element 0 of each, so neither
         * may be empty.
         */
        public ForeignKey(Column[] columns, Table other, Column[] refColumns) {
            this.columns = columns;
            this.other = other;
            this.refColumns = refColumns;
        }

        /**
         * For columns [a,b], a referenced table named dept and refColumns [x,y] this writes
         * "FOREIGN KEY (a,b) REFERENCES dept (x,y)".
         */
        public void toSQL(Context context) throws SQLException {
            context.appendSQL("FOREIGN KEY ");
            context.appendSQL("(");
            // The first name is written alone and each later one is preceded by a comma, so commas
            // fall only between names.
            context.appendSQL(columns[0].getName());
            for (int i = 1; i < columns.length; i++) {
                context.appendSQL(",");
                context.appendSQL(columns[i].getName());
            }
            context.appendSQL(") REFERENCES ");
            other.toSQL(context);
            context.appendSQL(" (");
            context.appendSQL(refColumns[0].getName());
            for (int i = 1; i < refColumns.length; i++) {
                context.appendSQL(",");
                context.appendSQL(refColumns[i].getName());
            }
            context.appendSQL(")");
        }

        public Column[] getColumns() {
            return columns;
        }
    }

    /**
     * Primary key constraint.
     */
    public static class PrimaryKey implements Element {

        private String name;
        private Table table;
        private Column[] columns;

        public PrimaryKey(Column[] columns) {
            this.columns = columns;
        }

        /**
         * With no name this writes e.g. "PRIMARY KEY (id)". A name is appended directly before the
         * parenthesis, with no space of its own.
         */
        public void toSQL(Context context) throws SQLException {
            context.appendSQL("PRIMARY KEY ");
            if (name != null) {
                context.appendSQL(name);
            }
            context.appendSQL("(");
            context.appendSQL(columns[0].getName());
            for (int i = 1; i < columns.length; i++) {
                context.appendSQL(",");
                context.appendSQL(columns[i].getName());
            }
            context.appendSQL(")");
        }

        public Column[] getColumns() {
            return columns;
        }
    }

    /**
     * Index class.
     */
    public static class Index implements Element {

        private Column[] columns;

        public Index(Column[] columns) {
            this.columns = columns;
        }

        /**
         * Writes e.g. "KEY (a,b)". An empty column array fails on element 0.
         */
        public void toSQL(Context context) throws SQLException {
            context.appendSQL("KEY ");
            context.appendSQL("(");
            context.appendSQL(columns[0].getName());
            for (int i = 1; i < columns.length; i++) {
                context.appendSQL(",");
                context.appendSQL(columns[i].getName());
            }
            context.appendSQL(")");
        }

        public Column[] getColumns() {
            return columns;
        }
    }
}
