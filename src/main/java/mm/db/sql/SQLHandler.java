/*
 * Builds SQL statement text from Table and Column metadata: DML with JDBC "?" placeholders, and
 * DDL for creating, dropping and altering tables and constraints. Placeholders appear in statement
 * order, so callers bind set-clause values before where-clause values. Column lists are joined by
 * writing all but the last entry with a separator and then the last one, so arrays passed in must
 * be non-empty or indexing at -1 throws. getInstance caches one handler per DBMS. The protected
 * naming helpers let the add and drop constraint methods agree on constraint names.
 */
package mm.db.sql;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import mm.db.Column;
import mm.db.DBMS;
import mm.db.Table;
import mm.db.Type;
import mm.db.sql.adapter.Base;

public class SQLHandler {

    private static final Class tc = SQLHandler.class;
    /**
     * Maps each DBMS to its cached handler. Keys are compared by DBMS equals and hashCode, and the
     * map is touched only inside the synchronized getInstance.
     */
    private static final Map handlers = new HashMap();

    protected DBMS dbms;

    /**
     * Padded with spaces so it can follow any clause directly.
     */
    protected static final String FOR_UPDATE = " FOR UPDATE ";

    public SQLHandler(DBMS dbms) {
        this.dbms = dbms;
    }

    /**
     * Synchronized so that concurrent first calls for one DBMS create and store a single handler.
     * The instance created here is always a plain SQLHandler.
     */
    public static synchronized SQLHandler getInstance(DBMS dbms) {
        Object handler = handlers.get(dbms);
        if (handler != null) {
            return (SQLHandler) handler;
        }
        handler = new SQLHandler(dbms);
        handlers.put(dbms, handler);
        return (SQLHandler) handler;
    }

    /**
     * Construct a common SQL insert string.
     * 
     * @param table
     * @param columns
     * @return
     */
    public String sqlInsert(Table table, Column[] columns) {

        // For table t and columns [id, name] this yields "INSERT INTO t(id, name) VALUES (?, ?)",
        // with one placeholder per column.
        StringBuffer sb = new StringBuffer();

        sb.append("INSERT INTO ");
        sb.append(table.getName());

        // An empty columns array makes last -1, skips both loops and fails at columns[-1].
        int last = columns.length - 1;

        sb.append("(");
        for (int j = 0; j < last; ++j) {
            sb.append(columns[j].getName()).append(", ");
        }
        sb.append(columns[last].getName());
        sb.append(")");

        sb.append(" VALUES ");
        sb.append("(");
        for (int j = 0; j < last; ++j) {
            sb.append("?").append(", ");
        }
        sb.append("?");
        sb.append(")");

        return sb.toString();

    }

    public String sqlSelect(Table table, Column[] columns, Column[] whereColumns,
    String[] operations, String subfix) {
        // Same as the six-argument form, without FOR UPDATE.
        return sqlSelect(table, columns, whereColumns, operations, subfix, false);
    }

    /**
     * A null operation means equality. Any other text is inserted verbatim between spaces, so "<"
     * gives " < ? ".
     */
    private final static String getOp(String operation) {
        if (operation == null) {
            return " = ? ";
        } else {
            return " " + operation + " ? ";
        }
    }

    /**
     * A null array applies "=" to every column. Otherwise the array must have an entry for each
     * where column, and a null entry there also means "=".
     */
    private final static String getOp(String[] operations, int index) {
        if (operations == null) {
            return getOp(null);
        } else {
            return getOp(operations[index]);
        }
    }

