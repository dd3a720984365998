/*
 * Static helpers that build, parse, print and search W3C DOM trees through the standard JAXP
 * factories. The String parse method hands its bytes to the InputStream one, and the File one
 * repeats the same parser setup, with external entities and DTDs off and read or setup failures
 * turned into SAXException. Lookups look only at the direct children of a node, matching by node
 * name or by type code, and getTextValue and getChildTextValue build on them. The add methods
 * attach new elements, attributes and CDATA to an existing tree, and the print methods run an
 * identity Transformer with indenting. Each call makes its own factory; the only shared state is
 * the constant type-name table.
 */
package mm.util.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XmlHelper
{
  /**
   * The DOM Node type codes, which getNodeType() gives.
   */
  public final static short ELEMENT_TYPE = Node.ELEMENT_NODE;

  public final static short ATTR_TYPE = Node.ATTRIBUTE_NODE;

  public final static short TEXT_TYPE = Node.TEXT_NODE;

  public final static short CDATA_TYPE = Node.CDATA_SECTION_NODE;

  public final static short ENTITYREF_TYPE = Node.ENTITY_REFERENCE_NODE;

  public final static short ENTITY_TYPE = Node.ENTITY_NODE;

  public final static short PROCINSTR_TYPE = Node.PROCESSING_INSTRUCTION_NODE;

  public final static short COMMENT_TYPE = Node.COMMENT_NODE;

  public final static short DOCUMENT_TYPE = Node.DOCUMENT_NODE;

  public final static short DOCTYPE_TYPE = Node.DOCUMENT_TYPE_NODE;

  public final static short DOCFRAG_TYPE = Node.DOCUMENT_FRAGMENT_NODE;

  public final static short NOTATION_TYPE = Node.NOTATION_NODE;

  /**
   * Indexed by DOM type code, so entry 1 is Element and entry 12 Notation; entry 0 fills the
   * unused code.
   */
  private static final String[] typeName =
  { "none", "Element", "Attr", "Text", "CDATA", "EntityRef", "Entity",
      "ProcInstr", "Comment", "Document", "DocType", "DocFragment", "Notation" };

  /**
   * Builds an empty document with default factory settings; it returns null instead of throwing
   * when no builder can be configured, so callers must check.
   */
  public static Document newDocument()
  {
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .newDocument();
    }
    catch (ParserConfigurationException e)
    {
      return null;
    }
  }

  /**
   * Delegates to the stream form, so it gets the same entity settings and exception wrapping.
   */
  public static Document createDocument(String xml) throws SAXException
  {
    // The string is encoded as UTF-8, the charset the parser assumes without a declaration.
    return createDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * setFeature throws ParserConfigurationException when the parser lacks one of these features,
   * and that, like a read failure, comes back wrapped in a SAXException, so callers handle a
   * single exception type.
   */
  public static Document createDocument(InputStream xml) throws SAXException
  {
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      return db.parse(xml);
    }
    catch (IOException e)
    {
      throw new SAXException("can not read", e);
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException("Invalid ApplicationConfig ", e);
    }
  }

  /**
   * Same factory setup and exception wrapping as the stream form, but the parser opens and reads
   * the file itself.
   */
  public static Document createDocument(File xml) throws SAXException
  {
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      return db.parse(xml);
    }
    catch (IOException e)
    {
      throw new SAXException("can not read", e);
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException("Invalid ApplicationConfig ", e);
    }
  }

  /**
   * Serialises through an identity Transformer with indenting on; any transform failure propagates
   * unchanged through the broad throws clause.
   */
  public static String toString(Document doc) throws Exception
  {
    Transformer trans = TransformerFactory.newInstance().newTransformer();

    StringWriter sw = new StringWriter();

    trans.setOutputProperty(OutputKeys.INDENT, "yes");
    trans.transform(new DOMSource(doc), new StreamResult(sw));

    return sw.toString();
  }

  /**
   * Writes the same indented form as toString straight to os; the stream is not closed here, so
   * the caller owns it.
   */
  public static void toStream(Document doc, OutputStream os) throws Exception
  {
    Transformer trans = TransformerFactory.newInstance().newTransformer();

    trans.setOutputProperty(OutputKeys.INDENT, "yes");
    trans.transform(new DOMSource(doc), new StreamResult(os));
  }

  /**
   * Returns only the first direct Text child's value; CDATA children have another type code and
   * are skipped, and whitespace counts, so for an element holding a newline and then <b/> the
   * result is that newline.
   */
  public static String getTextValue(Node node)
  {
    Node text = getChildNode(node, TEXT_TYPE);

    if (text != null)
      return text.getNodeValue();
    else
      return null;
  }

  /**
   * Null means either there is no child with that name or the child has no direct text.
   */
  public static String getChildTextValue(Node node, String nodeName)
  {
    Node child = getChildNode(node, nodeName);

    if (child != null)
      return getTextValue(child);
    else
      return null;
  }

  /**
   * Matches getNodeName, so any node kind can match, for instance "#text" finds the first text
   * child; the first matching direct child wins.
   */
  public static Node getChildNode(Node parent, String nodeName)
  {
    NodeList list = parent.getChildNodes();

    if (list == null)
      return null;

    int len = list.getLength();

    Node child;
    for (int ii = 0; ii < len; ++ii)
    {
      child = list.item(ii);

      if (child.getNodeName().equals(nodeName))
        return child;
    }

    return null;
  }

  /**
   * Collects every matching direct child in document order; no match gives an empty array, and
   * null only when the child list itself is null.
   */
  public static Node[] getChildNodes(Node parent, String nodeName)
  {
    NodeList list = parent.getChildNodes();

    if (list == null)
      return null;

    int len = list.getLength();

    List lo = new LinkedList();

    Node child;
    for (int ii = 0; ii < len; ++ii)
    {
      child = list.item(ii);

      if (child.getNodeName().equals(nodeName))
        lo.add(child);
    }

    Node[] res = new Node[lo.size()];

    lo.toArray(res);

    return res;
  }

  public static Node[] getChildNodes(Node parent, String[] nodeName)
  {
    NodeList list = parent.getChildNodes();

    if (list == null)
      return null;

    int len = list.getLength();

    List lo = new LinkedList();

    // The labelled continue moves on after the first matching name, so a child is added once even
    // if nodeName lists its name twice; results follow document order, not the order of the names.
    loop: for (int ii = 0; ii < len; ++ii)
    {
      Node child = list.item(ii);

      for (int jj = 0; jj < nodeName.length; ++jj)
      {
        if (child.getNodeName().equals(nodeName[jj]))
        {
          lo.add(child);
          continue loop;
        }
      }
    }

    Node[] res = new Node[lo.size()];

    lo.toArray(res);

    return res;
  }

  /**
   * Compares type codes such as TEXT_TYPE or ELEMENT_TYPE and returns the first direct match, or
   * null.
   */
  public static Node getChildNode(Node parent, short nodeType)
  {
    NodeList list = parent.getChildNodes();

    if (list == null)
      return null;

    int len = list.getLength();

    Node child;
    for (int ii = 0; ii < len; ++ii)
    {
      child = list.item(ii);

      if (child.getNodeType() == nodeType)
        return child;
    }

    return null;
  }

  /**
   * Like the name-based form but filters on type code, so comments or whitespace text appear only
   * when their own type is asked for.
   */
  public static Node[] getChildNodes(Node parent, short nodeType)
  {
    NodeList list = parent.getChildNodes();

    if (list == null)
      return null;

    int len = list.getLength();

    List lo = new LinkedList();

    Node child;
    for (int ii = 0; ii < len; ++ii)
    {
      child = list.item(ii);

      if (child.getNodeType() == nodeType)
        lo.add(child);
    }

    Node[] res = new Node[lo.size()];

    lo.toArray(res);

    return res;
  }

  /**
   * Unlike getChildNode, only elements match here, so a text node never counts even for the name
   * "#text".
   */
  private final static boolean isNode(Node node, String nodeName)
  {
    return node.getNodeType() == Node.ELEMENT_NODE
        && node.getNodeName().equals(nodeName);
  }

  /**
   * Counts over any caller-supplied NodeList, elements only; for the children of <a><b/>x<b/></a>
   * and "b" the count is 2.
   */
  public static int getChildCount(NodeList list, String nodeName)
  {
    int cnt = 0;
    int len = list.getLength();
    for (int ii = 0; ii < len; ++ii)
    {
      if (isNode(list.item(ii), nodeName))
        ++cnt;
    }
    return cnt;
  }

  /**
   * Get value of CDATA
   */
  public static String getString(Node n)
  {
    NodeList nl = n.getChildNodes();
    String ss = "";

    // Joins the text and CDATA of all direct children in order; a node without them gives "".
    for (int ii = 0; ii < nl.getLength(); ++ii)
    {
      // CDATASection extends Text, so this catches both kinds; text inside nested elements is not
      // reached, so <a>x<![CDATA[y]]><b>z</b></a> gives "xy".
      if (nl.item(ii) instanceof Text)
        ss = ss + nl.item(ii).getNodeValue();
    }

    return ss;
  }

  /**
   * Creates the child through the parent's owner document, so element must already belong to a
   * document; the child goes last among its siblings and is returned for further nesting.
   */
  public static Element addElement(Element element, String key, String value)
  {
    Element child = element.getOwnerDocument().createElement(key);

    child.appendChild(element.getOwnerDocument().createTextNode(value));
    element.appendChild(child);

    return child;
  }

  /**
   * Null or empty values add nothing and return null, so callers can pass optional data without
   * checks.
   */
  public static Element addOptionalElement(Element element, String key,
      String value)
  {
    if (value != null && !value.equals(""))
    {
      return addElement(element, key, value);
    }

    return null;
  }

  /**
   * setAttribute replaces any earlier value for the same key.
   */
  public static void addAttribute(Element element, String key, String value)
  {
    element.setAttribute(key, value);
  }

  /**
   * A null or empty value leaves an existing attribute untouched rather than clearing it.
   */
  public static void addOptionalAttribute(Element element, String key,
      String value)
  {
    if (value != null && !value.equals(""))
    {
      element.setAttribute(key, value);
    }
  }

  /**
   * Going through the attribute node makes a missing attribute give null, where
   * Element.getAttribute would give an empty string.
   */
  public static String getAttribute(Element element, String name)
  {
    Attr attrib = element.getAttributeNode(name);

    if (attrib == null)
      return null;
    else
      return attrib.getValue();
  }

  /*
   * generate <node> <key> <![CDATA[ ... value ... ]]> </key> </node>
   */
  public static void addCDATA(Document doc, Node node, String key, String value)
  {
    // doc must own node, since nodes made by another document cannot be appended to it.
    CDATASection child = doc.createCDATASection(value);
    Element outer = doc.createElement(key);

    outer.appendChild(child);
    node.appendChild(outer);
  }

  /**
   * Reads the first child of the first child named name, which fits the single CDATA section
   * addCDATA writes; a missing child or an empty element throws NullPointerException, and leading
   * whitespace text would be returned instead of the CDATA.
   */
  public static String getCDATA(Node node, String name)
  {
    Node n = getChildNode(node, name);
    NodeList nl = n.getChildNodes();
    Node c = nl.item(0);

    return c.getNodeValue();
  }

  public final static String typeToString(short x)
  {
    // Codes below 1 or past the table map to "none".
    if (x >= typeName.length || x < 1)
      return "none";
    else
      return typeName[x];
  }

  /**
   * Prints a depth-first trace with a Start and an End line around each node; elements show null
   * as their value, text nodes their content.
   */
  public static void debug(Node n)
  {
    System.out.println("Start " + n.getNodeName() + " "
        + typeToString(n.getNodeType()) + " " + n.getNodeValue());
    NodeList nl = n.getChildNodes();

    if (nl != null)
    {
      for (int ii = 0; ii < nl.getLength(); ++ii)
      {
        debug(nl.item(ii));
      }
    }
    System.out.println("End " + n.getNodeName());
  }

  /**
   * Like toString but sets a two-space indent step through the Apache transformer's namespaced
   * key, then reads the text back from the StringWriter held by the result.
   */
  public static String pretty_print(Node dom) throws Exception
  {
    Transformer trans = TransformerFactory.newInstance().newTransformer();
    StreamResult result = new StreamResult(new StringWriter());

    trans.setOutputProperty(OutputKeys.INDENT, "yes");
    trans.setOutputProperty(
        "{http://xml.apache.org/xslt}indent-amount", "2");

    trans.transform(new DOMSource(dom), result);
    return result.getWriter().toString();
  }

  /**
   * Prints the node and one line per direct child without recursing; children get only a Start
   * line, so the single End belongs to n.
   */
  public static void debug2(Node n)
  {
    System.out.println("Start " + n.getNodeName() + " "
        + typeToString(n.getNodeType()) + " " + n.getNodeValue());
    NodeList nl = n.getChildNodes();

    if (nl != null)
    {
      for (int ii = 0; ii < nl.getLength(); ++ii)
      {
        Node m = nl.item(ii);

        System.out.println("Start " + m.getNodeName() + " "
            + typeToString(m.getNodeType()) + " " + m.getNodeValue());
      }
    }
    System.out.println("End " + n.getNodeName());
  }

  /**
   * Parses the sample twice and prints it once as a debug trace and once as indented text.
   */
  public final static void main(String[] args) throws Exception
  {
    String test = "<?xml version=\"1.0\"?>\n" + "<Condition Version=\"1.0\">\n"
        + "  <Condition>\n"
        + "    <NumericConditionExpression operator=\"NE\">\n"
        + "    </NumericConditionExpression>\n" + "  </Condition>\n"
        + "</Condition>\n";

    XmlHelper.debug(XmlHelper.createDocument(test));
    System.out.println(toString(createDocument(test)));
  }
}
