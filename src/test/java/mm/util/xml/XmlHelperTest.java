/*
 * Tests XmlHelper's static DOM helpers with a round trip. The test builds a document, serializes
 * it with toString and parses the text back with createDocument. Every read goes to the parsed
 * copy, so each value, attribute and CDATA section must survive serialization and parsing.
 */
package mm.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlHelperTest {

    @Test
    public void typeNamesPastTheTableAreNone() {
        // Type codes 0 and 13 both map to "none", while code 1 gets a real name.
        assertEquals("none", XmlHelper.typeToString((short) 13));
        assertEquals("none", XmlHelper.typeToString((short) 0));
        assertEquals(false, "none".equals(XmlHelper.typeToString((short) 1)));
    }

    @Test
    public void buildAndReadDocuments() throws Exception {
        Document doc = XmlHelper.newDocument();
        Element root = doc.createElement("r");
        doc.appendChild(root);
        // "1 < 2" must be escaped when written and read back unchanged by getChildTextValue.
        XmlHelper.addElement(root, "a", "1 < 2");
        // An empty text and a null attribute value make the optional helpers add nothing, which
        // the assertNull checks for skip and none confirm.
        XmlHelper.addOptionalElement(root, "skip", "");
        XmlHelper.addOptionalAttribute(root, "none", null);
        XmlHelper.addAttribute(root, "k", "v");
        XmlHelper.addCDATA(doc, root, "c", "<raw>");
        XmlHelper.addElement(root, "a", "2");

        Document back = XmlHelper.createDocument(XmlHelper.toString(doc));
        Element r = back.getDocumentElement();
        assertEquals("1 < 2", XmlHelper.getChildTextValue(r, "a"));
        assertEquals(2, XmlHelper.getChildNodes(r, "a").length);
        // Only two a children and one c child exist, and the expected count for the names a, c, a
        // is three.
        assertEquals(3, XmlHelper.getChildNodes(r, new String[] {"a", "c", "a"}).length);
        assertEquals(2, XmlHelper.getChildCount(r.getChildNodes(), "a"));
        assertNull(XmlHelper.getChildNode(r, "skip"));
        assertEquals("v", XmlHelper.getAttribute(r, "k"));
        assertNull(XmlHelper.getAttribute(r, "none"));
        assertEquals("<raw>", XmlHelper.getCDATA(r, "c"));
        // pretty_print must keep the CDATA section as it is, not escape its content.
        assertTrue(XmlHelper.pretty_print(r).contains("<![CDATA[<raw>]]>"));
    }
}
