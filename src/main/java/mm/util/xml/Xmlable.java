/*
 * Contract for objects that write themselves as a DOM node and read back.
 */
package mm.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * serialise/deserialise to XML
 */
public interface Xmlable
{
  public Node toXml(Document doc);
  
  public void fromXml(Node in);
}
