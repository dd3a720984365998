package mm.util.nav;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import mm.util.tree.Parser;
import mm.util.tree.TreeNode;

import org.junit.Test;

public class RegexOPTest {

    static TreeNode node(String line) throws IOException {
        return new Parser().parse(new BufferedReader(new StringReader(line)), "test").getChildren()[0];
    }

    @Test
    public void pageSuffixUsesTheWholePrefix() throws IOException {
        RegexOP op = new RegexOP(node("list @_PARAMETERS_=a/page(page)"));
        assertTrue(op.matches("list"));
        assertTrue(op.matches("list/page2"));
        assertFalse(op.matches("list/pag2"));
        RegexOP p = new RegexOP(node("list @_PARAMETERS_=a/page(p)"));
        assertTrue(p.matches("list/p3"));
        assertFalse(p.matches("list/3"));
    }
}
