/*
 * Hook that servlet init runs before the controller is created.
 */
package mm.servlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public interface Initializer {
  public void init(ServletConfig config) throws ServletException;
}
