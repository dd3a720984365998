/*
 * Covers Html.main and Html.filter. Html.main collects the style blocks of a folder of pages into
 * one CSS file, plus a shell script that fetches or copies the images those blocks reference.
 * Html.filter escapes text for HTML.
 */
package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void styleBlocksGoToOneCssFileWithACopyScript() throws Exception {
        File dir = tmp.newFolder("pages");
        Out.write(new File(dir, "one.html"), "<html>\n<!-- ==STYLE== -->\n<style>\n/*** old ***/\n"
            + ".a { background: url('http://example.com/i/bg.png'); }\n.b { background: url(img/logo.gif); }\n</style>\n</html>\n");
        // The block in this .txt file does not show up in the expected CSS.
        Out.write(new File(dir, "two.txt"), "<!-- ==STYLE== -->\n<style>\n.c {}\n</style>\n");
        File css = new File(tmp.getRoot(), "all.css");
        Html.main(new String[] {dir.getPath(), css.getPath()});
        // Both image URLs are rewritten to img/ plus the file name. The script fetches the remote
        // one with wget and copies the relative one with cp.
        assertEquals("/*** one ***/\n.a { background: url(img/bg.png); }\n.b { background: url(img/logo.gif); }\n\n", Out.read(css));
        String sh = Out.read(new File(css.getPath() + ".sh"));
        assertEquals(true, sh.contains("wget 'http://example.com/i/bg.png'\n") && sh.contains("cp 'img/logo.gif'  .\n"));
    }

    @Test
    public void filterEscapesMarkupAmpersandsAndQuotes() {
        assertEquals("Tom &amp; &quot;Jerry&quot;", Html.filter("Tom & \"Jerry\""));
        assertEquals("&lt;b&gt;", Html.filter("<b>"));
        assertEquals("plain", Html.filter("plain"));
        // null passes straight through as null.
        assertNull(Html.filter(null));
    }
}
