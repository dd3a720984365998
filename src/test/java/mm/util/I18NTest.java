/*
 * Exercises the I18N message-file tools. They merge key=value files from a folder into one merged
 * file, merge against a separate input file, extract keys from i18n calls in HTML and Java
 * sources, and load files under shared parsing rules. The ##NO_OVERWRITE## marker splits a file
 * into a merged part and a tail that both merge tools carry over unchanged.
 */
package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class I18NTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergeKeepsTranslatedValuesAndTheNoOverwriteTail() throws Exception {
        File dir = tmp.newFolder("msgs");
        Out.write(new File(dir, "a.i18n"), "hello=Hello\nbye = Bye\n");
        // The merged file already holds translations, and the merge keeps them in place of the
        // source values.
        Out.write(new File(dir, "msgs.MERGED.I18N.UTF-8"), "hello=Bonjour\nbye=Au revoir\n##NO_OVERWRITE##\nextra=kept\n");
        I18N.Merge.main(new String[] {dir.getPath(), "UTF-8"});
        String merged = Out.read(new File(dir, "msgs.MERGED.I18N.UTF-8"));
        // Each source file gets a ### header line that names it.
        assertTrue(merged, merged.contains("###") && merged.contains("a.i18n"));
        assertTrue(merged, merged.contains("hello=Bonjour\n"));
        assertTrue(merged, merged.contains("bye=Au revoir\n"));
        assertTrue(merged, merged.endsWith("##NO_OVERWRITE##\nextra=kept\n"));
    }

    @Test
    public void merge2TakesValuesFromTheInputFile() throws Exception {
        File dir = tmp.newFolder("m2");
        Out.write(new File(dir, "b.i18n"), "title=Title\nnew=New\n");
        // The input file's value for title wins over the folder's value.
        File in = Out.write(new File(tmp.getRoot(), "in.i18n"), "title=Old title\n##NO_OVERWRITE##\nx=1\n");
        File out = new File(tmp.getRoot(), "out.i18n");
        I18N.Merge2.main(new String[] {dir.getPath(), in.getPath(), out.getPath()});
        String merged = Out.read(out);
        assertTrue(merged, merged.contains("title=Old title\n"));
        // A key that exists only in the folder comes out with an empty value.
        assertTrue(merged, merged.contains("new=\n"));
        assertTrue(merged, merged.endsWith("##NO_OVERWRITE##\nx=1\n"));
    }

    @Test
    public void keysOfI18NCallsInHtmlAndJava() throws Exception {
        File src = tmp.newFolder("src");
        // Only the i18n call yields a key; UI.format("ID") adds nothing to the output.
        Out.write(new File(src, "p.html"), "<%=UI.i18n(\"Welcome back\")%>\n<%=UI.format(\"ID\")%>\n");
        Out.write(new File(src, "A.java"), "package a.b;\nclass A { String s = i18n.getString(\"Save file\"); }\n");
        File html = new File(tmp.getRoot(), "html.i18n"), java = new File(tmp.getRoot(), "java.i18n");
        I18N.Html.main(new String[] {src.getPath(), html.getPath()});
        I18N.Java.main(new String[] {src.getPath(), java.getPath()});
        assertEquals("\n#=================p.html====================\nWelcome back=\n\n", Out.read(html));
        // A Java file's header is its package plus its file name.
        assertEquals("\n#=================a.b.A.java====================\nSave file=\n\n", Out.read(java));
    }

    @Test
    public void loadRules() throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        // This stream covers the loader's cases: a #### header, a comment, the '=' and ':'
        // separators with trimming, a NO_TRIM/YES_TRIM section, a line with an empty key, and the
        // NO_OVERWRITE tail.
        String rest = I18N.Util.load(map, new ByteArrayInputStream(("####   a.i18n   ###\n# comment\n a = 1 \nb:2\nc:d=3\n"
            + "#NO_TRIM\n e = 4 \n#YES_TRIM\n f = 5\n=x\n##NO_OVERWRITE##\ng=6\n").getBytes("UTF-8")), "UTF-8");
        // load returns null here, and the entry after ##NO_OVERWRITE## still goes into the map.
        assertNull(rest);
        // A #### line is stored whole as a key, with "### FILE ###" as its value.
        assertEquals("### FILE ###", map.get("####   a.i18n   ###"));
        assertEquals("1", map.get("a"));
        assertEquals("2", map.get("b"));
        // When a line has '=', it splits there, so "c:d=3" keeps the colon inside its key.
        assertEquals("3", map.get("c:d"));
        // Between #NO_TRIM and #YES_TRIM, keys and values keep their spaces.
        assertEquals(" 4 ", map.get(" e "));
        assertEquals("5", map.get("f"));
        assertEquals("6", map.get("g"));
        // The seven entries are the header, a, b, c:d, " e ", f and g. The comment line and "=x"
        // add nothing.
        assertEquals(7, map.size());

        I18N i18n = new I18N.Default(map);
        assertEquals("1", i18n.getString("a"));
        // A missing key falls back to the key itself, unless a default is passed.
        assertEquals("missing", i18n.getString("missing"));
        assertEquals("dflt", i18n.getString("missing", "dflt"));
    }
}
