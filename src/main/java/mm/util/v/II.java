/*
 * Serializable pair of ints with value equality and a hash of i1 plus 13 times i2.
 */
package mm.util.v;

import java.io.Serializable;

public class II implements Serializable, Comparable
{
  private static final long serialVersionUID = 0;
  public int i1;
  public int i2;

  public String toString()
  {
    return i1 + ":" + i2;
  }

  public int hashCode()
  {
    return i1 + i2 * 13;
  }

  public boolean equals(Object o)
  {
    if (o instanceof II)
    {
      II aa = (II) o;

      return i1 == aa.i1 && i2 == aa.i2;
    }
    else
    {
      return false;
    }
  }

  public int compareTo(Object o)
  {
    // Any non-II argument compares as equal, and i1 never affects order, so 1:5 and 2:5 compare as
    // 0 although equals says they differ.
    if (o instanceof II == false)
      return 0;
    // sort by i2, largest first
    return ((II) o).i2 - i2;
  }
}
