/*
 * start() runs once before all tests. It points the application at a Derby database through the
 * mm.db.url property, starts Jetty on a free port, moves the editor servlet's basedir under
 * target, installs a cookie manager for the whole JVM and seeds one user row. Every request goes
 * through send, which returns the status, the connection for header checks and the UTF-8 body.
 * Cookies persist across requests and across tests, so the login test clears the store before and
 * after it runs.
 */
package mm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts src/main/webapp in an embedded Jetty and sends it real requests.
 */
public class WebAppTest {

    /**
     * create=true lets Derby create the database under target on first connect; the same URL is
     * given to the application and used for seeding.
     */
    static final String DB = "jdbc:derby:target/web-db;create=true";
    static final File EDITOR = new File("target/editor");
    static Server server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts, so the property is already present when the webapp reads
        // it during startup.
        System.setProperty("mm.db.url", DB);
        EDITOR.mkdirs();
        // Port 0 asks for any free port; the bound port is read back after start and used by send
        // to build URLs.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // The parent class loader is tried first, so the webapp loads classes from the test
        // classpath.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The editor test checks files directly under target/editor, so the servlet must use that
        // directory.
        webapp.getServletHandler().getServlet("editor").setInitParameter("basedir", EDITOR.getPath());
        // Without a default cookie handler, HttpURLConnection would drop the session cookie
        // between requests, which the login flow and its CSRF token need.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        try (Connection c = DriverManager.getConnection(DB)) {
            // The database persists under target between runs, so existing rows are removed before
            // the single user is inserted. The eight values are bound in column order.
            c.createStatement().executeUpdate("DELETE FROM users");
            PreparedStatement ps = c.prepareStatement(
                "INSERT INTO users(uid, name, password, role, type, huid, img, lang) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            String[] v = {"bob", "Bob", "secret", "ROLE_USER", "user", "bob", "", "en"};
            for (int i = 0; i < v.length; i++) ps.setString(i + 1, v[i]);
            ps.executeUpdate();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static class Reply {
        int status;
        HttpURLConnection con;
        String body;
    }

    /**
     * With follow set to false, a caller sees a redirect itself, as the /me check does. A non-null
     * form is written as a URL-encoded body, which makes the request a POST.
     */
    static Reply send(String path, String form, boolean follow) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        con.setInstanceFollowRedirects(follow);
        if (form != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        Reply r = new Reply();
        r.con = con;
        r.status = con.getResponseCode();
        // For status 400 or higher the body is read from getErrorStream, because getInputStream
        // throws in that case. The error stream may be null, which leaves the body empty.
        InputStream in = r.status >= 400 ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            in.close();
        }
        r.body = b.toString("UTF-8");
        return r;
    }

    static Reply get(String path) throws Exception {
        return send(path, null, true);
    }

    static Reply post(String path, String form) throws Exception {
        return send(path, form, true);
    }

    @Test
    public void themedPage() throws Exception {
        Reply r = get("/home");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<title>mm pages</title>"));
        assertTrue(r.body, r.body.contains("<p>Welcome home"));
        assertEquals("tg", r.con.getHeaderField("X-Theme"));
        assertTrue(get("/").body.contains("<p>Welcome home"));
    }

    @Test
    public void userPage() throws Exception {
        assertTrue(get("/user/bob").body.contains("<p class=\"user\">Bob (bob)</p>"));
        assertTrue(get("/user/nobody").body.contains("There is no such user"));
    }

    @Test
    public void navMarksTheCurrentLink() throws Exception {
        String body = get("/user/bob").body;
        assertTrue(body, body.contains("<li class=\"current\"><a href=\"/user/bob\">Profile</a></li>"));
        assertTrue(body, body.contains("<li><a href=\"/home\">Home</a></li>"));
    }

