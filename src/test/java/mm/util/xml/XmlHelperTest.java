package mm.util.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlHelperTest {

    @Test
    public void typeNamesPastTheTableAreNone() {
        assertEquals("none", XmlHelper.typeToString((short) 13));
        assertEquals("none", XmlHelper.typeToString((short) 0));
        assertEquals(false, "none".equals(XmlHelper.typeToString((short) 1)));
    }
}
