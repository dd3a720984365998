package mm.util.uuid;

/**
 * Ids of 32 hex digits: ip, jvm, hi time, lo time and count, each at its full width.
 */
public class UUIDHexGenerator extends UUIDGenerator
{
  private final static String format(int value)
  {
    String s = Integer.toHexString(value);
    return "00000000".substring(s.length()) + s;
  }

  private final static String format(short value)
  {
    String s = Integer.toHexString(value & 0xffff);
    return "0000".substring(s.length()) + s;
  }

  public String next()
  {
    return new StringBuffer(32).append(format(getIP())).append(format(getJVM()))
        .append(format(getHiTime())).append(format(getLoTime())).append(format(getCount()))
        .toString();
  }
}
