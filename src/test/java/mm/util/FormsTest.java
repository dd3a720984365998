package mm.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import mm.application.ApplicationContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormsTest {

    /** The form template a config names: plain markup for each part. */
    public static class Template implements Forms.Template {
        public void header(PrintWriter out, ApplicationContext c, String header) { out.println("<!--header " + header + "-->"); }
        public void begin_form(PrintWriter out, ApplicationContext c, String title) { out.println("<h2>" + title + "</h2>"); }
        public void js_validate(PrintWriter out, ApplicationContext c, String id, String rules, String messages) { out.println("validate('" + id + "', {" + rules + "});"); }
        public void end_form(PrintWriter out, ApplicationContext c) { out.println("<!--end-->"); }
        public void messages(PrintWriter out, ApplicationContext c) { out.println("<!--messages-->"); }
        public void text(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void file(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void select(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void textarea(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void button(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void submit(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void password(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void radio(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void checkbox(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void hidden(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }
        public void control(PrintWriter out, ApplicationContext c, Forms.Element e) { input(out, e); }

        private void input(PrintWriter out, Forms.Element e) {
            out.println("<input type='" + e.getType() + "' name='" + e.getName() + "' title='" + e.getTitle() + "'>");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formPageFromConfigAndTextBlocks() throws IOException {
        File config = tmp.newFile("contact.txt"), blocks = tmp.newFile("blocks.html"), out = new File(tmp.getRoot(), "contact.jsp");
        Files.write(config.toPath(), (">contact:Contact @template=mm.util.FormsTest$Template\n"
            + "intro\nname:Name @type=text @valid_js=required:true\nsend:Send @type=submit\n").getBytes("UTF-8"));
        Files.write(blocks.toPath(), "<!-- #begin intro -->\n<p>Write to us.</p>\n<!-- #end -->\n".getBytes("UTF-8"));
        Forms.main(new String[] {config.getPath(), blocks.getPath(), out.getPath()});
        String page = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(page, page.contains("validate('contact', {name:{required:true}});"));
        assertTrue(page, page.contains("<p>Write to us.</p>"));
        assertTrue(page, page.contains("<input type='text' name='name' title='${!Name}'>"));
        assertTrue(page, page.contains("<form method=post id='contact'"));
    }
}
