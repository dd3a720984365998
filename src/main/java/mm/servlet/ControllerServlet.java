/*
 * Front servlet that routes every HTTP method through doGet. doGet asks the Controller for a View,
 * sets the content type, lets the View render and passes any failure to the ErrorHandler. init
 * builds these pieces in order from init parameters: an optional Initializer, then the Controller,
 * then the ErrorHandler. Each is created by class name, falling back to the default classes, and
 * the controller and handler then receive the config.
 */
package mm.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerServlet extends HttpServlet {
  private Controller controller;
  private ErrorHandler errorHandler;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    String name = config.getInitParameter("initializer");
    // An initializer that fails is only logged, while a failing controller or error handler stops
    // servlet startup.
    if (name != null) {
      System.out.println("Initializer=============" + name);
      try {
        log("Initializer : " + name);
        System.err.println("Use Initializer " + name);
        Initializer init = (Initializer) Class.forName(name).newInstance();
        init.init(config);
      } catch (Throwable e) {
        e.printStackTrace();
        log("Can not init initializer ", e);
      }
    }
    name = config.getInitParameter("controller");
    if (name != null) {
      try {
        log("Init Controller : " + name);
        this.controller = (Controller) Class.forName(name).newInstance();
        System.err.println("Use Controller " + name);
      } catch (Throwable e) {
        log("Can not init controller ", e);
        throw new ServletException("Can not init controller " + name);
      }
    } else {
      log("Use default Controller");
      System.err.println("Use default Controller");
      this.controller = new Controller.DefaultController();
    }
    this.controller.init(config);
    name = config.getInitParameter("errorHandler");
    if (name != null) {
      try {
        log("Init Error Handler : " + name);
        this.errorHandler = (ErrorHandler) Class.forName(name).newInstance();
        System.err.println("Use ErrorHandler " + name);
      } catch (Throwable e) {
        log("Can not init errorHandler ", e);
        throw new ServletException("Can not init error handler " + name);
      }
    } else {
      log("Use default ErrorHandler");
      System.err.println("Use default ErrorHandler");
      this.errorHandler = new ErrorHandler.DefaultErrorHandler();
    }
    this.errorHandler.init(config);
  }

  /**
   * For JSON bodies the whole body is read once and stored as a string under "_REQ_JS_", each line
   * ending in "\n", for views to parse; other content types leave the body unread.
   */
  private final static void _read_json(HttpServletRequest req) throws IOException {
    String contentType = req.getContentType();
    if (contentType != null && contentType.indexOf("application/json") >= 0) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = req.getReader().readLine()) != null) {
        sb.append(line).append("\n");
      }
      req.setAttribute("_REQ_JS_", sb.toString());
    }
  }

  @Override
  public final void doPut(HttpServletRequest req,
      HttpServletResponse rep) throws ServletException, IOException {
    _read_json(req);
    doGet(req, rep);
  }

  @Override
  public final void doDelete(HttpServletRequest req,
      HttpServletResponse rep) throws ServletException, IOException {
    doGet(req, rep);
  }

  @Override
  public final void doPost(HttpServletRequest req,
      HttpServletResponse rep) throws ServletException, IOException {
    _read_json(req);
    doGet(req, rep);
  }

  /**
   * Answers CORS preflight with headers only and an empty body, without consulting any view; the
   * max age of 1728000 seconds is twenty days.
   */
  @Override
  public final void doOptions(HttpServletRequest req, HttpServletResponse rep) throws ServletException,
      IOException {
    rep.addHeader("Access-Control-Allow-Origin", "*");
    rep.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
    rep.addHeader("Access-Control-Allow-Headers", "X-Requested-With,Origin,Content-Type,Accept");
    rep.addHeader("Access-Control-Max-Age", "1728000");
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse rep) throws ServletException,
      IOException {
    try {
      View view = this.controller.getView(req, rep);
      String ct = view.getContentType(req);
      // The request encoding follows the response charset, so "text/html; charset=UTF-8" makes
      // later parameter reads decode as UTF-8; a null content type leaves both untouched.
      if (ct != null) {
        rep.setContentType(ct);
        req.setCharacterEncoding(rep.getCharacterEncoding());
      }
      view.render(req, rep);
    } catch (IOException ex) {
      errorHandler.handleError(req, rep, ex);
    } catch (ServletException ex) {
      errorHandler.handleError(req, rep, ex);
    } catch (Throwable ex) {
      errorHandler.handleError(req, rep, ex);
    }
  }

  @Override
  public long getLastModified(HttpServletRequest req) {
    try {
      // No response is passed here, so getView must not use it; any failure or missing view yields
      // -1, which HttpServlet treats as unknown and uses to skip conditional GET handling.
      View view = this.controller.getView(req, null);
      if (view == null) return -1;
      return view.getLastModified(req);
    } catch (Throwable ex) {
      return -1;
    }
  }
}
