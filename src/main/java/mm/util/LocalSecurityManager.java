package mm.util;

import java.rmi.RMISecurityManager;
import java.security.Permission;

/**
 *  允许其他 classloader调用securitymanager
 * <pre>
 * example:
 * class Foo implements PrivilegedAction<Void>{
 *  public Void run(){
 *   //something must be use security permission
 *   return null;
 *  }
 * }
 * class Http{
 *    Loader loader=new Loader();
 * 		LocalSecurityManager.setSystemSecurityManager();
 * 		AccessController.doPrivileged(loader);
 * 		LocalSecurityManager.restoreSystemSecurityManager();
 * 		Class c=loader.loadClass("mm.util.PropertiesTool");
 * 		Method m=c.getMethod("main",String[].class);
 * 		m.invoke(null,(Object)new String[]{});
 * }
 * </pre>
 */
class LocalSecurityManager extends RMISecurityManager {
  /**
   * orig holds the manager to restore. target is created once and reused on later calls.
   */
  static SecurityManager orig = null;
  static SecurityManager target = null;

  public LocalSecurityManager() {
    super();
  }

  public static void setSystemSecurityManager() {
    if (target == null) {
      try {
        target = new LocalSecurityManager();
      } catch (Exception e) {
      }
    }

    // orig is replaced only when a manager is installed. With none installed, restore reinstalls
    // whatever orig already held, which is null on first use.
    if (System.getSecurityManager() != null) {
      orig = System.getSecurityManager();
    }
    System.setSecurityManager(target);
  }

  public static void restoreSystemSecurityManager() {
    System.setSecurityManager(orig);
  }


  /**
   * These empty overrides let every permission, thread, accept and listen check pass while this
   * manager is installed.
   */
  public void checkPermission(Permission perm) {
  }

  public void checkPermission(Permission perm, Object context) {
  }

  public void checkAccess(Thread t) {
  }

  public void checkAccess(ThreadGroup g) {
  }

  public void checkAccept(String host, int port) {
  }


  public void checkListen(int port) {
  }
}
