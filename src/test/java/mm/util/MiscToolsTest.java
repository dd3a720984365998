/*
 * Smoke tests for assorted tools. Several main methods are run with their printed output captured
 * through Out.of. The other tests cover Command starting processes with piped streams and
 * interruption, Classes listing a package's classes from folders and jars, TreeUtil filling
 * non-public renderer fields, and IDGenerator. The Command tests need echo, false, cat and sleep
 * on the path.
 */
package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import mm.application.IDGenerator;
import mm.application.Views;
import mm.util.uuid.UUIDStringGenerator;
import mm.util.xml.XmlHelper;

import org.junit.Test;

public class MiscToolsTest {

    @Test
    public void viewsPrintsTheHomeView() throws Exception {
        assertTrue(Out.of(() -> Views.main(new String[0])).contains("Page:home id=home"));
    }

    @Test
    public void xmlHelperDumpsItsSample() throws Exception {
        String out = Out.of(() -> XmlHelper.main(new String[0]));
        assertTrue(out, out.contains("Start NumericConditionExpression Element null"));
        assertTrue(out, out.contains("<NumericConditionExpression operator=\"NE\">"));
    }

    @Test
    public void uuidPrintsTenIds() throws Exception {
        String[] lines = Out.of(() -> UUIDStringGenerator.main(new String[0])).split("\n");
        assertEquals(10, lines.length);
        // Each line is a 32-digit lowercase hex id followed by its length.
        assertTrue(lines[9], lines[9].matches("[0-9a-f]{32}: 32"));
    }

    @Test
    public void commandRunsAndPipes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // run returns the exit code and copies the child's standard output into the given stream.
        assertEquals(0, Command.run("echo hi", null, null, null, out, System.err));
        assertEquals("hi\n", out.toString());
        assertEquals(1, Command.run("false"));
        // A program that cannot be started gives -1 instead of an exception.
        assertEquals(-1, Command.run("no-such-program-here"));
        // process starts the child and returns it without waiting for it.
        Process p = Command.process("echo x", null, null, null, out, null);
        assertEquals(0, p.waitFor());
        ByteArrayOutputStream cat = new ByteArrayOutputStream();
        // The given input stream becomes the child's standard input, and cat echoes it back.
        assertEquals(0, Command.run("cat", null, null, new ByteArrayInputStream("in".getBytes()), cat, System.err));
        assertEquals("in", cat.toString());
    }

    @Test(timeout = 5000)
    public void interruptedRunStopsTheChild() throws Exception {
        // One-element arrays let the lambda hand its results back to the test thread.
        final int[] result = {0};
        final boolean[] flagged = {false};
        Thread t = new Thread(() -> {
            result[0] = Command.run("sleep 20");
            flagged[0] = Thread.currentThread().isInterrupted();
        });
        t.start();
        // The pause gives the child time to start before the interrupt arrives.
        Thread.sleep(300);
        t.interrupt();
        t.join();
        // An interrupted run returns -1 and leaves the thread's interrupt flag set. The 5-second
        // timeout fails the test if run waited out the 20-second sleep.
        assertEquals(-1, result[0]);
        assertTrue(flagged[0]);
    }

    @Test
    public void classesOfAPackage() throws Exception {
        assertTrue(Arrays.asList(Classes.getClasses("mm.app.ui")).contains(mm.app.ui.Page.class));
        // An unknown package gives an empty array, not null.
        assertEquals(0, Classes.getClasses("no.such.pkg").length);
        // a package in a jar: its own classes only
        Class[] rules = Classes.getClasses("org.junit.rules");
        assertTrue(Arrays.asList(rules).contains(org.junit.rules.TemporaryFolder.class));
        // Every class returned carries the package prefix, so no other packages in the same jar
        // leak in.
        for (Class c : rules) assertTrue(c.getName(), c.getName().startsWith("org.junit.rules."));
        // a folder whose path has a space
        Path dir = Files.createTempDirectory("with space");
        Path page = dir.resolve("mm/app/ui/Page.class");
        Files.createDirectories(page.getParent());
        Files.copy(Paths.get("target/classes/mm/app/ui/Page.class"), page);
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // With the context loader swapped for one that has no parent and sees only that folder,
        // the lookup should find just Page.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toUri().toURL()}, null));
        try {
            assertEquals(Arrays.asList(mm.app.ui.Page.class), Arrays.asList(Classes.getClasses("mm.app.ui")));
        } finally {
            Thread.currentThread().setContextClassLoader(old);
            Files.delete(page);
            // Deletes the folders upward from mm/app/ui through the temporary folder itself.
            for (Path p = page.getParent(); !p.equals(dir.getParent()); p = p.getParent()) Files.delete(p);
        }
    }

    /** A renderer outside mm.util.tree whose fields are not public. */
    public static class Note implements mm.servlet.Renderer {
        String title;
        protected String body;

        public void render(java.io.PrintWriter out, mm.application.ApplicationContext ctx) {
            out.print(title + ":" + body);
        }
    }

    @Test
    public void treeFillsTheFieldsOfARendererInAnotherPackage() throws Exception {
        // The @charset line sets the encoding used by getBytes, and the node n carries the title
        // and body attributes.
        mm.util.tree.TreeNode n = new mm.util.tree.Parser().parse(new java.io.BufferedReader(
            new java.io.StringReader("@charset=UTF-8\nn @title=T @body=B\n")), "t").getChildren()[0];
        Note note = new Note();
        // populateValues fills the package-private and protected fields by name from the node's
        // attributes.
        mm.util.tree.TreeUtil.DEFAULT.populateValues(n, note);
        assertEquals("T:B", new String(mm.util.tree.TreeUtil.DEFAULT.getBytes(n, note), "UTF-8"));
    }

    @Test
    public void idGeneratorIdsAndTheirChecks() {
        IDGenerator g = new IDGenerator("ab");
        String a = g.next(), b = g.next();
        // An id is the prefix followed by 14 lowercase hex digits.
        assertTrue(a, a.matches("ab[0-9a-f]{14}") && IDGenerator.isId(a));
        assertFalse(a.equals(b));
        assertFalse(IDGenerator.isId("abc"));
        // isId rejects both the 3-character "abc" and a 14-character string ending in a non-hex X.
        assertFalse(IDGenerator.isId("0123456789abcX"));
        // "ab" is accepted above, while each of these prefixes throws a RuntimeException.
        for (String bad : new String[] {"a", "ag", "a1"}) {
            try {
                new IDGenerator(bad);
                throw new AssertionError(bad);
            } catch (RuntimeException expected) {
            }
        }
    }
}
