/*
 * Tests RegexOP, which is built from a tree node whose id is a path pattern with * segments. An
 * optional @_PARAMETERS_ attribute lists slash-separated names, some with a default in
 * parentheses. The tests check matching of request paths, building a path from a context plus
 * overrides, and writing a parsed path back into a context.
 */
package mm.util.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mm.servlet.Context;

import mm.util.tree.Parser;
import mm.util.tree.TreeNode;

import org.junit.Test;

public class RegexOPTest {

    /**
     * Parses one outline line and returns its first node.
     */
    static TreeNode node(String line) throws IOException {
        return new Parser().parse(new BufferedReader(new StringReader(line)), "test").getChildren()[0];
    }

    @Test
    public void pageSuffixUsesTheWholePrefix() throws IOException {
        // The trailing page segment may be absent. When present, it must start with the whole
        // default text followed by the number, so "pag2" fails.
        RegexOP op = new RegexOP(node("list @_PARAMETERS_=a/page(page)"));
        assertTrue(op.matches("list"));
        assertTrue(op.matches("list/page2"));
        assertFalse(op.matches("list/pag2"));
        RegexOP p = new RegexOP(node("list @_PARAMETERS_=a/page(p)"));
        assertTrue(p.matches("list/p3"));
        assertFalse(p.matches("list/3"));
    }

    /**
     * A minimal map-backed Context for the build and setParameters calls.
     */
    static class Values implements Context {
        Map<String, Object> map = new HashMap<String, Object>();
        public String getString(String key) { return (String) map.get(key); }
        public void set(String key, Object value) { map.put(key, value); }
    }

    @Test
    public void exactPatternPrefixBuildAndParameters() throws IOException {
        RegexOP exact = new RegexOP(node("about"));
        assertTrue(exact.matches("about"));
        assertFalse(exact.matches("about/x"));
        // A pattern without * builds to itself, even with no context.
        assertEquals("about", exact.build(null, null));

        TreeNode n = node("user/*/post/* @_PARAMETERS_=u/uid(anon)/p/pid(1)");
        RegexOP op = new RegexOP(n);
        // The constructor stores the RegexOP as the node's value.
        assertTrue(n.getValue() == op);
        assertTrue(op.matches("user/ann/post/7"));
        assertFalse(op.matches("usr/ann/post/7"));
        assertFalse(op.matches("user/ann/other/7"));
        Values c = new Values();
        c.set("uid", "bob");
        // uid comes from the context, and pid falls back to its default 1.
        assertEquals("user/bob/post/1", op.build(c, null));
        // The override map wins over the context.
        assertEquals("user/cy/post/1", op.build(c, Collections.singletonMap("uid", "cy")));
        // With no context, both defaults are used.
        assertEquals("user/anon/post/1", op.build(null, null));
        // Parsing the shorter path "user/ann" leaves pid at its default 1, and u and p as asserted
        // below.
        op.setParameters("user/ann", c);
        assertEquals("user|ann|p|1", c.getString("u") + "|" + c.getString("uid") + "|" + c.getString("p") + "|" + c.getString("pid"));

        // @_PATTERN_ gives the regex directly, and neither alternative accepts "list/42".
        RegexOP custom = new RegexOP(node("list/* @_PATTERN_=list/[a-z]+|list/$x @x=all"));
        assertTrue(custom.matches("list/all"));
        assertFalse(custom.matches("list/42"));
    }
}
