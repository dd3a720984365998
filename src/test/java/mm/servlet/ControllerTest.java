/*
 * Drives ControllerServlet through Spring's mock servlet objects: init parameters choose a
 * controller, a views bundle, prefix mode and an error page, and each request goes through service
 * to show which view answers. The helpers build a configured servlet, run one request, and make a
 * GET whose servlet path is its whole URI, with an optional op parameter. NotAView counts its
 * constructions to show that a class that is not a view is not instantiated.
 */
package mm.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ListResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class ControllerTest {

    /** The views bundle a DefaultController reads. */
    public static class Views extends ListResourceBundle {
        protected Object[][] getContents() {
            // /hello maps a servlet path to a view class; default_package supplies the package for
            // short names such as ControllerTest$Ops in the .do requests below.
            return new Object[][] {{"/hello", Hello.class.getName()}, {"default_package", "mm.servlet"}};
        }
    }

    public static class Hello extends View.Simple {
        public void render(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // A plain GET leaves _REQ_JS_ null and a JSON body fills it, so the output shows
            // whether the body was read.
            resp.getWriter().print("hello " + req.getAttribute("_REQ_JS_"));
        }
    }

    public static class Ops extends OpView {
        public void main(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("main");
        }

        public void list(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("list");
        }
    }

    public static class NotAView {
        /**
         * Static and never reset, so the final zero check holds only if nothing in the same run
         * constructs NotAView.
         */
        static int made;

        public NotAView() {
            made++;
        }
    }

    static ControllerServlet servlet(String... params) throws ServletException {
        MockServletConfig cfg = new MockServletConfig();
        // params must be an even-length list of name, value pairs.
        for (int i = 0; i < params.length; i += 2) cfg.addInitParameter(params[i], params[i + 1]);
        ControllerServlet s = new ControllerServlet();
        s.init(cfg);
        return s;
    }

    static MockHttpServletResponse send(ControllerServlet s, MockHttpServletRequest req) throws Exception {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        s.service(req, resp);
        return resp;
    }

    static MockHttpServletRequest get(String path, String op) {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", path);
        req.setServletPath(path);
        if (op != null) req.addParameter("op", op);
        return req;
    }

    @Test
    public void defaultControllerFindsViewsByPathAndClassName() throws Exception {
        ControllerServlet s = servlet("views", Views.class.getName());
        MockHttpServletResponse r = send(s, get("/hello", null));
        assertEquals("hello null", r.getContentAsString());
        assertEquals("text/html", r.getContentType());
        // Without use_prefix a .do path names the view class and op picks its method; with no op,
        // main answers.
        assertEquals("list", send(s, get("/app/ControllerTest$Ops.do", "list")).getContentAsString());
        assertEquals("main", send(s, get("/app/ControllerTest$Ops.do", null)).getContentAsString());
        // use_prefix: the first path segment names the view
        s = servlet("views", Views.class.getName(), "use_prefix", "true");
        assertEquals("list", send(s, get("/ControllerTest$Ops/x/y", "list")).getContentAsString());
    }

    @Test
    public void singleViewControllerAndJsonBodies() throws Exception {
        ControllerServlet s = servlet("controller", Controller.SingleViewController.class.getName(), "view", Hello.class.getName());
        // a container hands out one reader per request
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/any") {
            java.io.BufferedReader reader;
            public java.io.BufferedReader getReader() throws java.io.UnsupportedEncodingException {
                // Returns the same reader on every call, so code that calls getReader more than
                // once keeps one stream position.
                if (reader == null) reader = super.getReader();
                return reader;
            }
        };
        req.setContentType("application/json");
        req.setContent("{\"a\":1}".getBytes("UTF-8"));
        assertEquals("hello {\"a\":1}\n", send(s, req).getContentAsString());
        req = get("/any", null);
        // An OPTIONS request gets CORS headers allowing any origin and the four listed methods.
        req.setMethod("OPTIONS");
        MockHttpServletResponse r = send(s, req);
        assertEquals("*", r.getHeader("Access-Control-Allow-Origin"));
        assertEquals("GET, POST, PUT, DELETE", r.getHeader("Access-Control-Allow-Methods"));
    }

    @Test
    public void refusedOpsAreReportedAndRedirected() throws Exception {
        ControllerServlet s = servlet("views", Views.class.getName(), "error_page", "/oops");
        // None of these names may run as an op; each ends in a redirect to error_page and a report
        // mentioning NoSuchMethodException and the op.
        for (String op : new String[] {"render", "getOp", "nothing"}) {
            MockHttpServletRequest req = get("/app/ControllerTest$Ops.do", op);
            MockHttpServletResponse r = send(s, req);
            assertEquals("/oops", r.getRedirectedUrl());
            // The error id is kept in the ~ERROR~ID~ request attribute and names the report file,
            // which must be readable and writable by its owner only; each file is deleted after
            // reading.
            File report = new File("/tmp/" + req.getAttribute("~ERROR~ID~") + ".error");
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(report.toPath())));
            String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
            report.delete();
            assertTrue(text, text.contains("NoSuchMethodException") && text.contains("op:" + op));
        }
        // A path with no view gives -1, the servlet value for an unknown modification time.
        assertEquals(-1, s.getLastModified(get("/no/view", null)));
        MockHttpServletRequest req = get("/app/ControllerTest$NotAView.do", null);
        assertEquals("/oops", send(s, req).getRedirectedUrl());
        new File("/tmp/" + req.getAttribute("~ERROR~ID~") + ".error").delete();
        assertEquals(0, NotAView.made);
    }
}
