/*
 * Dispatches a request to the subclass's public method named by the "op" parameter, taking
 * (request, response), and uses "main" when op is absent; any failure, including an unknown op,
 * becomes a ServletException.
 */
package mm.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpView implements View {
  public final static Class[] PARAM_TYPES = new Class[] { HttpServletRequest.class,
      HttpServletResponse.class };

  protected String getOp(HttpServletRequest req) {
    return req.getParameter("op");
  }

  protected void handleException(Exception ex, HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    ex.printStackTrace();
    // Exceptions thrown inside an op method arrive wrapped in InvocationTargetException and are
    // wrapped again here.
    throw new ServletException(ex);
  }

  @Override
  public long getLastModified(HttpServletRequest req) {
    return -1;
  }

  public String getContentType(HttpServletRequest req) {
    return "text/html; charset=UTF-8";
  }

  public final void invoke(String op, HttpServletRequest req, HttpServletResponse resp)
      throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Class cls = this.getClass();
    java.lang.reflect.Method method = cls.getMethod(op, PARAM_TYPES);
    Class declaring = method.getDeclaringClass();
    // Rejects "render", which would re-enter dispatch, and also methods declared in OpView itself
    // or outside the OpView hierarchy, such as Object's, so only subclass methods are callable;
    // op=save calls save(req, resp).
    if ("render".equals(op) || declaring == OpView.class || !OpView.class.isAssignableFrom(declaring)) {
      throw new NoSuchMethodException(op);
    }
    method.invoke(this, new Object[] { req, resp });
  }

  public void render(HttpServletRequest req, HttpServletResponse rep) throws ServletException,
      IOException {
    try {
      String op = getOp(req);
      if (op == null) {
        op = "main";
      }
      this.invoke(op, req, rep);
    } catch (Exception e) {
      handleException(e, req, rep);
    }
  }
}
