/*
 * Plain, non-serializable holder of two strings and an int, with a readable toString.
 */
package mm.util.v;

public class SSI
{
  public String s1;
  public String s2;
  public int i1;

  public String toString()
  {
    return "s1=" + s1 + " s2=" + s2 + " i1=" + i1;
  }

}
