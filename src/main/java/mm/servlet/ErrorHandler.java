/*
 * Turns a failure during request handling into a diagnostic report and a visit to an error page.
 * DefaultErrorHandler builds the report in memory: stack trace, headers, parameters, request and
 * session attributes, paths and the thread's Context. It copies the report to a per-error file
 * under /tmp. It then stores the exception, the report and an error id as request attributes and
 * redirects to the configured error page.
 */
package mm.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface ErrorHandler {
  public void init(ServletConfig config) throws ServletException;

  public void handleError(HttpServletRequest req, HttpServletResponse rep, Throwable ex)
      throws ServletException;

  class DefaultErrorHandler implements ErrorHandler {
    public static boolean DEBUG = false;
    protected ServletConfig config;

    public void init(ServletConfig config) throws ServletException {
      this.config = config;
      // Without an error_page parameter the target is "/"; the "/error" initializer applies only
      // before init runs.
      this.error_page = config.getInitParameter("error_page");
      if (this.error_page == null) {
        this.error_page = "/";
      }
    }

    private String error_page = "/error";

    @Override
    public void handleError(HttpServletRequest req, HttpServletResponse rep, Throwable ex)
        throws ServletException {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      // The report is built in memory first, so the same text goes both to the file and to the
      // "~ERROR~DETAILS~" attribute.
      HandleError(req, rep, ex, pw);
      pw.close();
      String msg = sw.toString();
      try {
        pw = getErrorWriter(req, rep, ex);
        pw.println(msg);
        pw.close();
      } catch (Throwable e) {
        e.printStackTrace();
        ex.printStackTrace();
      }
      try {
        // The marker means this request already failed once, for example while showing the error
        // page, so a second error is written to file but not redirected again.
        if (req.getAttribute("~ERROR~") != null) {
          return;
        }
        req.setAttribute("~ERROR~", ex);
        req.setAttribute("~ERROR~DETAILS~", msg);
        View.ViewUtil.redirect(error_page, req, rep);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * SimpleDateFormat is not thread-safe, so formatTimeMS locks this shared instance around each
     * call.
     */
    public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MMdd-HHmm-ssSSS");

    public static String formatTimeMS(Date date) {
      synchronized (TIME_FORMAT) {
        return TIME_FORMAT.format(date);
      }
    }

    protected PrintWriter getErrorWriter(HttpServletRequest req, HttpServletResponse rep, Throwable ex)
        throws IOException {
      // A context path "/shop" gives an id of "shop" directly followed by the MMdd-HHmm-ssSSS
      // time; the root context, whose path is "", gives "root" instead.
      String ctx = req.getContextPath();
      if (ctx.length() > 0 && '/' == ctx.charAt(0)) {
        ctx = ctx.substring(1);
      } else {
        ctx = "root";
      }
      ctx = ctx + formatTimeMS(new Date());
      // Stored so the error page can show the id that also names the report file.
      req.setAttribute("~ERROR~ID~", ctx);
      File file = new File("/tmp/" + ctx + ".error");
      // The report holds headers, cookies and session data, so only its owner may read it.
      return new PrintWriter(new OutputStreamWriter(Channels.newOutputStream(Files.newByteChannel(file.toPath(),
          EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING),
          PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))))));
    }

    public static void HandleError(HttpServletRequest req, HttpServletResponse rep, Throwable ex,
        PrintWriter out) throws ServletException {
      // Header and parameter lines show only the first value for each name.
      String name = null;
      String value;
      Enumeration names;
      Date date = new Date();
      out.write("Date:" + date);
      out.println("\n===ErrorStackTrace===");
      if (ex != null) {
        ex.printStackTrace(out);
      }
      out.println("\n===Headers===");
      names = req.getHeaderNames();
      while (names.hasMoreElements()) {
        name = (String) names.nextElement();
        value = req.getHeader(name);
        out.println(name + ":" + value);
      }
      out.println("\n===Parameters===");
      names = req.getParameterNames();
      while (names.hasMoreElements()) {
        name = (String) names.nextElement();
        value = req.getParameter(name);
        out.println(name + ":" + value);
      }
      out.println("\n===RequestAttributes===");
      names = req.getAttributeNames();
      while (names.hasMoreElements()) {
        name = (String) names.nextElement();
        Object vo = req.getAttribute(name);
        out.println(name + ":" + vo);
      }
      out.println("IP:" + req.getRemoteAddr());
      // getSession(false) does not create a session, so this section is left out when none exists.
      HttpSession ses = req.getSession(false);
      if (ses != null) {
        out.println("\n===SessionAttributes===");
        names = ses.getAttributeNames();
        while (names.hasMoreElements()) {
          name = (String) names.nextElement();
          Object vo = ses.getAttribute(name);
          out.println(name + ":" + vo);
        }
      }
      out.println("\n===ServletVars===");
      out.println("ContextPath:" + req.getContextPath());
      out.println("ServletPath:" + req.getServletPath());
      out.println("PathInfo:" + req.getPathInfo());
      out.println("QueryString:" + req.getQueryString());
      out.println("RequestURI:" + req.getRequestURI());
      out.println("Method:" + req.getMethod());
      // Context.LOCAL is read on the calling thread, so this section appears only when that thread
      // has a Context set.
      Context tc = Context.LOCAL.get();
      if (tc != null) {
        out.println("\n===Context===");
        out.println(tc.toString());
      }
    }
  }
}