    /**
     * Make a select string.
     * 
     * @param table tablename
     * @param whereColumns
     * @param subfix the order by and limit information.
     * @param forupdate <i>true</i> or <i>false</i>
     * @return sql statement.
     */
    public String sqlSelect(Table table, Column[] columns, Column[] whereColumns,
    String[] operations, String subfix, boolean forupdate) {
        StringBuffer sb = new StringBuffer();

        // 'select' clause
        sb.append("SELECT ");

        // A null column array selects every column. The padded " * " leaves doubled spaces in the
        // output, which SQL ignores.
        if (columns == null) {
            sb.append(" * ");
        } else {
            int last = columns.length - 1;
            for (int j = 0; j < last; ++j) {
                sb.append(columns[j].getName()).append(", ");
            }
            sb.append(columns[last].getName());
        }

        // 'from' clause
        sb.append(" FROM ").append(table.getName());

        // 'where' clause
        if (whereColumns != null) {
            sb.append(" WHERE ");
            // Conditions are joined with AND only: whereColumns [a,b] with operations {null, ">"}
            // give " WHERE a = ?  AND b > ? ".
            int last = whereColumns.length - 1;
            for (int j = 0; j < last; ++j) {
                sb.append(whereColumns[j].getName()).append(getOp(operations, j))
                .append(" AND ");
            }
            sb.append(whereColumns[last].getName()).append(getOp(operations, last));
        }

        // sub field
        if (subfix != null) {
            // subfix goes after the WHERE clause, e.g. "ORDER BY id", and before FOR UPDATE.
            sb.append(" ").append(subfix);
        }

        // forupdate field
        if (forupdate) {
            sb.append(FOR_UPDATE);
        }

        return sb.toString();
    }

    /**
     * Single-condition form. The WHERE clause is always written, so whereColumn must not be null.
     */
    public String sqlSelect(Table table, Column[] columns, Column whereColumn,
    String operation, String subfix) {
        StringBuffer sb = new StringBuffer();

        sb.append("SELECT ");
        if (columns == null) {
            sb.append(" * ");
        } else {
            int last = columns.length - 1;
            for (int j = 0; j < last; ++j) {
                sb.append(columns[j].getName()).append(", ");
            }
            sb.append(columns[last].getName());
        }

        sb.append(" FROM ").append(table.getName());
        sb.append(" WHERE ");
        sb.append(whereColumn.getName()).append(getOp(operation));

        if (subfix != null) {
            sb.append(" ").append(subfix);
        }

        return sb.toString();
    }

    /**
     * Make a update SQL statement.
     * 
     * @param table
     * @param setColumns
     * @param whereColumns
     * @param operations
     * @param subfix
     * @return
     */
    public String sqlUpdate(Table table, Column[] setColumns, Column[] whereColumns,
    String[] operations, String subfix) {
        // For setColumns [a,b] and whereColumns [id] this yields "UPDATE t SET a = ? , b = ?
        // WHERE id = ? ", binding a, then b, then id.
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ").append(table.getName()).append(" SET ");

        int last = setColumns.length - 1;
        for (int j = 0; j < last; ++j) {
            sb.append(setColumns[j].getName()).append(" = ? ").append(", ");
        }
        sb.append(setColumns[last].getName()).append(" = ? ");

        // null check for where columns
        if (whereColumns != null) {
            // A null whereColumns leaves out the WHERE clause, so the statement updates every row;
            // subfix is still appended.
            sb.append(" WHERE ");
            last = whereColumns.length - 1;
            for (int j = 0; j < last; ++j) {
                sb.append(whereColumns[j].getName()).append(getOp(operations, j))
                .append(" AND ");
            }
            sb.append(whereColumns[last].getName()).append(getOp(operations, last));
        }
        if (subfix != null) {
            sb.append(" ").append(subfix);
        }
        return sb.toString();
    }

    public String sqlUpdate(Table table, Column[] setColumns, Column whereColumn,
    String operation, String subfix) {
        // Single-condition form that always writes WHERE; a null operation means "=".
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ").append(table.getName()).append(" SET ");

        int last = setColumns.length - 1;
        for (int j = 0; j < last; ++j) {
            sb.append(setColumns[j].getName()).append(" = ? ").append(", ");
        }
        sb.append(setColumns[last].getName()).append(" = ? ");

        sb.append(" WHERE ");
        sb.append(whereColumn.getName()).append(getOp(operation));
        if (subfix != null) {
            sb.append(" ").append(subfix);
        }
        return sb.toString();
    }

