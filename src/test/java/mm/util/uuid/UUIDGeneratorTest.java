/*
 * Checks that two successive next() calls on each generator return different ids in a fixed shape.
 * The string generator gives five dot-separated base-36 fields, each possibly negative, and the
 * hex generator gives 32 lowercase hex digits.
 */
package mm.util.uuid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UUIDGeneratorTest {

    @Test
    public void stringIdsAreFiveBase36FieldsAndDiffer() {
        UUIDGenerator g = new UUIDStringGenerator();
        String a = g.next(), b = g.next();
        assertTrue(a, a.matches("-?[0-9a-z]+(\\.-?[0-9a-z]+){4}"));
        assertFalse(a.equals(b));
    }

    @Test
    public void hexIdsAre32HexDigitsAndDiffer() {
        UUIDGenerator g = new UUIDHexGenerator();
        String a = g.next(), b = g.next();
        assertTrue(a, a.matches("[0-9a-f]{32}"));
        assertFalse(a.equals(b));
    }
}
