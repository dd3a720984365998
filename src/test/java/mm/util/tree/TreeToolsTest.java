/*
 * Tests three command-line tools that read a tree described in a text file. Each test writes its
 * input into a JUnit temporary folder with Out.write, runs one tool's main method and checks what
 * the tool produced. Parser's dump is the text Out.of captures while Parser.main runs. Static
 * writes pages into a "files" directory under the working directory. Tree2Routes writes a routes
 * file, and the test compares its whole content.
 */
package mm.util.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import mm.spring.utils.Tree2Routes;
import mm.util.Out;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parserDumpsTheTree() throws Exception {
        File f = Out.write(new File(tmp.getRoot(), "site.txt"), "@title=Site\n>top:Top @a=1\nchild:Child\n");
        String dump = Out.of(() -> Parser.main(new String[] {f.getPath()}));
        // In the expected dump, the unmarked child line sits at depth two (">>") directly after
        // the top line.
        assertTrue(dump, dump.contains("\t>top:Top @a=1\n>>child:Child\n"));
    }

    @Test
    public void staticWritesARendererFilePerNode() throws Exception {
        File f = Out.write(new File(tmp.getRoot(), "site.txt"),
            ">top:Top @renderer=mm.servlets.IME @charset=UTF-8 @rows=7\nchild:Child\n");
        // The "files" directory is relative to the working directory, not the temporary folder,
        // because Static writes its pages there. Output left over from an earlier run is deleted
        // first, so the existence checks only pass for pages written by this run.
        File files = new File("files");
        files.mkdir();
        new File(files, "top.html").delete();
        new File(files, "child.html").delete();
        try {
            Static.main(new String[] {f.getPath()});
            String top = Out.read(new File(files, "top.html"));
            assertTrue(top, top.contains("<SCRIPT language=javascript src=\"ime/ime.js\"></SCRIPT>"));
            assertTrue(top, top.contains("Rows=\"7\""));
            assertTrue(new File(files, "child.html").exists());
        } finally {
            new File(files, "top.html").delete();
            new File(files, "child.html").delete();
            files.delete();
        }
    }

    @Test
    public void routesFromAViewTree() throws Exception {
        File f = Out.write(new File(tmp.getRoot(), "views.txt"), "@_VIEW_=a.b.UserView\nhome:Home\n"
            + "user/*:User @_OP_=show @_PARAMETERS_=user/id(\\d+)\nlist/*:L @_PARAMETERS_=list/p @view_only=true @CN=lists\n"
            + "x/{y}:X @_OP_=x @_PARAMETERS_=x/y\nabout/*:A @_OP_=about @_PARAMETERS_=/page\n");
        File out = new File(tmp.getRoot(), "routes.txt");
        Tree2Routes.main(new String[] {f.getPath(), out.getPath()});
        // The list node, which has @view_only=true, gets no route. The view class a.b.UserView
        // appears as userView. The parameter user/id(\\d+) becomes /{user}/{id} without its
        // pattern. The parameter /page, which starts with a slash, keeps the node name and gives
        // /about/{page}. A blank line ends the file.
        assertEquals("GET\t/home\tuserView.home\nGET\t/{user}/{id}\tuserView.show\nGET\t/{x}/{y}\tuserView.x\nGET\t/about/{page}\tuserView.about\n\n", Out.read(out));
    }
}
