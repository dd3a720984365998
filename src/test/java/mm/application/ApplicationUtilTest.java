package mm.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ApplicationUtilTest {

    @Test
    public void saltedHashUsesTheNamedAlgorithm() throws Exception {
        assertEquals(64, ApplicationUtil.hex_salt_hash("pw", "salt", "SHA-256").length());
        assertEquals(40, ApplicationUtil.hex_salt_hash("pw", "salt", "SHA-1").length());
    }

    @Test
    public void navI18NWithoutANodeTranslatesTheKey() {
        ApplicationContext ctx = Contexts.get(new MockHttpServletRequest("GET", "/home"));
        assertEquals("Home", ApplicationUtil.navI18N(ctx, "nav.home"));
        assertEquals("no.such.key", ApplicationUtil.navI18N(ctx, "no.such.key"));
    }
}
