/*
 * Collects a table's constraints: primary key columns, not-null columns, groups of unique columns,
 * and a default value per column. Lookups hash by Column name, but because Column does not
 * override equals, only the same Column instance matches.
 */
package mm.db;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class Constraints {

    private Column[] pk;
    private Collection notnulls=new HashSet();
    private Collection uniques=new HashSet();
    private Map defaults=new HashMap();

    public void setPK(Column[] pk) {
        this.pk=pk;
    }

    public Column[] getPK() {
        return pk;
    }

    public void setUnique(Column[] columns) {
        // Each call adds one unique group, and arrays compare by identity, so the same columns
        // passed twice in separate arrays make two entries.
        uniques.add(columns);
    }

    public void setNotNull(Column column) {
        notnulls.add(column);
    }

    public boolean isNotNull(Column column) {
        return notnulls.contains(column);
    }

    public void setDefault(Column column, Object o) {
        defaults.put(column,o);
    }

    public Object getDefault(Column column) {
        return defaults.get(column);
    }

    Collection getUniques() {
        return uniques;
    }
}
