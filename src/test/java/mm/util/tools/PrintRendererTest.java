/*
 * Checks that PrintRenderer.main renders a named Renderer class into "<class name>.html" in the
 * working directory, and that IME.main prints its page to standard output.
 */
package mm.util.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;

import mm.servlets.IME;
import mm.util.Out;

import org.junit.Test;

public class PrintRendererTest {

    @Test
    public void rendererIsPrintedToItsHtmlFile() throws Exception {
        // The file lands in the working directory, so it is deleted both before and after the run.
        File out = new File("mm.servlets.IME.html");
        out.delete();
        try {
            PrintRenderer.main(new String[] {"mm.servlets.IME"});
            String page = Out.read(out);
            assertTrue(page, page.contains("<BODY OnLoad=\"BodyOnLoad();\">"));
            assertTrue(page, page.contains("ID=\"InputArea\"></TEXTAREA>"));
        } finally {
            out.delete();
        }
    }

    @Test
    public void imePrintsItsPage() throws Exception {
        String page = Out.of(() -> IME.main(new String[0]));
        assertTrue(page, page.contains("<input type=submit name=lowercase value=lowercase>\n</form>"));
    }
}
