/*
 * Adds s7 to S6; serializable through SS like the rest of the chain.
 */
package mm.util.v;

public class S7 extends S6
{
  public String s7;
}
