/*
 * Adds s6 to SSSSS; inherited equality still covers only s1 and s2.
 */
package mm.util.v;

public class S6 extends SSSSS
{
  public String s6;
}
