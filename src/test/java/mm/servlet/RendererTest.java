/*
 * Exercises the mm.servlet rendering helpers: composite renderers and wrappers, the hidden _t_
 * submit marker, the redirect, forward and include actions with ViewUtil, and
 * StringServletResponse, which keeps output as a string. Renderer.Util.toString turns a renderer
 * into text, here with a null context.
 */
package mm.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class RendererTest {

    @Test
    public void renderersStringsAndSubmits() throws Exception {
        Renderer r = new Renderer.Renderers(new Renderer[] {new Renderer.Str("a"), null, Renderer.NULL, new Renderer.Str("b")});
        // Null elements and Renderer.NULL add nothing, so only a and b appear.
        assertEquals("ab", Renderer.Util.toString(r, null));
        assertEquals("x", Renderer.Util.toString(new Wrapper.WrappedRenderer(Wrapper.NULL, new Renderer.Str("x")), null));
        // A Wrappers made from a null array leaves the inner text as it is, like Wrapper.NULL.
        assertEquals("x", Renderer.Util.toString(new Wrapper.WrappedRenderer(new Wrapper.Wrappers(null), new Renderer.Str("x")), null));
        assertTrue(Renderer.Util.ts(null).matches("<input type=hidden name=_t_ value=[0-9a-z]+>"));

        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/");
        // isSubmit is true for a _t_ parameter or a POST and false for null; _NO_SUBMIT_ set to
        // TRUE overrides the _t_ parameter.
        assertFalse(Renderer.Util.isSubmit(req));
        req.addParameter("_t_", "1");
        assertTrue(Renderer.Util.isSubmit(req));
        req.setAttribute("_NO_SUBMIT_", Boolean.TRUE);
        assertFalse(Renderer.Util.isSubmit(req));
        assertTrue(Renderer.Util.isSubmit(new MockHttpServletRequest("POST", "/")));
        assertFalse(Renderer.Util.isSubmit(null));
    }

    @Test
    public void actionsRedirectForwardAndInclude() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        Action a = new Action.Redirect("home");
        // A relative target gets a leading slash, here and for Forward and Include below.
        assertEquals("redirect:/home", a.toString());
        a.action(req, resp);
        assertEquals("/home", resp.getRedirectedUrl());
        assertEquals("redirect:http://x.org/a", new Action.Redirect("http://x.org/a").toString());

        resp = new MockHttpServletResponse();
        new Action.Forward("/f").action(req, resp);
        assertEquals("/f", resp.getForwardedUrl());
        resp = new MockHttpServletResponse();
        new Action.Include("i").action(req, resp);
        assertEquals("/i", resp.getIncludedUrl());

        resp = new MockHttpServletResponse();
        View.ViewUtil.redirect("/r", req, resp);
        assertEquals("/r", resp.getRedirectedUrl());
        View.ViewUtil.include("/inc", req, resp);
        assertEquals("/inc", resp.getIncludedUrl());
        // The mock response keeps no body for an include, so the captured string is empty.
        assertEquals("", View.ViewUtil.toString("/inc", req, resp));
    }

    @Test
    public void stringResponseKeepsWhatIsWritten() throws Exception {
        StringServletResponse r = new StringServletResponse(new MockHttpServletResponse());
        r.getWriter().print("text");
        assertEquals("text", r.toString());
        r.reset();
        assertEquals("", r.toString());
        try {
            // After getWriter, getOutputStream is refused, as a servlet response gives out only
            // one of the two.
            r.getOutputStream();
            throw new AssertionError();
        } catch (IllegalStateException expected) {
        }
        r = new StringServletResponse(new MockHttpServletResponse());
        // Bytes from the output stream are captured too, and the status set here is reported back.
        r.getOutputStream().write("bytes".getBytes());
        r.setStatus(404);
        assertEquals("bytes", r.toString());
        assertEquals(404, r.getStatus());
    }
}
