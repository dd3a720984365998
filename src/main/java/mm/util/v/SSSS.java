/*
 * Adds s4 to SSS, keeping SS equality over s1 and s2 only.
 */
package mm.util.v;

public class SSSS extends SSS
{
  public String s4;
}
