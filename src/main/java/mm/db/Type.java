package mm.db;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import mm.db.sql.Adapter;
import mm.db.sql.Context;
import mm.db.sql.Element;
import mm.db.sql.adapter.Base;

/**
 * A column type: a java.sql.Types code with its precision and scale. Adapters rewrite it in place
 * through update when they convert it for their DBMS.
 */
public class Type implements Element {

    private int type;
    private int precision;
    private int scale;

    public Type(int type, int precision, int scale) {
        update(type, precision, scale);
    }

    public int getType() {
        return type;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public void update(int type, int precision, int scale) {
        this.type = type;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * Writes the SQL type through the context's adapter, or Base's strings when it has none.
     */
    public void toSQL(Context c) throws SQLException {
        Adapter adapter = c.getAdapter();
        c.appendSQL(adapter == null ? Base.getDefaultTypeString(this) : adapter.sqlType(this));
    }

    public String toString() {
        return type2string(type) + "(" + precision + "," + scale + ")";
    }

    private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

    static {
        for (Field f : Types.class.getFields()) {
            try {
                NAMES.put(f.getInt(null), f.getName());
            } catch (Exception ignore) {}
        }
    }

    /**
     * The SQL name of a java.sql.Types code, as java.sql.Types spells it (Types.VARCHAR gives
     * "VARCHAR"), or null for an unknown code.
     */
    public static String type2string(int type) {
        return NAMES.get(type);
    }
}
