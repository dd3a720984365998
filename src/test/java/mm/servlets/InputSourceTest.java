/*
 * Checks that FILE_INPUT_SOURCE reports the modification time of the file it serves from the
 * webapp root and sends that file's content. The context is rooted at src/main/webapp relative to
 * the working directory, so the test runs from the project directory.
 */
package mm.servlets;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class InputSourceTest {

    @Test
    public void lastModifiedReadsTheFileThatIsServed() throws Exception {
        MockServletContext sc = new MockServletContext("file:src/main/webapp");
        InputSource src = InputSource.FILE_INPUT_SOURCE;
        src.init(new MockServletConfig(sc));
        MockHttpServletRequest req = new MockHttpServletRequest(sc, "GET", "/ime/ime.js");
        assertEquals(new File("src/main/webapp/ime/ime.js").lastModified(), src.getLastModified(req));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        src.handle(req, resp);
        assertEquals(true, resp.getContentAsString().contains("function BodyOnLoad()"));

        // With context path /app the same file is found, so the context path is dropped before
        // lookup.
        req = new MockHttpServletRequest(sc, "GET", "/app/ime/ime.js");
        req.setContextPath("/app");
        assertEquals(new File("src/main/webapp/ime/ime.js").lastModified(), src.getLastModified(req));
    }
}