    public String sqlDelete(Table table, Column[] whereColumns, String[] operations,
    String subfix) {
        // Unlike sqlUpdate there is no null check, so whereColumns must be a non-empty array, and
        // the WHERE clause is always present.
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ").append(table.getName()).append(" WHERE ");
        int last = whereColumns.length - 1;
        for (int j = 0; j < last; ++j) {
            sb.append(whereColumns[j].getName()).append(getOp(operations, j))
            .append(" AND ");
        }
        sb.append(whereColumns[last].getName()).append(getOp(operations, last));
        if (subfix != null) {
            sb.append(" ").append(subfix);
        }
        return sb.toString();
    }

    public String sqlDelete(Table table, Column whereColumn, String operation,
    String subfix) {
        // Single-condition delete; whereColumn must not be null.
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ").append(table.getName()).append(" WHERE ");
        sb.append(whereColumn.getName()).append(getOp(operation));
        if (subfix != null) {
            sb.append(" ").append(subfix);
        }
        return sb.toString();
    }

    /**
     * Same shape as sqlInsert, but BLOB and CLOB columns get EMPTY_BLOB() or EMPTY_CLOB() instead
     * of "?". Those columns take no bound parameter, so later parameter indexes skip them. Columns
     * [id, body], with body a CLOB, give "VALUES ( ? ,  EMPTY_CLOB() )".
     */
    public static String sqlInsertOracleLob(Table table, Column[] columns) {
        StringBuffer sb = new StringBuffer();

        sb.append("INSERT INTO ");
        sb.append(table.getName());

        int last = columns.length - 1;

        sb.append("(");
        for (int j = 0; j < last; ++j) {
            sb.append(columns[j].getName()).append(", ");
        }
        sb.append(columns[last].getName());
        sb.append(")");

        sb.append(" VALUES ");
        sb.append("(");
        for (int j = 0; j < last; ++j) {
            sb.append(getOraclePlaceHolder(columns[j])).append(", ");
        }
        sb.append(getOraclePlaceHolder(columns[last]));
        sb.append(")");

        return sb.toString();
    }

    public static String sqlUpdateOracleLob(Table table, Column[] setColumns,
    Column[] whereColumns) {
        // Set columns use the same LOB placeholders as sqlInsertOracleLob. Where columns always
        // compare with "=", and no operations or subfix are accepted. Parameters for the non-LOB
        // set columns come before the where parameters.
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE ").append(table.getName()).append(" SET ");

        int last = setColumns.length - 1;
        for (int j = 0; j < last; ++j) {
            sb.append(setColumns[j].getName()).append("=")
            .append(getOraclePlaceHolder(setColumns[j])).append(", ");
        }
        sb.append(setColumns[last].getName()).append("=")
        .append(getOraclePlaceHolder(setColumns[last]));

        // null check for where columns
        if (whereColumns != null) {
            sb.append(" WHERE ");
            last = whereColumns.length - 1;
            for (int j = 0; j < last; ++j) {
                sb.append(whereColumns[j].getName()).append(" = ? ").append("AND ");
            }
            sb.append(whereColumns[last].getName()).append(" = ?");
        }

        return sb.toString();
    }

    public final static String getOraclePlaceHolder(Column column) {
        // Chooses by the java.sql.Types code from the column's Type. BLOB maps to EMPTY_BLOB() and
        // CLOB to EMPTY_CLOB(); every other code gets a plain placeholder. Each result is padded
        // with spaces.
        Type type = column.getType();
        // LOB
        switch (type.getType()) {
            case Types.BLOB:
                return " EMPTY_BLOB() ";
            case Types.CLOB:

                return " EMPTY_CLOB() ";
        }
        return " ? ";
    }

