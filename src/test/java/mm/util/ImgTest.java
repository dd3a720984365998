/*
 * Checks Img, which rewrites image URLs in a CSS file to img/<name>. It then either writes a shell
 * script to fetch the images or downloads them itself. A scan mode instead prints wget lines for
 * remote URLs found in a folder. Img's output goes into the working directory rather than the
 * TemporaryFolder, so clean runs before and after every test to remove it.
 */
package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImgTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Img writes under tmp/<name> in the working directory. */
    final File out = new File("tmp/imgtest.css");

    @Before
    @After
    public void clean() {
        // Files are deleted before their folders, because File.delete removes only empty
        // directories. The empty string names the output folder itself.
        for (String f : new String[] {"img/one.png", "img/two.gif", "img", "imgtest.css", "imgtest.css.sh", ""})
            new File(out, f).delete();
        // tmp goes last, and only if nothing else is left in it.
        new File("tmp").delete();
    }

    File site() throws Exception {
        // One url() is unquoted and one is double-quoted; both are expected to be rewritten.
        File css = Out.write(new File(tmp.getRoot(), "imgtest.css"), ".a { background: url(i/one.png); }\n.b { background: url(\"i/two.gif\"); }\n");
        // The same PNG serves as both images, since only file lengths are checked later.
        Files.copy(new File("src/main/webapp/images/placeholder.png").toPath(), new File(tmp.newFolder("i"), "one.png").toPath());
        Files.copy(new File("src/main/webapp/images/placeholder.png").toPath(), new File(tmp.getRoot(), "i/two.gif").toPath());
        return css;
    }

    @Test
    public void localFileIsRewrittenWithACopyScript() throws Exception {
        File css = site();
        // Passing the file: URL together with the local CSS path makes Img write a fetch script.
        String url = css.toURI().toURL().toString();
        Img.main(new String[] {url, css.getPath()});
        assertEquals(".a { background: url(img/one.png); }\n.b { background: url(img/two.gif); }\n", Out.read(new File(out, "imgtest.css")));
        // The script's wget line uses the image URL resolved against the CSS file's URL.
        assertTrue(Out.read(new File(out, "imgtest.css.sh")).contains("\nwget " + new File(tmp.getRoot(), "i/one.png").toURI().toURL()));
    }

    @Test
    public void urlIsFetchedWithItsImages() throws Exception {
        // Given only the URL, Img downloads the images as well.
        Img.main(new String[] {site().toURI().toURL().toString()});
        assertEquals(".a { background: url(img/one.png); }\n.b { background: url(img/two.gif); }\n", Out.read(new File(out, "imgtest.css")));
        // The 72 bytes of the copied placeholder show that two.gif was fetched in full.
        assertEquals(72, new File(out, "img/two.gif").length());
    }

    @Test
    public void scanModeListsEachRemoteUrlOnce() throws Exception {
        File dir = tmp.newFolder("scan");
        Out.write(new File(dir, "a.html"), "<img src=\"http://example.com/a.png\"> http://example.com/s.css\n");
        Out.write(new File(dir, "b.css"), "url(https://example.com/a.png) url(http://example.com/a.png)\n");
        Out.write(new File(dir, "c.txt"), "http://example.com/c.png\n");
        // Scan mode runs with the DO_IMG property set. The property is cleared in finally so later
        // tests see the normal mode.
        System.setProperty("DO_IMG", "1");
        try {
            // ".html:.css" limits the scan to those extensions, so the URL in c.txt is not
            // printed.
            String printed = Out.of(() -> Img.main(new String[] {dir.getPath(), ".html:.css"}));
            // Three lines: s.css, the http a.png and the https a.png. The http a.png that appears
            // in both files is printed only once.
            assertEquals(3, printed.split("\n").length);
            assertTrue(printed, printed.contains("wget http://example.com/s.css\n") && printed.contains("wget https://example.com/a.png\n"));
        } finally {
            System.clearProperty("DO_IMG");
        }
    }
}
