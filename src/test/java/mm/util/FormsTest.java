/*
 * Runs Forms.main on a form description and an HTML file of named text blocks, then looks for
 * fragments of the JSP page it writes. The description has one ">" header line naming the form and
 * its template, then one line per field with @ attributes. The second test turns on the static
 * Forms.IS_SPRING switch, which is shared by every caller, so it is reset in finally to keep later
 * tests on the default path.
 */
package mm.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formPageFromConfigAndTextBlocks() throws IOException {
        File config = tmp.newFile("contact.txt"), blocks = tmp.newFile("blocks.html"), out = new File(tmp.getRoot(), "contact.jsp");
        // The bare "intro" line has no attributes, and its content comes from the block of the
        // same name in the blocks file. @valid_js becomes a jQuery validate rule, and @options
        // lists "value : label" pairs separated by commas.
        Files.write(config.toPath(), (">contact:Contact @template=mm.app.ui.FormTemplate\n"
            + "intro\nname:Name @type=text @valid_js=required:true\ntopic:Topic @type=select @options=a : A , b : B\n"
            + "text:Text @type=textarea\nsend:Send @type=submit\n").getBytes("UTF-8"));
        Files.write(blocks.toPath(), "<!-- #begin intro -->\n<p>Write to us.</p>\n<!-- #end -->\n".getBytes("UTF-8"));
        Forms.main(new String[] {config.getPath(), blocks.getPath(), out.getPath()});
        String page = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        // The validation rule is keyed by the field id "name". messages stays empty because the
        // description gives none.
        assertTrue(page, page.contains("<script>$('#contact').validate({rules: {name:{required:true}}, messages: {}});</script>"));
        assertTrue(page, page.contains("<p>Write to us.</p>"));
        // The label text is emitted as a ${!Name} expression rather than as literal text.
        assertTrue(page, page.contains("<label>${!Name} <input type='text' id='name' name='name' class='form-control' value=''></label>"));
        // Each option carries a JSP scriptlet that prints SELECTED when the page variable named
        // after the field equals the option's value.
        assertTrue(page, page.contains("<select id='topic' name='topic' class='form-control'><option value=\"a\"  <%if(\"a\".equals(topic)){%>SELECTED<%}%>>A</option>"));
        assertTrue(page, page.contains("<textarea id='text' name='text' class='form-control'></textarea>"));
        assertTrue(page, page.contains("<input type='submit' id='send' name='send' class='' value='${!Send}'>"));
        assertTrue(page, page.contains("<form method=post id='contact'"));
    }

    @Test
    public void springAccessorsHaveTheVariableType() throws IOException {
        // The blocks file stays empty because this form uses no text blocks.
        File config = tmp.newFile("age.txt"), blocks = tmp.newFile("none.html"), out = new File(tmp.getRoot(), "age.jsp");
        Files.write(config.toPath(), ">age:Age @template=mm.app.ui.FormTemplate\nage:Age @type=call:control:x @var=int age\n".getBytes("UTF-8"));
        Forms.IS_SPRING = true;
        try {
            Forms.main(new String[] {config.getPath(), blocks.getPath(), out.getPath()});
        } finally {
            Forms.IS_SPRING = false;
        }
        String page = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        // With IS_SPRING set, "@var=int age" produces an int-typed getter and setter for the
        // field.
        assertTrue(page, page.contains("public int getAge(){return age;}") && page.contains("public void setAge(int age){"));
    }
}
