/*
 * Adds s3 to SS; inherited equals and hashCode still compare only s1 and s2.
 */
package mm.util.v;

public class SSS extends SS
{
  public String s3;
}
