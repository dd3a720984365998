/*
 * Covers the UI building blocks: Parameters read from an XML descriptor beside a renderer class
 * and merged with explicit values, Block content rules, UIUtil string helpers, and Link and
 * NavLinks transforms and wrappers. The first test depends on the values in UITest$Box.xml, so
 * that descriptor and these assertions change together.
 */
package mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import mm.application.ApplicationContext;
import mm.servlet.Renderer;
import mm.util.nav.Link;
import mm.util.nav.NavLinks;
import mm.util.v.SS;

import org.junit.Test;

public class UITest {

    /** A renderer with an XML descriptor beside it (UITest$Box.xml). */
    public static class Box extends Parameters.Renderer.Base {
        public void render(PrintWriter out, ApplicationContext ctx) {
        }
    }

    @Test
    public void parametersFromTheDescriptorAndExplicitValues() throws Exception {
        Map<String, String> given = new HashMap<String, String>();
        given.put("title", "Mine");
        given.put("extra", "x");
        given.put("show", "0");
        // Explicit values win, so show 0 reads false; names not given fall back to the descriptor,
        // as num_rows gives 5 and color gives red.
        Parameters p = Parameters.getParameters(Box.class, given);
        assertEquals("Mine", p.string("title"));
        assertEquals(5, p.intValue("num_rows"));
        assertFalse(p.bool("show"));
        assertEquals("red", p.string("color"));
        // string gives an empty string for an unknown name or the supplied default, while String
        // gives null.
        assertEquals("", p.string("missing"));
        assertNull(p.String("missing"));
        assertEquals("d", p.string("missing", "d"));
        Parameters defaults = Parameters.getParameters(Box.class);
        assertEquals("Untitled", defaults.string("title"));
        assertTrue(defaults.bool("show"));
        // Descriptor-only Parameters are cached per class, so a second call returns the same
        // object.
        assertSame(defaults, Parameters.getParameters(Box.class));

        Collection<Map<String, String>> params = new LinkedList<Map<String, String>>(), advanced = new LinkedList<Map<String, String>>();
        Map<String, SS[]> options = new HashMap<String, SS[]>();
        // Fills the caller's collections from the descriptor: four ordinary parameters here, and
        // per name the options in order, so the second color option is blue:Blue.
        Parameters.__load_details__(Box.class, params, advanced, options);
        assertEquals(4, params.size());
        assertEquals("blue:Blue", options.get("color")[1].toString());
        // Only explicit values the descriptor does not declare remain.
        assertEquals("{extra=x}", p.__get_other__(params, advanced).toString());
        assertNull(Parameters.getParameters(UITest.class).String("title"));
        // A class with no descriptor gives null strings, and intValue yields 0 for the non-numeric
        // Mine.
        assertEquals(0, Parameters.getParameters(UITest.class, given).intValue("title"));
    }

    @Test
    public void blockContentRules() throws IOException {
        Block b = new Block();
        assertTrue(Block.empty(b));
        assertEquals("", b.asString());
        b.setContent("text");
        b.setContent("again");
        assertEquals("again", b.asString());
        // String content may be replaced, but setContent rejects a renderer with IOException;
        // SetContent accepts it, after which String is null.
        try {
            b.setContent(new Renderer.Str("r"));
            throw new AssertionError();
        } catch (IOException expected) {
        }
        b.SetContent(new Renderer.Str("r"));
        assertNull(b.String());
        assertEquals("r", Renderer.Util.toString(b, null));

        NavLinks nav = new NavLinks();
        nav.id = "n";
        nav.title = "T";
        Block c = new Block();
        c.setContent(new NavLinks.WrappedLinks(new NavLinks.Wrapper() {
            public void render(PrintWriter w, ApplicationContext ctx, NavLinks l) {
                w.print(l.title);
            }
        }, nav));
        // The Block takes id and title from the wrapped NavLinks and reports an empty description.
        assertEquals("n|T|", c.getId() + "|" + c.getTitle() + "|" + c.getDescription());
        assertEquals("T", Renderer.Util.toString(c, null));

        b.set("k", "v");
        assertEquals("v", b.get("k"));
        assertEquals("", b.get("none"));
        // Like Parameters, get gives an empty string for an unknown key and Get gives null.
        assertNull(b.Get("none"));
    }

    @Test
    public void uiUtilAndLinks() throws IOException {
        assertTrue(UIUtil.empty(" "));
        // Blank and 0 read as false, yes as true.
        assertFalse(UIUtil.bool(" "));
        assertFalse(UIUtil.bool("0"));
        assertTrue(UIUtil.bool("yes"));
        assertEquals("&lt;b&gt;R&amp;D&lt;/b&gt;", UIUtil.escape("<b>R&D</b>"));
        assertEquals(" class=\"nav\" ", UIUtil.class2html("nav"));
        // class2html pads the attribute with spaces on both sides; id2html writes nothing for
        // null.
        assertEquals("", UIUtil.id2html(null));
        assertTrue(UIUtil.empty(Renderer.NULL));

        Link a = new Link("/a", "A");
        a.subLinks = new NavLinks();
        a.subLinks.links = new Link[] {new Link("/a/b", "B")};
        NavLinks nav = new NavLinks();
        nav.links = new Link[] {a, null};
        nav.current = 0;
        // apply reaches sub-links as well and passes over the null entry without error.
        nav.apply(new Link.Transform() {
            public void transform(Link l) {
                l.href = "/x" + l.href;
            }
        });
        assertEquals("/x/a", a.href);
        assertEquals("/x/a/b", a.subLinks.links[0].href);
        assertTrue(NavLinks.empty(new NavLinks()));
        a.id = "la";
        Block block = new Block();
        block.setContent(new Link.WrappedLink(new Link.Wrapper() {
            public void render(PrintWriter w, ApplicationContext c, Link l) {
                w.print(l.text);
            }
        }, a));
        // A Block wrapping a Link takes the link's id.
        assertEquals("la", block.getId());
        assertEquals("A", Renderer.Util.toString(block, null));
    }
}
