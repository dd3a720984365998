package mm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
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
        assertTrue(lines[9], lines[9].matches("[0-9a-f]{32}: 32"));
    }

    @Test
    public void commandRunsAndPipes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, Command.run("echo hi", null, null, null, out, System.err));
        assertEquals("hi\n", out.toString());
        assertEquals(1, Command.run("false"));
        assertEquals(-1, Command.run("no-such-program-here"));
        Process p = Command.process("echo x", null, null, null, out, null);
        assertEquals(0, p.waitFor());
    }

    @Test
    public void classesOfAPackage() {
        assertTrue(Arrays.asList(Classes.getClasses("mm.app.ui")).contains(mm.app.ui.Page.class));
        assertEquals(0, Classes.getClasses("no.such.pkg").length);
    }

    @Test
    public void idGeneratorIdsAndTheirChecks() {
        IDGenerator g = new IDGenerator("ab");
        String a = g.next(), b = g.next();
        assertTrue(a, a.matches("ab[0-9a-f]{14}") && IDGenerator.isId(a));
        assertFalse(a.equals(b));
        assertFalse(IDGenerator.isId("abc"));
        assertFalse(IDGenerator.isId("0123456789abcX"));
        for (String bad : new String[] {"a", "ag", "a1"}) {
            try {
                new IDGenerator(bad);
                throw new AssertionError(bad);
            } catch (RuntimeException expected) {
            }
        }
    }
}
