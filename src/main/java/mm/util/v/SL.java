/*
 * Serializable holder of a String S and an int L.
 */
package mm.util.v;

import java.io.Serializable;

public class SL implements Serializable
{
  private static final long serialVersionUID = 0;
  public String S;
  public int L;
}