    @Test
    public void loginThenGetLogin() throws Exception {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        // With no cookies, /me answers with a 302 to /login; send is called with follow set to
        // false so the test can see it.
        Reply r = send("/me", null, false);
        assertEquals(302, r.status);
        assertTrue(r.con.getHeaderField("Location").endsWith("/login"));
        assertFalse(get("/user/bob").body.contains("My page"));

        // The hidden _csrf value is scraped from the login form, because the POST must send it
        // back.
        Matcher m = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(get("/login").body);
        assertTrue(m.find());
        r = post("/login", "username=bob&password=secret&_csrf=" + m.group(1));
        assertTrue(r.body, r.body.contains("You are signed in as Bob"));
        // SELF=1 links show only on the signed-in user's own page
        assertTrue(get("/user/bob").body.contains("<a href=\"/me\">My page</a>"));
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    }

    @Test
    public void rendererCache() throws Exception {
        get("/home?nocache=1");
        String first = get("/home").body;
        Thread.sleep(5);
        assertEquals(first, get("/home").body);
        assertFalse(first.equals(get("/home?nocache=1").body));
    }

    @Test
    public void errorPage() throws Exception {
        Reply r = get("/no/such/view");
        // An unknown view gives a 500 page that dumps request attributes; /error lists parameters
        // as name:value, so probe=42 shows as "probe:42".
        assertEquals(500, r.status);
        assertTrue(r.body.contains("===RequestAttributes==="));
        r = get("/error?probe=42");
        assertTrue(r.body, r.body.contains("probe:42"));
    }

    @Test
    public void editor() throws Exception {
        File f = new File(EDITOR, "note.txt");
        f.delete();
        new File(EDITOR, "note.txt.0").delete();
        post("/editor", "file=note.txt&text=First&save=save");
        // The second save must keep the previous content as note.txt.0.
        post("/editor", "file=note.txt&text=Second&save=save");
        assertTrue(new File(EDITOR, "note.txt.0").exists());
        assertTrue(post("/editor", "file=note.txt&edit=edit").body.contains("Second"));
        Reply r = post("/editor", "file=note.txt&download=download");
        assertEquals("attachment; filename=note.txt", r.con.getHeaderField("Content-Disposition"));
        assertEquals("Second", r.body);
        assertTrue(post("/editor", "file=note.txt&text=MiXed&lowercase=1").body.contains("\nmixed</TEXTAREA>"));
        // The form sends "a &lt; b". The textarea shows it as "a &amp;lt; b", so the stored text
        // is escaped again on output.
        post("/editor", "file=note.txt&text=a+%26lt%3B+b&save=save");
        assertTrue(post("/editor", "file=note.txt&edit=edit").body.contains("\na &amp;lt; b\n</TEXTAREA>"));
        // The file name Q&A.txt must come back HTML-escaped inside the value attribute.
        assertTrue(post("/editor", "file=Q%26A.txt").body.contains("value=\"Q&amp;A.txt\">"));
        post("/editor", "file=note.txt&delete=delete");
        assertFalse(f.exists());
    }

    @Test
    public void imePage() throws Exception {
        assertTrue(get("/ime").body.contains("<SCRIPT language=javascript src=\"ime/ime.js\">"));
        Reply r = get("/ime/ime.js");
        assertTrue(r.body.contains("function BodyOnLoad()"));
        assertTrue(r.con.getLastModified() > 0);
    }

    @Test
    public void image() throws Exception {
        Reply r = get("/image?file=placeholder.png");
        assertEquals(200, r.status);
        // The PNG signature's first byte is not valid UTF-8, so it decodes to U+FFFD, followed by
        // "PNG".
        assertTrue(r.body.startsWith("\ufffdPNG"));
        // A file name that climbs out with ../ must get a 404 and not the content of web.xml.
        assertEquals(404, get("/image?file=../WEB-INF/web.xml").status);
    }

    @Test
    public void log4jConfigured() {
        // A root appender named "console" shows that the log4j configuration was loaded.
        assertNotNull(Logger.getRootLogger().getAppender("console"));
    }
}
