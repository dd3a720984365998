/*
 * Tests GetCSS. Given a main CSS file of @import lines and a folder of pages, it writes each
 * imported name's style block from the matching HTML page to its own CSS file. It also writes all
 * the blocks together into main.css.all.css. With "print" as the second argument, it writes a
 * pretty-printed copy instead.
 */
package mm.util.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;

import mm.util.Out;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetCSSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importedStyleBlocksBecomeCssFiles() throws Exception {
        // gone.css has no matching page and adds nothing to either output.
        File main = Out.write(new File(tmp.getRoot(), "main.css"), "@import \"base.css\";\n@import \"menu.css\";\n@import \"gone.css\";\n");
        File pages = tmp.newFolder("pages");
        Out.write(new File(pages, "base.html"), "<!-- ==STYLE== -->\n<style>\n/** x **/\nbody { margin: 0; }\n"
            + ".x { background: url(http://example.com/a-b.png); }\n</style>\n");
        Out.write(new File(pages, "menu.html"), "<!-- ==STYLE== -->\n<style>\n.m{color:red}\n</style>\n");
        GetCSS.main(new String[] {main.getPath(), pages.getPath()});
        assertEquals("body { margin: 0; }\n.x { background: url(img/a_b.png); }\n\n", Out.read(new File(tmp.getRoot(), "base.css")));
        // In the combined file, each block opens with a banner naming it.
        assertEquals("/******     base    ******/\nbody { margin: 0; }\n.x { background: url(img/a_b.png); }\n\n"
            + "/******     menu    ******/\n.m{color:red}\n\n\n", Out.read(new File(tmp.getRoot(), "main.css.all.css")));
    }

    @Test
    public void printSplitsRules() throws Exception {
        File css = Out.write(new File(tmp.getRoot(), "m.css"), ".m{color:red;size:1px}\n");
        GetCSS.main(new String[] {css.getPath(), "print"});
        // The expected output splits the rule after the opening brace and after the semicolon.
        assertEquals(".m{\n\tcolor:red;\nsize:1px}\n\n", Out.read(new File(tmp.getRoot(), "m.css.pretty.css")));
    }
}
