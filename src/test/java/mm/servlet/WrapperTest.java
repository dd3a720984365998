/*
 * Checks the nesting order of Wrapper.Wrappers; tag builds a wrapper that prints its name and
 * parentheses around the inner renderer, so the output reveals which wrapper encloses which.
 */
package mm.servlet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.PrintWriter;

import mm.application.ApplicationContext;

import org.junit.Test;

public class WrapperTest {

    static Wrapper tag(final String name) {
        return new Wrapper() {
            public void render(PrintWriter w, ApplicationContext c, Renderer r) throws IOException {
                w.print(name + "(");
                r.render(w, c);
                w.print(")");
            }
        };
    }

    @Test
    public void firstWrapperIsInnermostAndLastOutermost() throws IOException {
        Wrapper w = new Wrapper.Wrappers(new Wrapper[] {tag("A"), tag("B"), tag("C")});
        // Array order A, B, C yields C(B(A(r))).
        assertEquals("C(B(A(r)))", Renderer.Util.toString(new Wrapper.WrappedRenderer(w, new Renderer.Str("r")), null));
    }
}
