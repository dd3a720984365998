/*
 * Exercises ApplicationUtil and ApplicationConfig with fixed inputs and expected outputs. It
 * covers hashing and hex conversion, id and page parsing, the "||" and "^^" joins, bot and cookie
 * lookups from a mock request, setting static fields from Properties, string formatting and op
 * handlers. Tests needing a request context get it from Contexts.get, which first loads the
 * program's config files, so expectations such as "Home" for nav.home depend on those files.
 */
package mm.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.http.Cookie;

import mm.servlet.Renderer;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ApplicationUtilTest {

    @Test
    public void saltedHashUsesTheNamedAlgorithm() throws Exception {
        // Only lengths are checked: a 32-byte SHA-256 digest gives 64 hex digits, and a 20-byte
        // SHA-1 digest gives 40.
        assertEquals(64, ApplicationUtil.hex_salt_hash("pw", "salt", "SHA-256").length());
        assertEquals(40, ApplicationUtil.hex_salt_hash("pw", "salt", "SHA-1").length());
    }

    @Test
    public void navI18NWithoutANodeTranslatesTheKey() {
        ApplicationContext ctx = Contexts.get(new MockHttpServletRequest("GET", "/home"));
        // A key with no translation comes back unchanged, not as null.
        assertEquals("Home", ApplicationUtil.navI18N(ctx, "nav.home"));
        assertEquals("no.such.key", ApplicationUtil.navI18N(ctx, "no.such.key"));
    }

    @Test
    public void hashesAndHex() {
        // Each byte becomes two lowercase digits, with a leading zero and unsigned: 15 gives "0f"
        // and (byte) 160, stored as -96, gives "a0". The three-argument form takes offset 1 and
        // length 1.
        assertEquals("0fa0", ApplicationUtil.hex(new byte[] {15, (byte) 160}));
        assertEquals("a0", ApplicationUtil.hex(new byte[] {15, (byte) 160}, 1, 1));
        assertArrayEquals(new byte[] {15, (byte) 160}, ApplicationUtil.hex2bytes("0fa0"));
        // These are the standard MD5 and SHA-1 digests of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ApplicationUtil.__hex_md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ApplicationUtil.hex_hash("abc", "SHA-1"));
    }

    @Test
    public void idsPagesAndJoins() {
        // The expectations show toID lowercasing, turning each apostrophe into "_prime" and other
        // punctuation into underscores, and dropping trailing punctuation ("a b!!" gives "a_b").
        // towiki_ID keeps the apostrophe and dot and only replaces the space.
        assertEquals("f_x_prime_prime", ApplicationUtil.toID("F(x)''"));
        assertEquals("a_b", ApplicationUtil.toID("a b!!"));
        assertEquals("it's_a.b", ApplicationUtil.towiki_ID("it's a.b"));
        // Null, negative and non-numeric input all give page 1, while "page3" shows digits are
        // taken from inside the string.
        assertEquals(1, ApplicationUtil.getPage((String) null));
        assertEquals(3, ApplicationUtil.getPage("page3"));
        assertEquals(1, ApplicationUtil.getPage("-2"));
        assertEquals(1, ApplicationUtil.getPage("x"));
        // split11 splits on "||" and trims each part; null stays null.
        assertArrayEquals(new String[] {"a", "b"}, ApplicationUtil.split11(" a || b "));
        assertNull(ApplicationUtil.split11(null));
        // iis joins with "||" and rewrites any "||" inside an element to "^^", so {"a", "b||c"}
        // gives "a||b^^c" and the join stays splittable. iii of null gives "".
        assertEquals("a||b^^c", ApplicationUtil.iis(new String[] {"a", "b||c"}));
        assertEquals("a^^b", ApplicationUtil.iis(Arrays.asList("a||b")));
        assertEquals("1||2", ApplicationUtil.iii(Arrays.asList(1, 2)));
        assertEquals("", ApplicationUtil.iii(null));
    }

    @Test
    public void botsAndCookies() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // Without a User-Agent header there is no bot.
        assertNull(ApplicationUtil.getBot(req));
        req.addHeader("User-Agent", "Mozilla (compatible; Googlebot/2.1)");
        assertEquals("google", ApplicationUtil.getBot(req));
        // The default "dv" is used until the cookie exists.
        assertEquals("dv", ApplicationUtil.getCookieValue(req, "sid", "dv"));
        req.setCookies(new Cookie("sid", "42"));
        assertEquals("42", ApplicationUtil.getCookieValue(req, "sid", "dv"));
    }

    /**
     * One static field per supported kind, plus _HIDDEN and lower to test which field names set
     * skips.
     */
    public static class Settings {
        public static int COUNT;
        public static boolean ON;
        public static File DIR;
        public static String NAME;
        public static String _HIDDEN;
        public static String lower;
    }

    @Test
    public void settingsAreCastToTheirFields() throws Exception {
        Properties p = new Properties();
        // The padded " 7 " must be trimmed to parse as 7.
        p.setProperty("COUNT", " 7 ");
        // "1" is taken as true.
        p.setProperty("ON", "1");
        p.setProperty("DIR", "x/y");
        p.setProperty("NAME", "n");
        p.setProperty("_HIDDEN", "h");
        p.setProperty("lower", "l");
        ApplicationUtil.set(Settings.class, p);
        assertEquals(7, Settings.COUNT);
        assertTrue(Settings.ON);
        assertEquals(new File("x/y"), Settings.DIR);
        assertEquals("n", Settings.NAME);
        // Fields starting with an underscore or a lowercase letter stay null, even though
        // properties for them exist.
        assertNull(Settings._HIDDEN);
        assertNull(Settings.lower);
        // "yes" gives false, so only particular strings, such as the "1" above, count as true.
        assertEquals(Boolean.FALSE, ApplicationUtil.castValue("yes", boolean.class));
        try {
            // long is not a supported kind, so a RuntimeException is expected. The AssertionError
            // is an Error, so it escapes the catch if no exception is thrown.
            ApplicationUtil.castValue("1", long.class);
            throw new AssertionError();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void formatStringAndOpHandlers() throws Exception {
        ApplicationContext ctx = Contexts.get(new MockHttpServletRequest("GET", "/home"));
        ctx.set("who", "Ann");
        // $who is filled from the context. The unset $x_1 is left as x_1 without its dollar sign.
        assertEquals("Hi Ann and x_1!", ApplicationUtil.format_string("Hi $who and $x_1!", ctx));
        // A string with no $ is treated as an i18n key.
        assertEquals("Home", ApplicationUtil.format_string("nav.home", ctx));

        // Registering under an invented name and reading it back shows handlers are found by name
        // and called with type, id and op unchanged.
        ApplicationUtil.setOpHandler("_ECHO_", new ApplicationUtil.OpHandler() {
            public Renderer handle(ApplicationContext c, String type, String id, String op) {
                return new Renderer.Str(type + ":" + id + ":" + op);
            }
        });
        assertEquals("_ECHO_:a:b", ApplicationUtil.getOpHandler("_ECHO_").handle(ctx, "_ECHO_", "a", "b").toString());
        // The op names the nav source and the wrapper as Class:method pairs. On /home, the
        // rendered list marks the home link current.
        Renderer links = ApplicationUtil.getOpHandler("_LINKS_").handle(ctx, "_LINKS_", "main", "Page:sidebar, Page:links");
        StringWriter sw = new StringWriter();
        links.render(new PrintWriter(sw), ctx);
        assertTrue(sw.toString(), sw.toString().contains("<li class=\"current\"><a href=\"/home\">Home</a></li>"));
        // A source method Page does not have yields Renderer.NULL instead of throwing.
        assertTrue(ApplicationUtil.getOpHandler("_LINKS_").handle(ctx, "_LINKS_", "main", "Page:none, Page:links") == Renderer.NULL);
    }

    @Test
    public void configNamesAndKeywords() {
        ApplicationConfig.init(null);
        // Qualified names are kept as they are; simple names get DEFAULT_UI_PACKAGE prepended.
        assertEquals("a.B", ApplicationConfig.getUIClassName("a.B"));
        assertEquals(ApplicationConfig.DEFAULT_UI_PACKAGE + ".Home", ApplicationConfig.getUIClassName("Home"));
        assertTrue(ApplicationConfig.isKeyword("SELECT"));
        assertFalse(ApplicationConfig.isKeyword("table"));
        // After init, ImageServlet's root is the relative directory src/main/webapp/images.
        assertEquals(new File("src/main/webapp/images"), mm.servlets.ImageServlet.IMAGE_ROOT_DIR);
    }
}
