/*
 * Represents a navigation step that can sit wherever a Renderer is expected but writes no output,
 * acting on the response instead. Redirect sends the client to the link, Include inlines another
 * resource's output, and Forward hands the whole request over. Each subclass tags its toString
 * with its kind, for example "forward:/home".
 */
package mm.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mm.application.ApplicationContext;

public abstract class Action implements Renderer {
  protected String link;

  public Action(String link) {
    if ('/' != link.charAt(0)) {
      if (link.indexOf("://") < 0) {
        link = "/" + link;
      }
    }
    this.link = link;
  }

  /**
   * Writes nothing, since the step's work happens in action.
   */
  @Override
  public void render(PrintWriter out, ApplicationContext ctx) {
  }

  public abstract void action(HttpServletRequest req, HttpServletResponse rep)
      throws ServletException, IOException;

  public final static class Redirect extends Action {
    public Redirect(String link) {
      super(link);
    }

    public String toString() {
      return "redirect:" + link;
    }

    public void action(HttpServletRequest req, HttpServletResponse rep)
        throws ServletException, IOException {
      // sendRedirect needs a response that is not yet committed.
      rep.sendRedirect(link);
    }

  }

  public final static class Include extends Action {
    public Include(String link) {
      super(link);
    }

    public String toString() {
      return "include:" + link;
    }

    public void action(HttpServletRequest req, HttpServletResponse rep)
        throws ServletException, IOException {
      req.getRequestDispatcher(link).include(req, rep);
    }
  }

  public final static class Forward extends Action {
    public Forward(String link) {
      super(link);
    }

    public String toString() {
      return "forward:" + link;
    }

    public void action(HttpServletRequest req, HttpServletResponse rep)
        throws ServletException, IOException {
      req.getRequestDispatcher(link).forward(req, rep);
    }
  }
}
