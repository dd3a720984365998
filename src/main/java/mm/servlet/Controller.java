/*
 * Maps each request to the View object that renders it. SingleViewController returns one view for
 * every request, with its class taken from the "view" init parameter. DefaultController preloads
 * views from a resource bundle of name-to-class entries. For unlisted paths it derives a name from
 * the servlet path, loads that class on first use and caches the instance in viewMap. Both
 * controllers pass each new view through the static init helper, which calls the view's public
 * init(ServletConfig) by reflection.
 */
package mm.servlet;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Controller {
  public View getView(HttpServletRequest req, HttpServletResponse rep) throws ServletException;

  public void init(ServletConfig scfg) throws ServletException;

  public final class SingleViewController implements Controller {
    public static boolean DEBUG = false;

    private View view;

    @Override
    public View getView(HttpServletRequest req, HttpServletResponse rep)
        throws ServletException {
      return this.view;
    }

    public void init(ServletConfig scfg) throws ServletException {
      String name = scfg.getInitParameter("view");
      try {
        if (name == null) {
          name = "mm.application.TemplateView";
        }
        // Any failure, including a class that is not a View, becomes a ServletException naming the
        // class.
        view = (View) Class.forName(name).newInstance();
        DefaultController.init(view, scfg);
      } catch (Throwable e) {
        throw new ServletException("Can not create view " + name, e);
      }
    }
  }

  public static class DefaultController implements Controller {
    /**
     * Static, so every DefaultController shares it, and each init call overwrites it from the
     * DEBUG init parameter.
     */
    public static boolean DEBUG = false;
    /**
     * Keys are servlet paths or view names from the bundle, or names derived in getView;
     * ConcurrentHashMap lets concurrent requests read and add entries.
     */
    protected Map viewMap = new ConcurrentHashMap();
    protected String defaultPackage = null;
    private boolean usePrefix = false;
    protected ServletConfig config;

    @Override
    public void init(ServletConfig config) throws ServletException {
      this.config = config;
      DEBUG = "true".equals(config.getInitParameter("DEBUG"));
      this.viewMap.clear();
      ResourceBundle bundle = null;
      String views = config.getInitParameter("views");
      if (views == null) {
        views = "views";
      }
      try {
        bundle = ResourceBundle.getBundle(views);
      } catch (Exception ex) {
        ex.printStackTrace();
        if (DEBUG) {
          System.err.println(views + ".properties" + " not loaded");
        }
        // A missing bundle is logged but not fatal; views are then resolved only by derived name
        // in getView.
        config.getServletContext().log("!!!!!!\nviews.properties not loaded!!!!\n!!!!!!!\n");
      }
      if (bundle != null) {
        Enumeration keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          String name = bundle.getString(key);
          // The default_package entry is not a view; it sets the package prefix for derived class
          // names.
          if ("default_package".equals(key)) {
            defaultPackage = bundle.getString("default_package");
          } else {
            try {
              View v = (View) Class.forName(name).newInstance();
              DefaultController.init(v, config);
              viewMap.put(key, v);
              System.out.println(key + "==>" + name);
            } catch (Throwable e) {
              e.printStackTrace();
              System.out.println("Failed " + key + "=>" + name);
              config.getServletContext().log("!!!!!!\nCan not init view :" + key + "=" + name
                  + " !!!!\n!!!!!!!\n");
            }
          }
        }
      }
      // Applied after the bundle, so this init parameter wins over a default_package bundle entry.
      String dp = config.getInitParameter("default_package");
      if (dp != null) {
        this.defaultPackage = dp;
      }
      this.usePrefix = "true".equals(config.getInitParameter("use_prefix"));
      if (DEBUG) {
        System.out.println(this.defaultPackage + ":" + usePrefix);
      }
    }

    public View getView(HttpServletRequest req, HttpServletResponse rep)
        throws ServletException {
      String path = req.getServletPath();
      // An exact servlet-path entry, such as a bundle key "/login.do", takes priority over derived
      // names.
      View view = (View) viewMap.get(path);
      if (view != null) {
        if (DEBUG) {
          System.out.println(path + "=> " + view.getClass());
        }
        return view;
      }
      String viewName = null;
      // With prefixes the first path segment is the name: "/user/list" and "/user" both give
      // "user", while any path containing a dot gives the empty name.
      if (usePrefix) {
        int slashAt = path.indexOf("/", 1);
        if (path.indexOf(".") > 0) {
          viewName = "";
        } else {
          if (slashAt < 0) {
            viewName = path.substring(1);
          } else {
            viewName = path.substring(1, slashAt);
          }
        }
      } else {
        // Otherwise the name lies between the last slash and a later dot: "/admin/UserView.do"
        // gives "UserView", while "/admin/list" has no such dot and fails below.
        int slashAt = path.lastIndexOf("/");
        int dotAt = path.lastIndexOf(".");
        if (dotAt > slashAt) {
          viewName = path.substring(slashAt + 1, dotAt);
        }
      }
      if (viewName == null) {
        throw new ServletException("No view is defined for: " + path);
      }
      view = (View) viewMap.get(viewName);
      if (view != null) {
        return view;
      }
      // With default_package "app.views" the name "UserView" loads app.views.UserView; without a
      // package, the name must be a fully qualified class name.
      String className = this.defaultPackage == null ? viewName : (this.defaultPackage + "." + viewName);
      if (DEBUG) {
        System.out.println(path + "=>" + className);
      }
      try {
        // Loaded without running static initializers, so the type check can reject non-View
        // classes first.
        Class cls = Class.forName(className, false, DefaultController.class.getClassLoader());
        if (!View.class.isAssignableFrom(cls)) {
          throw new ServletException(className + " is not a View");
        }
        view = (View) cls.newInstance();
        DefaultController.init(view, config);
        // Cached under the derived name, so later paths that map to the same name reuse this
        // single instance.
        this.viewMap.put(viewName, view);
        return view;
      } catch (Throwable e) {
        throw new ServletException("Can not create view " + className, e);
      }
    }

    /**
     * A Class argument has its static init invoked with no target; any other object has its
     * instance method invoked.
     */
    public final static void init(Object obj, ServletConfig config) {
      System.err.println("Init " + obj);
      if (obj == null) {
        return;
      }
      try {
        Class[] types = new Class[] { ServletConfig.class };
        Class cls;
        if (obj instanceof Class) {
          cls = (Class) obj;
          obj = null;
        } else {
          cls = obj.getClass();
        }
        // A class with no public init(ServletConfig) makes getMethod throw, and the catch below
        // prints and ignores it.
        Method init = cls.getMethod("init", types);
        if (init == null) {
          return;
        }
        init.invoke(obj, config);
        if (DEBUG) {
          System.out.println("Init " + cls);
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
