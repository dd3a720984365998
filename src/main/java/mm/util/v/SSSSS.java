/*
 * Adds s5 to SSSS; equality still uses only s1 and s2.
 */
package mm.util.v;

public class SSSSS extends SSSS
{
  public String s5;
}
