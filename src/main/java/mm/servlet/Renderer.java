/*
 * A Renderer writes output to a PrintWriter using an ApplicationContext and is Serializable. Util
 * detects form submits, emits a hidden timestamp field plus CSRF markup, and renders a Renderer to
 * a String. Renderers composes several renderers in order, and Str wraps a string.
 */
package mm.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import mm.application.ApplicationContext;
import mm.spring.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Renderer extends Serializable {
  public final static Renderer[] EMPTY = new Renderer[0];

  public final static Renderer NULL = new Renderer() {
    @Override
    public final void render(PrintWriter out, ApplicationContext ctx) throws IOException {
    }
  };

  public void render(PrintWriter out, ApplicationContext ctx) throws IOException;

  public final static class Util {
    static Logger LOG = LoggerFactory.getLogger(Util.class);

    /**
     * The field name comes from the TS_TOKEN system property, read once when the class loads, and
     * defaults to "_t_".
     */
    private static String TS_TOKEN = System.getProperty("TS_TOKEN", "_t_");

    public static boolean isSubmit(HttpServletRequest req) {
      if (req == null) {
        return false;
      }
      if (Boolean.TRUE.equals(req.getAttribute("_NO_SUBMIT_"))) {
        return false;
      }
      // A request counts as a submit if it is a POST or carries the token field, so a GET form
      // that includes ts also counts; a "_NO_SUBMIT_" attribute set to TRUE overrides both.
      return "POST".equals(req.getMethod()) || req.getParameter(TS_TOKEN) != null;
    }

    public static String ts(ApplicationContext ctx) {
      // The value is the current time in milliseconds written in base 36, and the UI.csrf markup
      // follows the input.
      return "<input type=hidden name=" + TS_TOKEN + " value=" + Long.toString(System.currentTimeMillis(), 36)
          + ">" + UI.csrf(ctx);
    }

    public final static String toString(Renderer renderer) throws IOException {
      return toString(renderer, ApplicationContext.get());
    }

    public final static String toString(Renderer renderer, ApplicationContext ctx) throws IOException {
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw);
      renderer.render(out, ctx);
      out.close();
      return sw.toString();
    }
  }

  public static final class Renderers implements Renderer {
    private Renderer[] renderers;

    /**
     * Keeps the given array itself, so later changes to it show up in rendering, and getRenderers
     * returns that same array.
     */
    public Renderers(Renderer[] renderers) {
      this.renderers = renderers;
    }

    public Renderer[] getRenderers() {
      return this.renderers;
    }

    @Override
    public void render(PrintWriter out, ApplicationContext ctx) throws IOException {
      // A null array or null entries are skipped rather than treated as errors.
      if (this.renderers != null) {
        for (int i = 0; i < this.renderers.length; ++i) {
          if (this.renderers[i] != null) {
            this.renderers[i].render(out, ctx);
          }
        }
      }
    }
  }

  public static final class Str implements Renderer {
    private String str;

    public String toString() {
      return this.str;
    }

    public void __replace_str(String str) {
      this.str = str;
    }

    public Str(String str) {
      this.str = str;
    }

    public void render(PrintWriter out, ApplicationContext ctx) throws IOException {
      out.print(str);
      out.flush();
    }
  }
}
