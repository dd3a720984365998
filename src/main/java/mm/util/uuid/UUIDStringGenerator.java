/*
 * Builds readable identifiers by writing the five values inherited from UUIDGenerator (getIP,
 * getJVM, getHiTime, getLoTime, getCount) in base 36 and joining them with dots, always in that
 * order. main prints five samples each from this generator and from UUIDHexGenerator, with their
 * lengths.
 */
package mm.util.uuid;

public class UUIDStringGenerator extends UUIDGenerator
{
  private final static String sep = ".";

  private final static String toString(int value)
  {
    // Base 36 uses 0-9 then a-z, and negatives keep a minus sign, so -35 gives "-z".
    return Integer.toString(value, 36);
  }

  private final static String toString(short value)
  {
    return Integer.toString(value, 36);
  }

  public UUIDStringGenerator()
  {
  }

  public String next()
  {
    return new StringBuffer(20).append(toString(getIP())).append(sep)
        .append(toString(getJVM())).append(sep).append(toString(getHiTime()))
        .append(sep).append(toString(getLoTime())).append(sep)
        .append(toString(getCount())).toString();
  }

  public static void main(String[] args) throws Exception
  {
    UUIDGenerator g = new UUIDStringGenerator();

    for (int ii = 0; ii < 5; ++ii)
    {
      String uuid = g.next();

      System.out.println(uuid + ": " + uuid.length());
    }

    g = new UUIDHexGenerator();
    for (int ii = 0; ii < 5; ++ii)
    {
      String uuid = g.next();

      System.out.println(uuid + ": " + uuid.length());
    }

  }
}
