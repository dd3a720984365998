/*
 * Accumulates SQL text from Elements in one buffer, which getSQL returns. The adapter is null
 * unless one is given.
 */
package mm.db.sql;

public class Context {

    private StringBuffer sb = new StringBuffer();
    private Adapter adapter = null;

    public Context() {
    }

    /** Elements that write DBMS-specific SQL, such as a Type, ask this adapter for it. */
    public Context(Adapter adapter) {
        this.adapter = adapter;
    }

    public void appendSQL(String text) {
        sb.append(text);
    }

    /**
     * Drops the last keyword if only whitespace follows it, then appends: "a WHERE " with "WHERE"
     * becomes "a " plus text. An absent keyword throws.
     */
    public void appendSQL(String text, String keyword) {
        int lastIndexOf = sb.lastIndexOf(keyword);
        if (sb.substring(lastIndexOf).trim().length() <= keyword.length()) {
            sb.setLength(lastIndexOf);
        }
        sb.append(text);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public String getSQL() {
        return sb.toString();
    }

}
