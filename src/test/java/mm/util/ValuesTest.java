/*
 * Checks the small value classes from mm.util.v (equality, hashing, ordering, toString), the JSON
 * toString of GS.Default, and installing and restoring LocalSecurityManager.
 */
package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mm.util.v.II;
import mm.util.v.SI;
import mm.util.v.SS;
import mm.util.v.SSS;

import org.junit.Test;

public class ValuesTest {

    static SS ss(String a, String b) {
        SS s = new SS();
        s.s1 = a;
        s.s2 = b;
        return s;
    }

    static II ii(int a, int b) {
        II i = new II();
        i.i1 = a;
        i.i2 = b;
        return i;
    }

    @Test
    public void valueClassesCompareByTheirFields() {
        assertEquals(ss("a", null), ss("a", null));
        assertEquals(ss("a", null).hashCode(), ss("a", null).hashCode());
        assertFalse(ss("a", "b").equals(ss("a", null)));
        // equals is false when the other object has a different type.
        assertFalse(ss("a", "b").equals("a:b"));
        SSS sss = new SSS();
        sss.s1 = "a";
        sss.s2 = "b";
        sss.s3 = "c";
        // An SSS equals an SS when their s1 and s2 match.
        assertTrue(sss.equals(ss("a", "b")));
        // With both fields null the hash is 0.
        assertEquals(0, ss(null, null).hashCode());

        assertEquals(ii(1, 2), ii(1, 2));
        // The hash is i1 + i2 * 13, so 1 + 26 = 27.
        assertEquals(1 + 2 * 13, ii(1, 2).hashCode());
        // compareTo orders by i2, highest first
        assertTrue(ii(0, 5).compareTo(ii(0, 3)) < 0);
        // Comparing with a non-II object gives 0.
        assertEquals(0, ii(0, 5).compareTo("x"));
        SI si = new SI();
        si.s1 = "x";
        // toString lists fields as name=value, with the unset i1 printed as 0.
        assertEquals("s1=x i1=0", si.toString());
    }

    public static class Point extends GS.Default {
        public int x = 1;
        public String name = "p";
    }

    @Test
    public void gsDefaultPrintsJson() {
        // The public fields print as JSON in declaration order.
        assertEquals("{\"x\":1,\"name\":\"p\"}", new Point().toString());
    }

    @Test
    public void localSecurityManagerIsSetAndRestored() {
        SecurityManager before = System.getSecurityManager();
        try {
            // Runtimes that refuse to install a security manager throw
            // UnsupportedOperationException, and the test then ends early.
            LocalSecurityManager.setSystemSecurityManager();
        } catch (UnsupportedOperationException noSecurityManagerHere) {
            return;
        }
        try {
            assertTrue(System.getSecurityManager() instanceof LocalSecurityManager);
            // every check passes while it is installed
            System.setProperty("mm.lsm", "x");
            System.clearProperty("mm.lsm");
        } finally {
            LocalSecurityManager.restoreSystemSecurityManager();
        }
        // restore puts back the manager that was there before, which is null here.
        assertEquals(before, System.getSecurityManager());
        assertNull(before);
    }
}
