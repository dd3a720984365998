/*
 * Tests the outline parser and TreeNode. Nodes are written as "id:Name @attr=value" lines, and
 * leading '>' characters open nested levels. The tests also cover node files and @dir overlays
 * read next to a root file, lookups by id and path, translation and "||" language selection,
 * combining, replacement and JSON output, and TreeUtil filling Renderer fields, including file:
 * and resource: values.
 */
package mm.util.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mm.servlet.Renderer;
import mm.util.I18N;
import mm.util.Out;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static TreeNode parse(String text) throws IOException {
        return new Parser().parse(new BufferedReader(new StringReader(text)), "test");
    }

    @Test
    public void outlineDepthsAttributesAndComments() throws IOException {
        // Walk: @title before any node belongs to the root, and "# comment" is skipped. ">a:A"
        // opens a top-level node, "@y=2" on its own line adds to a, and b and ">>c" are a's
        // children. d sits under c, and ">e" returns to the top level.
        TreeNode root = parse("@title=Site\n# comment\n>a:A @x=1\n@y=2\nb:B\n>>c:C @type=page\nd\n>e\n");
        assertEquals("Site", root.getString("title"));
        TreeNode[] top = root.getChildren();
        assertEquals(2, top.length);
        TreeNode a = top[0];
        assertEquals("A", a.getName());
        assertEquals("1", a.getString("x"));
        assertEquals("2", a.getString("y"));
        assertEquals("b", a.getChildren()[0].getID());
        TreeNode c = a.getChildren()[1];
        assertEquals("page", c.getType());
        assertEquals("d", c.getChildren()[0].getID());
        assertEquals("e", top[1].getID());
        // With true, getString also looks at ancestors; without it, c has no title of its own.
        assertEquals("Site", c.getString("title", true));
        assertNull(c.getString("title"));
    }

    @Test
    public void filesNamedByIdsAndDirOverlays() throws IOException {
        // The file named by the id "sec" beside the root file adds attributes and children to sec.
        // @dir=over names a folder whose file "leaf" adds key=value attributes to leaf.
        File root = Out.write(new File(tmp.getRoot(), "site.txt"), ">sec @dir=over\nleaf\n");
        Out.write(new File(tmp.getRoot(), "sec"), "@from=file\nkid:Kid\n");
        Out.write(new File(tmp.getRoot(), "over/leaf"), "color=red\n");
        Parser p = new Parser();
        p.setRoot(root);
        // parse() with no arguments reads the file given to setRoot.
        TreeNode sec = p.parse().getChildren()[0];
        assertEquals("file", sec.getString("from"));
        assertEquals("leaf", sec.getChildren()[0].getID());
        assertEquals("red", sec.getChildren()[0].getString("color"));
        // a bare stream has no root file to read dir overlays from
        assertEquals("over", parse(">sec @dir=over\nleaf\n").getChildren()[0].getString("dir"));
    }

    @Test
    public void lookupsAndPaths() throws IOException {
        TreeNode root = parse(">a\nb\n>>c\nd\n");
        TreeNode d = root.getChildRecursive("d");
        assertEquals("d", d.getID());
        assertNull(root.getChildRecursive("zz"));
        assertSame(d, root.getChildByPath(new String[] {"a", "c", "d"}));
        // When zz is missing, getChildByPath returns the last node it reached, c.
        assertEquals("c", root.getChildByPath(new String[] {"a", "c", "zz"}).getID());
        assertTrue(d.hasInPath("a"));
        assertFalse(d.hasInPath("b"));
        assertFalse(root.hasInPath("_ROOT_"));
        // The path holds four nodes: the root, a, c and d.
        assertEquals(4, d.getPath().size());
        assertSame(d, TreeNode.getByID(root, "d"));

        Map<String, TreeNode> map = new HashMap<String, TreeNode>();
        List<TreeNode> dup = new ArrayList<TreeNode>();
        // The top-level b repeats a's child b and lands in dup. The map keeps three ids: _ROOT_, a
        // and b.
        TreeNode.map(parse(">a\nb\n>b\n"), map, dup);
        assertEquals(1, dup.size());
        assertEquals(3, map.size());
    }

    @Test
    public void translateAndSelectLanguage() throws IOException {
        // "||" separates language variants, both in names and in attribute values.
        TreeNode root = parse("a:Hello @description=Bye @title=Keep @i18n-x=Hello\nb:Yes || Ja @label=One || Eins\n");
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("Hello", "Hallo");
        m.put("Bye", "Tschuss");
        m.put("Keep", "Changed");
        root.translate(new I18N.Default(m));
        TreeNode a = root.getChildren()[0];
        // The name, description and the i18n- prefixed attribute are translated, while title keeps
        // its text.
        assertEquals("Hallo|Tschuss|Keep|Hallo", a.getName() + "|" + a.getString("description") + "|" + a.getString("title") + "|" + a.getString("i18n-x"));
        // Index 1 picks the second variant of each "||" value.
        root.select_lang(1);
        TreeNode b = root.getChildren()[1];
        assertEquals("Ja", b.getName());
        assertEquals("Eins", b.getString("label"));
    }

    @Test
    public void combineReplaceAndJson() throws Exception {
        TreeNode base = parse(">a\nx @v=1\n");
        TreeNode other = parse(">o\nx @v=2\ny\n");
        // After combine, x carries v=2, base has two top-level nodes, and y is the first child of
        // the second one.
        base.combine(other);
        assertEquals("2", base.getChildRecursive("x").getString("v"));
        assertEquals(2, base.getChildren().length);
        assertEquals("y", base.getChildren()[1].getChildren()[0].getID());

        TreeNode root = parse("a:A @k=v\nb\n");
        TreeNode nb = parse("b:New\n").getChildren()[0];
        // The new b replaces the child with the same id and gets root as its parent. A node whose
        // id matches no child gives false.
        assertTrue(root.replaceChild(nb));
        assertSame(root, nb.getParent());
        assertFalse(root.replaceChild(parse("zz\n").getChildren()[0]));
        // toNV holds n for the id, v for the name and c for the children; the k attribute is left
        // out.
        assertEquals("{\"n\":\"_ROOT_\",\"c\":[{\"n\":\"a\",\"v\":\"A\"},{\"n\":\"b\",\"v\":\"New\"}]}", root.toNV().toString());
        assertEquals("v", root.getChildren()[0].toJSON().getString("k"));
        // toJSON holds id, name, attributes and children.
        assertEquals("{\"id\":\"a\",\"name\":\"A\",\"children\":[{\"id\":\"c\",\"name\":\"C\",\"k\":\"w\"}]}",
            parse(">a:A\nc:C @k=w\n").getChildren()[0].toJSON().toString());
    }

    public static class Card implements Renderer {
        public String title, body;
        public void render(java.io.PrintWriter out, mm.application.ApplicationContext ctx) {
            out.print("<h1>" + title + "</h1>" + body);
        }
    }

    @Test
    public void treeUtilFillsRendererFieldsFromNodes() throws Exception {
        File body = Out.write(new File(tmp.getRoot(), "body.txt"), "from file");
        // A file: value is read from disk, and the rendered text shows it with a newline added at
        // the end.
        TreeNode n = parse("@charset=UTF-8\np @title=T @body=file:" + body.getPath() + "\n").getChildren()[0];
        assertEquals("<h1>T</h1>from file\n", new String(TreeUtil.DEFAULT.getBytes(n, populated(n)), "UTF-8"));
        // A resource: value is loaded from the classpath.
        TreeNode r = parse("@charset=UTF-8\nq @title=R @body=resource:config/keywords.txt\n").getChildren()[0];
        Card c = populated(r);
        assertEquals("select insert update delete\n", c.body);
        // In Vars, ">" nodes give the top links and their children give the sub links, each with
        // its title.
        Static.Vars vars = Static.Vars.newVars(new java.io.ByteArrayInputStream(">top @title=Top\nsub @title=Sub\n".getBytes()), null);
        assertEquals("Top", vars.getTopLinks()[0][1]);
        assertEquals("Sub", vars.getSubLinks()[0][0][1]);
        // getIndex gives a sub node's position, or -1 for an unknown id.
        assertEquals(0, vars.getIndex("sub"));
        assertEquals(-1, vars.getIndex("none"));
        // A null name gives Renderer.NULL.
        assertSame(Renderer.NULL, vars.getRenderer(null));
    }

    /**
     * Builds a Card and fills its fields from the node's attributes.
     */
    static Card populated(TreeNode n) throws IOException {
        Card c = new Card();
        TreeUtil.DEFAULT.populateValues(n, c);
        return c;
    }
}
