package mm.util;

import java.util.Collection;

/**
 * Emptiness checks shared by the config, UI and tool code.
 */
public class Validator {

    /**
     * True for null or a string of only whitespace.
     */
    public static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean empty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean empty(Collection c) {
        return c == null || c.isEmpty();
    }
}
