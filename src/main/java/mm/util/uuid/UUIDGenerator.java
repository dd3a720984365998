package mm.util.uuid;

import java.net.InetAddress;

/**
 * Base of the id generators: an id is built from this host's address, a value fixed for this JVM,
 * the current time and a counter.
 */
public abstract class UUIDGenerator
{
  private static final int IP;
  private static final int JVM = (int) (System.currentTimeMillis() >>> 8);
  private static short counter = (short) 0;

  static
  {
    int ip;
    try
    {
      byte[] a = InetAddress.getLocalHost().getAddress();
      ip = ((a[0] & 0xff) << 24) | ((a[1] & 0xff) << 16) | ((a[2] & 0xff) << 8) | (a[3] & 0xff);
    }
    catch (Exception e)
    {
      ip = 0;
    }
    IP = ip;
  }

  protected int getIP()
  {
    return IP;
  }

  protected int getJVM()
  {
    return JVM;
  }

  /**
   * Wraps to 0 after Short.MAX_VALUE.
   */
  protected short getCount()
  {
    synchronized (UUIDGenerator.class)
    {
      if (counter < 0)
        counter = 0;
      return counter++;
    }
  }

  protected short getHiTime()
  {
    return (short) (System.currentTimeMillis() >>> 32);
  }

  protected int getLoTime()
  {
    return (int) System.currentTimeMillis();
  }

  public abstract String next();
}
