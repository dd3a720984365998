/*
 * Checks how NavUtil.setComponents nests wrappers when a component sits inside a group. Box and
 * Panel each print their name around the wrapped output, so the nesting order shows in the result
 * string.
 */
package mm.application;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import mm.servlet.Renderer;
import mm.servlet.Wrapper;
import mm.util.tree.Parser;
import mm.util.tree.TreeNode;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class NavUtilTest {

    public static class Box implements Wrapper {
        /**
         * Wraps r's output in "Box(" and ")".
         */
        public void render(PrintWriter w, ApplicationContext c, Renderer r) throws IOException {
            w.print("Box(");
            r.render(w, c);
            w.print(")");
        }
    }

    public static class Panel implements Wrapper {
        public void render(PrintWriter w, ApplicationContext c, Renderer r) throws IOException {
            w.print("Panel(");
            r.render(w, c);
            w.print(")");
        }
    }

    @Test
    public void componentWrapperSitsInsideTheWrapperOfItsGroup() throws IOException {
        ApplicationContext ctx = Contexts.get(new MockHttpServletRequest("GET", "/home"));
        // The body group holds component $main. Each _WRAPPER_ names a nested class with $ between
        // the outer and inner class names.
        TreeNode config = new Parser().parse(new BufferedReader(new StringReader(
            "@body=$main\n@body._WRAPPER_=mm.application.NavUtilTest$Box\n@main._WRAPPER_=mm.application.NavUtilTest$Panel\n")), "t");
        Renderer r = NavUtil.setComponents(ctx, config, "body", new Renderer.Str("x"));
        // The component "x" is wrapped by its own Panel first, and the group's Box goes outside
        // that.
        assertEquals("Box(Panel(x))", Renderer.Util.toString(r, ctx));
    }
}
