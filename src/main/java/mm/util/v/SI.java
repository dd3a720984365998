/*
 * Serializable holder of one string and one int, printed as "s1=… i1=…".
 */
package mm.util.v;

import java.io.Serializable;

public class SI implements Serializable
{
  private static final long serialVersionUID = 0;
  public String s1;
  public int i1;

  public String toString()
  {
    return "s1=" + s1 + " i1=" + i1;
  }
}