    /**
     * Create Table
     * 
     * @param table
     * @return
     */
    public String sqlCreateTable(Table table)
    throws SQLException {
        // Each column becomes "name type constraint". The type string comes from
        // Base.getDefaultTypeString rather than an adapter. The constraint comes from
        // sqlConstraint, which here is empty and leaves a trailing space. The table's columns must
        // be set and non-empty.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ").append(table.getName()).append('(');

        // column info
        Column[] columns = table.getColumns();
        int last = columns.length - 1;
        for (int j = 0; j < last; ++j) {
            sb.append(columns[j].getName()).append(' ')
            .append(Base.getDefaultTypeString(columns[j].getType())).append(' ')
            .append(sqlConstraint(table, columns[j])).append(", ");
        }
        sb.append(columns[last].getName()).append(' ')
        .append(Base.getDefaultTypeString(columns[last].getType())).append(' ')
        .append(sqlConstraint(table, columns[last]));

        sb.append(")");

        return sb.toString();
    }

    public String sqlDropTable(Table table) {
        StringBuffer sb = new StringBuffer();
        sb.append("DROP TABLE ").append(table.getName());
        return sb.toString();
    }

    /**
     * Alter table: add a column.
     * 
     * @param table
     * @param column
     * @return
     */
    public String sqlAddColumn(Table table, Column column) throws SQLException {
        // A null column gives null instead of SQL, so callers must check before executing. The
        // column type is written through Base.getDefaultTypeString.
        if (column == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE ").append(table.getName()).append(" ADD COLUMN (")
        .append(column.getName()).append(' ')
        .append(Base.getDefaultTypeString(column.getType())).append(')');
        return sb.toString();
    }

    /**
     * Alter table: drop a column.
     * 
     * @param table
     * @param column
     * @return
     */
    public String sqlDropColumn(Table table, Column column) {
        // A null column gives null; only the column name is written.
        if (column == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE ").append(table.getName()).append(" DROP COLUMN (")
        .append(column.getName()).append(')');
        return sb.toString();
    }

    /**
     * Alter table: add a batch of columns.
     * 
     * @param table
     * @param columns
     * @return
     */
    public String sqlAddColumns(Table table, Column[] columns) {
        // Null or empty input gives null. Each entry is written with Column.toString rather than
        // name and type, so the column definitions depend on that method's output.
        if (columns == null || columns.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE ").append(table.getName()).append(" ADD COLUMN (");
        int last = columns.length - 1;
        for (int i = 0; i < last; ++i) {
            sb.append(columns[i].toString()).append(',');
        }
        sb.append(columns[last].toString()).append(')');
        return sb.toString();
    }

    /**
     * Alter table: drop a batch of columns.
     * 
     * @param table
     * @param columns
     * @return
     */
    public String sqlDropColumns(Table table, Column[] columns) {
        // Null or empty input gives null. Names are joined with commas inside one DROP COLUMN
        // list.
        if (columns == null || columns.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE ").append(table.getName()).append(" DROP COLUMN (");
        int last = columns.length - 1;
        for (int i = 0; i < last; ++i) {
            sb.append(columns[i].getName()).append(',');
        }
        sb.append(columns[last].getName()).append(')');
        return sb.toString();
    }

    /**
     * Get constraints for each column for creating-table SQL.
     * 
     * @param table
     * @param column
     * @return
     */
    public String sqlConstraint(Table table, Column column) {
        // Returns an empty string here, so sqlCreateTable adds no column-level constraints. An
        // override can build them with the protected name and constraint helpers below.
        return "";
    }

    protected String sqlDefaultValue(Object value) {
        // Uses toString, so a null value throws NullPointerException.
        return value.toString();
    }

    protected String getPKCName(Table table) {
        // Table doc gives "cons_doc_pkc". sqlAddPKC and both sqlDropPKC forms use this, so a drop
        // names the same constraint that an add created.
        StringBuffer sb = new StringBuffer();
        sb.append("cons_").append(table.getName()).append("_pkc");
        return sb.toString();
    }

    protected String getUCName(Table table, Column[] columns) {
        StringBuffer sb = new StringBuffer();
        // Columns [a,b] on table doc give "cons_doc_a_b_uc". The name depends on column order, so
        // sqlDropUC must get the columns in the same order sqlAddUC got them.
        sb.append("cons_").append(table.getName()).append("_");
        for (int i = 0; i < columns.length; ++i) {
            sb.append(columns[i].getName()).append('_');
        }
        sb.append("uc");
        return sb.toString();
    }

    protected String getNNName(Table table, Column column) {
        StringBuffer sb = new StringBuffer();
        // Column a on table doc gives "cons_doc_a_nnc".
        sb.append("cons_").append(table.getName()).append("_");
        sb.append(column.getName()).append("_nnc");
        return sb.toString();
    }

    protected String sqlAddConstraint(Table table, String name, String des) {
        StringBuffer sb = new StringBuffer();
        // des is appended verbatim after the name, e.g. "ALTER TABLE doc ADD CONSTRAINT
        // cons_doc_pkc  PRIMARY KEY (id)" when des comes from getPKCString.
        sb.append("ALTER TABLE ").append(table.getName()).append(" ADD CONSTRAINT ")
        .append(name).append(' ').append(des);
        return sb.toString();
    }

    protected String sqlDropConstraint(Table table, String name) {
        StringBuffer sb = new StringBuffer();
        sb.append("ALTER TABLE ").append(table.getName()).append(" DROP CONSTRAINT ")
        .append(name);
        return sb.toString();
    }

    protected String getPKCString(Column[] columns) {
        // Columns [a,b] give " PRIMARY KEY (a,b)", with a leading space; an empty array throws.
        StringBuffer sb = new StringBuffer();
        sb.append(" PRIMARY KEY ");
        sb.append("(");
        int last = columns.length - 1;
        for (int i = 0; i < last; ++i) {
            sb.append(columns[i].getName()).append(",");
        }
        sb.append(columns[last].getName());
        sb.append(")");
        return sb.toString();
    }

    protected String getUCString(Column[] columns) {
        // Columns [a,b] give " UNIQUE (a,b)", under the same joining and empty-array rule as
        // getPKCString.
        StringBuffer sb = new StringBuffer();
        sb.append(" UNIQUE ");
        sb.append("(");
        int last = columns.length - 1;
        for (int i = 0; i < last; ++i) {
            sb.append(columns[i].getName()).append(",");
        }
        sb.append(columns[last].getName());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Return SQL string to drop primary key constraint of one table.
     * 
     * @param table
     * @return
     */
    public String sqlDropPKC(Table table) {
        // Drops only a constraint named the way getPKCName builds it; a primary key created under
        // another name is not matched.
        return sqlDropConstraint(table, getPKCName(table));
    }

    /**
     * Return SQL string to add a primary key constraint to one table.
     * 
     * @param table
     * @param columns
     * @return
     */
    public String sqlAddPKC(Table table, Column[] columns) {
        return sqlAddConstraint(table, getPKCName(table), getPKCString(columns));
    }

    /**
     * Return SQL string to drop the primary key constraint of one table; the columns are
     * not used.
     * 
     * @param table
     * @param columns
     * @return
     */
    public String sqlDropPKC(Table table, Column[] columns) {
        return sqlDropConstraint(table, getPKCName(table));
    }

    /**
     * Return SQL string to add a unique key constraint to one table.
     * 
     * @param table
     * @param columns
     * @return
     */
    public String sqlAddUC(Table table, Column[] columns) {
        // For table doc and columns [a,b] this yields "ALTER TABLE doc ADD CONSTRAINT
        // cons_doc_a_b_uc  UNIQUE (a,b)".
        return sqlAddConstraint(table, getUCName(table, columns), getUCString(columns));
    }

    /**
     * Return SQL string to drop unique key constraint on columns in one table.
     * 
     * @param table
     * @param columns
     * @return
     */
    public String sqlDropUC(Table table, Column[] columns) {
        return sqlDropConstraint(table, getUCName(table, columns));
    }
}
