/*
 * Static helpers used by UI code: blank-string checks, lenient boolean parsing, HTML escaping and
 * building class and id attribute fragments.
 */
package mm.ui;

import mm.servlet.Renderer;
import mm.util.Html;
import mm.util.Validator;

public class UIUtil {
    
    public static final boolean empty(String s) {
        if(s == null) {
            return true;
        }
        s = s.trim();
        return s.length() == 0;
    }
    
    public static final String escape(String source) {
        return Html.filter(source);
    }

    /**
     * Trims before testing, so "  " is false; apart from blank, only "0" and "false" give false.
     */
    public static final boolean bool(String s) {
        if(empty(s)) {
            return false;
        }
        if("0".equals(s) || "false".equals(s)) {
            return false;
        }
        return true;
    }


    /**
     * A null renderer and the shared Renderer.NULL both count as empty.
     */
    public static final boolean empty(Renderer r) {
        return r == null || r == Renderer.NULL;
    }
    
    
    /**
     * "btn" gives " class=\"btn\" " with a space on each side, so it can be placed straight into a
     * tag; an empty value gives "".
     */
    public static final String class2html(String clazz) {
        if(Validator.empty(clazz)) {
            return "";
        }
        return " class=\"" + clazz + "\" ";
    }

    public static final String id2html(String id) {
        if(Validator.empty(id)) {
            return "";
        }
        return " id=\"" + id + "\" ";
    }
    
}
