/*
 * Template for views that build one Renderer per request and write it to the response writer,
 * notifying a Listener around the work.
 */
package mm.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mm.application.ApplicationContext;

public abstract class RendererView implements View {
  /**
   * The default listener ignores every callback; subclasses override this to observe rendering.
   */
  protected Listener getListener(HttpServletRequest req) {
    return NULL.INSTANCE;
  }

  @Override
  public void render(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    Listener listener = getListener(req);
    listener.start(req, resp);
    Renderer renderer = getRenderer(req, resp);
    // With no renderer nothing is written, yet finish still runs with the null renderer.
    if (renderer == null) {
      listener.finish(renderer, req, resp);
      return;
    }
    try {
      listener.beforeRender(renderer, req, resp);
      PrintWriter out = resp.getWriter();
      renderer.render(out, ApplicationContext.get());
      // Closing the writer ends the body, so nothing can be added after render.
      out.close();
      listener.afterRender(renderer, req, resp);
    } finally {
      // finish runs even when rendering throws, while afterRender runs only on success.
      listener.finish(renderer, req, resp);
    }
  }

  @Override
  public long getLastModified(HttpServletRequest req) {
    return -1;
  }

  public String getContentType(HttpServletRequest req) {
    // ControllerServlet uses this to set the response content type and the request encoding.
    return "text/html; charset=UTF-8";
  }

  public abstract Renderer getRenderer(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException;

  private static class NULL implements Listener {
    private static NULL INSTANCE = new NULL();

    public final void start(HttpServletRequest req, HttpServletResponse res) {
    }

    public final void finish(Renderer r, HttpServletRequest req, HttpServletResponse res) {
    }

    public final void beforeRender(Renderer r, HttpServletRequest req, HttpServletResponse res) {
    }

    public final void afterRender(Renderer r, HttpServletRequest req, HttpServletResponse res) {
    }
  }

  /**
   * Call order per request is start, beforeRender, afterRender and finish; the middle two run only
   * when getRenderer returns non-null.
   */
  public static interface Listener {
    public void start(HttpServletRequest req, HttpServletResponse res);

    public void finish(Renderer r, HttpServletRequest req, HttpServletResponse res);

    public void beforeRender(Renderer r, HttpServletRequest req, HttpServletResponse res);

    public void afterRender(Renderer r, HttpServletRequest req, HttpServletResponse res);
  }
}
