/*
 * Tests JS and JST. JS turns <!--JS:name(args)--> ... <!--JS_END--> blocks in HTML pages into
 * JavaScript functions that push text pieces onto an array. JST turns <!--JST:name--> blocks into
 * string variables. In both, a nested block is emitted before the block that encloses it, and the
 * outer block refers to it by a call or by name.
 */
package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void htmlBlocksBecomeFunctions() throws Exception {
        File dir = tmp.newFolder("pages");
        // $name and ${n + 1} become pushed expressions, and the <% %> lines are copied as code.
        // The nested inner block becomes its own function.
        Out.write(new File(dir, "card.html"), "<!--JS:card(name)-->\n<b>Hi $name, ${n + 1} \"new\"</b>\n"
            + "<% if (x) { %>\n<i>x</i>\n<% } %>\n<!--JS:inner()-->\n<u>in</u>\n<!--JS_END-->\n<!--JS_END-->\n");
        // The same markup in a .txt file is not converted.
        Out.write(new File(dir, "skip.txt"), "<!--JS:no()-->\nx\n<!--JS_END-->\n");
        File out = new File(tmp.getRoot(), "out.js");
        JS.main(new String[] {dir.getPath(), out.getPath()});
        String js = Out.read(out);
        // inner comes first in the output, ahead of card. Each text line ends with an escaped
        // newline and a JavaScript line-continuation backslash.
        assertTrue(js, js.startsWith("function inner(){\nvar _s=new Array();\n_s.push(\"<u>in</u>\\n\\\n\");"));
        assertTrue(js, js.contains("function card(name){\nvar _s=new Array();\n_s.push(\"<b>Hi \");\n_s.push(name);\n"
            + "_s.push(\", \");\n_s.push(n + 1);\n_s.push(\" \\\"new\\\"</b>\\n\\\n\");\n if (x) { ;\n"));
        assertTrue(js, js.contains("_s.push(inner());\n"));
        assertEquals(-1, js.indexOf("function no()"));
    }

    @Test
    public void trimmedBlockEndingInAReference() throws Exception {
        // TRIM is a private static flag, so it is set through reflection and put back in finally.
        Field trim = JS.class.getDeclaredField("TRIM");
        trim.setAccessible(true);
        trim.set(null, true);
        try {
            List<Object> col = new ArrayList<Object>();
            JS.convertAll(new BufferedReader(new StringReader("<!--JS:f(x)-->\n<b>$x\n<!--JS_END-->\n")), col);
            // With TRIM on, the pushes share one line separated by spaces. The text before a
            // trailing $x is closed off before x is pushed.
            assertTrue(col.toString(), col.get(0).toString().contains("_s.push(\"<b>\"); _s.push(x); "));
        } finally {
            trim.set(null, false);
        }
    }

    @Test
    public void htmlBlocksBecomeStringVars() throws Exception {
        File page = Out.write(new File(tmp.getRoot(), "t.html"),
            "<!--JST:tpl-->\n<p class=\"t\">P</p>\n<!--JST:sub-->\n<span>s</span>\n<!--JST_END-->\n<!--JST_END-->\n");
        File out = new File(tmp.getRoot(), "t.js");
        JST.main(new String[] {page.getPath(), out.getPath()});
        // The inner sub variable is written first, and the outer string joins it in with +sub+.
        assertEquals("var sub=\"<span>s</span>\\n\";\n\nvar tpl=\"<p class=\\\"t\\\">P</p>\\n\"+sub+\"\";\n\n", Out.read(out));
    }
}
