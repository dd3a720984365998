/*
 * Checks that Errors.HandleError writes a dump of a mock GET request, captured in a StringWriter,
 * that names its parameters, its URI and the exception's class and message.
 */
package mm.app.controllers;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ErrorsTest {

    @Test
    public void dumpNamesTheRequestParametersAndTheError() {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/x");
        req.addParameter("q", "42");
        StringWriter sw = new StringWriter();
        Errors.HandleError(req, new IllegalStateException("boom"), new PrintWriter(sw));
        String dump = sw.toString();
        // Parameters appear as name:value under a "===Parameters===" heading. Passing the dump as
        // the message prints it on failure.
        assertTrue(dump, dump.contains("===Parameters===\nq:42"));
        assertTrue(dump, dump.contains("java.lang.IllegalStateException: boom"));
        assertTrue(dump, dump.contains("RequestURI:/x"));
    }
}
