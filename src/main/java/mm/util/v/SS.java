/*
 * Serializable pair of strings with null-tolerant value equality; the hash is s1's hash plus 7
 * times s2's, with a null counting as 0.
 */
package mm.util.v;

import java.io.Serializable;

public class SS implements Serializable
{
  private static final long serialVersionUID = 0;
  public String s1;
  public String s2;

  public String toString()
  {
    return s1 + ":" + s2;
  }

  public int hashCode()
  {
    return (s1 == null ? 0 : s1.hashCode()) + 7
        * (s2 == null ? 0 : s2.hashCode());
  }

  /**
   * Two nulls are equal, and null never equals a non-null string.
   */
  private final static boolean equals(String a, String b)
  {
    if (a == null)
      return b == null;
    else
      return a.equals(b);
  }

  public boolean equals(Object o)
  {
    if (o instanceof SS)
    {
      SS aa = (SS) o;

      return equals(aa.s1, s1) && equals(aa.s2, s2);
    }
    else
    {
      return false;
    }
  }
}
