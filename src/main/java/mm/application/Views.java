/*
 * Maps request URIs to handlers built from tree-shaped configuration files, and prepares each
 * request's context. The constructor parses the app and theme configs, then init walks every node
 * recursively through buildPath. buildPath turns each node ID into a Path and merges one Handler
 * per path key: theme files fill in the theme, and app files fill in the view name and operation.
 * At request time getView matches the URI against the stored paths, init(ApplicationContext) loads
 * login, user and theme into the context, and the renderer methods resolve the handler's renderer
 * and wrap it in theme components.
 */
package mm.application;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import mm.app.components.User;
import mm.app.security.SecurityUtils;
import mm.app.security.UserDAO;
import mm.app.services.UserService;
import mm.servlet.Action;
import mm.servlet.Renderer;
import mm.spring.UI;
import mm.util.Validator;
import mm.util.nav.Link;
import mm.util.tree.Parser;
import mm.util.tree.TreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/////////////////////////////////////////////////////////////////////
public class Views {

    /**
     * When true, the request log line in init(ApplicationContext) also includes the User-Agent
     * header.
     */
    private static boolean DEBUG_UA=true;

    static Logger LOG=LoggerFactory.getLogger(Views.class);
    
    ////////////////////////////////////////////////////////////////
    private static class ThemeNode {
        public ThemeNode(Theme theme, TreeNode node) {
            this.theme=theme;
            this.node=node;
        }
        /**
         * The theme goes into the request context, while the node is what set_components uses to
         * add components to a renderer.
         */
        private Theme theme;
        private TreeNode node;
        public String toString() {
            return ""+node;
        }
    }

    /////////////////////////////////////////////////////////////////
    private static class Handler {
        /**
         * One entry per path key, shared by theme and view definitions: theme comes from theme
         * configs, view and op come from app configs, and id is the path key either way.
         */
        private ThemeNode theme;
        private String view;
        private String op;
        private String id;
        private Class clazz;
        private Object obj;
        private Method method;
        public String toString() {
            return view+":"+op+" id="+id+" theme="+theme;
        }
    }

    ////////////////////////////////////////////////////////////////
    public static class View {

        /**
         * Pairs a matched handler with the values captured from the URI segments; only getView
         * creates these.
         */
        private View(Handler handler, Map<String,String> vals) {
            this.handler=handler;
            this.vals=vals;
        }

        String getId() {
            return handler.id;
        }

        private Handler handler;
        private Map<String,String> vals;
        public String toString() {
            return handler+":vals="+vals;
        }
    }
    ////////////////////////////////////////////////////////////////
    @Inject
    private UserDAO userDAO;

    /**
     * Path keys whose node has view=true; a later definition of the same key without that flag
     * removes the key again.
     */
    private Set<String> views=new HashSet();
    /**
     * One Path per key, used for URI matching; a later node with the same key replaces the earlier
     * Path.
     */
    private Map<String,Path> paths=new HashMap();
    private Map<String,Handler> handlers=new HashMap();
    /**
     * Root node of the last theme config loaded; used whenever a view has no theme of its own.
     */
    private ThemeNode defaultTheme;
    /**
     * Optional hook, instantiated by class name in the constructor and run at the end of
     * init(ApplicationContext).
     */
    private ApplicationContext.Setup INIT_CONTEXT_SETUP;
   
    ////////////////////////////////////////////////////////////////
    public Path get_defined_path(String s) {
        return paths.get(s);
    }
    /////////////////////////////////////////////////////////////////
    public View getView(String uri) {
        // Strips the context prefix only when a '/' follows it; e.g. with CONTEXT "/app",
        // "/app/home" becomes "home" while "/apple" is left as is.
        if (uri.startsWith(ApplicationConfig.CONTEXT) && uri.length()>ApplicationConfig.CONTEXT.length() && uri.charAt(ApplicationConfig.CONTEXT.length())=='/')
            uri=uri.substring(ApplicationConfig.CONTEXT.length()+1);
        Map<String,String> vals=new HashMap();
        String[] a=uri.split("/");
        // Paths are tried in HashMap order and the first match wins, so when patterns overlap the
        // choice does not follow configuration order.
        for (Iterator i=paths.values().iterator(); i.hasNext(); ) {
            Path p=(Path)i.next();
            // Cleared before each attempt so values captured by a failed partial match do not
            // carry over into the next one.
            vals.clear();
            if (p.matches(a,vals)) {
                LOG.debug(" CHECKING FOR:"+uri+"  get "+p+" handler="+handlers.get(p.getKey()));
                return new View(handlers.get(p.getKey()), vals);
            }
        }
        // No path matched; init(ApplicationContext) treats null as having no view and no view
        // values.
        return null;
    }

    /////////////////////////////////////////////////////////////////
    public final Renderer XXXgetRenderer(ApplicationContext context, View view) throws Exception {
        Renderer r=get_renderer(context, view.handler);

        // An Action is given the request and response to handle itself, so null tells the caller
        // there is nothing left to render.
        if (r instanceof Action) {
            ((Action)r).action(context.request(),context.response());
            return null;
        }
        return getRenderer(context, view, r);
    }

    public final Renderer getRenderer(ApplicationContext context, View view, Renderer r) throws Exception {
        // A missing view or handler passes a null theme, which set_components replaces with the
        // default theme.
        return set_components(r, context, view!=null && view.handler!=null ? view.handler.theme : null);
    }

    private final  Renderer get_renderer(ApplicationContext context, Handler handler) throws Exception {
        String cname=handler.view;
        String op=handler.op;
        LOG.debug("cname="+cname+" op="+op);
        return NavUtil.getRenderer(context, cname, op, null, null, true);        
    }
    
    private final Renderer set_components(Renderer r, ApplicationContext context, ThemeNode theme) {
        if (theme==null) {
            LOG.debug("Use default theme for "+context.getRequestUri());
            theme=defaultTheme;
        }
        try {
            // Any failure while adding theme components is logged and the bare renderer is
            // returned, so a theme error does not stop the page from rendering.
            return NavUtil.setComponents(context, theme.node, null, r);
        }
        catch (Throwable t) {
            LOG.error("Error setting compoents",t);
            return r;
        }
    }

    /////////////////////////////////////////////////////////////////
    public Views(String appConfigs, String themeConfigs, String contextSetup) {
        // Every parsed child gets an "id" string equal to its path key, which build_path computes
        // from the node's ID.
        Parser p=new Parser() {
                protected TreeNode toNode(String name, TreeNode path) throws IOException {
                    TreeNode child=super.toNode(name, path);
                    child._set_string("id",build_path(child).getKey());
                    return child;
                }
            };

        try {
            Collection<TreeNode> views=new LinkedList();
            Collection<TreeNode> themes=new LinkedList();
            // Both arguments are lists of config names separated by '/', and each name is parsed
            // into one tree; e.g. "a.txt/b.txt" yields two trees.
            for (String s: appConfigs.split("/"))
                views.add(ApplicationConfig.getTreeNode(ApplicationConfig.getConfigAsStream(s),null, s, p));
            for (String s: themeConfigs.split("/"))
                themes.add(ApplicationConfig.getTreeNode(ApplicationConfig.getConfigAsStream(s),null, s, p));
            // Parse and config errors are rethrown unchecked, so a bad config stops construction.
            init(views,themes);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The setup class needs a public no-argument constructor; a null or empty name leaves the
        // hook unset.
        if (contextSetup!=null && !contextSetup.equals(""))
            try{
                INIT_CONTEXT_SETUP=(ApplicationContext.Setup)Class.forName(contextSetup).newInstance();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
    }

    /**
     * Themes are processed first, so a key's Handler already holds its theme when a view node with
     * the same key adds its view and operation to it. The top-level children of each theme become
     * paths, while the root becomes defaultTheme, so with several theme files the last one wins.
     */
    private void init(Collection<TreeNode> views, Collection<TreeNode> themes) {
        for (TreeNode t: themes) {
            Theme theme=new Theme(t);
            
            TreeNode[] tn=t.getChildren();
            if (tn!=null)
                for (TreeNode n: tn) 
                    buildPath(n, paths, new ThemeNode(theme, n), handlers, this.views);
            defaultTheme=new ThemeNode(theme,t);
            ApplicationContext.default_theme=theme;
        }        
        for (TreeNode t: views) {
            TreeNode[] tn=t.getChildren();
            if (tn!=null)
                for (TreeNode n: tn) 
                    buildPath(n, paths, null, handlers, this.views);
        }
    }

    /**
     * Turns a node ID into Path elements, one per '/'-separated segment. Literal segments keep
     * their text as the third argument, and segments starting with '*' or '{' get null there. With
     * a _PARAMETERS_ string, its segments supply the names (the ID's segments are used when it is
     * shorter), and "name(x)" is split into name and x. Without it, '{...}' segments lose their
     * braces and are split the same way; e.g. "user/{name(u)}" gives (null,null,"user",null) and
     * (null,"name",null,"u").
     */
    public static Path build_path(TreeNode t) {
        String[] a=t.getID().split("/");
        String[] kvals=new String[a.length];
        Path.Element[] elems=new Path.Element[kvals.length];
        for (int i=0; i<kvals.length; i++) {
            kvals[i]=a[i].startsWith("*") || a[i].startsWith("{") ? null : a[i];
        }
        String s=t.getString("_PARAMETERS_",true);
        if (s!=null) {
            String[] b=s.split("/");
            for (int i=0; i<a.length; i++) {
                String ss=a[i];
                int j;
                if (i<b.length)
                    ss=b[i];
                // The split applies only when '(' is not the first character, and a ')' must
                // follow it for the substring calls to work.
                if ((j=ss.indexOf("("))>0) {
                    int k=ss.indexOf(")",j);
                    String n=ss.substring(j+1,k).trim();
                    ss=ss.substring(0,j).trim();
                    elems[i]=new Path.Element(null,ss,kvals[i],n);
                }
                else {
                    elems[i]=new Path.Element(null,ss,kvals[i],ss);
                }
            }
        }
        else 
            for (int i=0; i<a.length; i++) {
                String ss=a[i];
                Pattern pattern=null;
                if (ss.startsWith("{")) {
                    ss=ss.substring(1,ss.length()-1);
                    int j;
                    if ((j=ss.indexOf("("))>0) {
                        int k=ss.indexOf(")",j);
                        String n=ss.substring(j+1,k).trim();
                        ss=ss.substring(0,j).trim();
                        elems[i]=new Path.Element(pattern,ss,kvals[i],n);
                    }
                    else {
                        elems[i]=new Path.Element(pattern,ss,kvals[i],ss);
                    }
                }
                else
                    elems[i]=new Path.Element(pattern,null,kvals[i],null);
            }
        return new Path(elems);
    }

    /**
     * Recursively registers t and all its descendants under the same theme, which is null for app
     * configs. A theme node sets only theme and id. A view node takes view from _VIEW_ and op from
     * _op_, and its view flag updates the views set. Any existing Handler for the key is reused,
     * so theme and view data merge.
     */
    private static void buildPath(TreeNode t, Map<String,Path> paths, ThemeNode theme, Map<String,Handler> handlers, Set<String> views) {
        
        LOG.info("BuildPath "+t.getID());
        
        Path p=build_path(t);

        // Duplicate keys are only logged; the new Path overwrites the old one just below.
        if (paths.get(p.getKey())!=null) {
            if (theme==null)
                LOG.warn("Redefine handler "+p.getKey());
            else
                LOG.info("Redefine theme "+theme);
        }
        paths.put(p.getKey(), p);
        if (handlers!=null) {
            Handler h=handlers.get(p.getKey());
            if (h==null)
                h=new Handler();
            if (theme!=null && h!=null && h.theme!=null) {
                LOG.warn("!!!! Existing theme "+p.getKey());
            }
            if (theme!=null) {
                if (h.theme!=null)
                    LOG.warn("There is an existing theme for "+p.getKey());
                h.theme=theme;
                h.id=p.getKey();
            }
            else {
                h.view=t.getString("_VIEW_",true);
                h.op=_op_(t);
                h.id=p.getKey();
                // Only the exact string "true" marks a view; any other value un-marks a key that
                // an earlier definition had marked.
                if ("true".equals(t.getString("view")))
                    views.add(p.getKey());
                else if (views.contains(p.getKey())) {
                    LOG.warn("!!! VIEW_ONLY "+p.getKey()+"  redefined as "+h);
                    views.remove(p.getKey());
                }
            }
            handlers.put(p.getKey(), h);
        }
        TreeNode[] tn=t.getChildren();
        if (tn!=null)
            for (TreeNode n: tn) 
                buildPath(n, paths, theme, handlers, views);
    }

    public String toString() {
        return "Handlers="+handlers.values()+"\nPaths="+paths.values()+"\nViews="+views;
    }
    //////////////////////////////////////////////////////////////////////
    private static final String asOp(String s) {
        int i=s.indexOf("/");
        if (i<0)
            return s;
        int ii=s.lastIndexOf("*/");
        String tmp=null;
        if (ii<0)
            tmp=s.replace('/','_');
        else
            tmp=s.substring(ii+2).replace('/','_');
        return tmp;
    }

    public static String _op_(TreeNode n) {
        // An explicit _OP_ value wins; when Validator.empty reports it empty, the op is derived
        // from the node ID.
        String op=n.getString("_OP_");
        if (Validator.empty(op))
            op=asOp(n.getID());
        return op;
    }

    private Theme get_theme(View v) {
        // Falls back to the default theme when there is no view, no handler, or no theme on the
        // handler.
        if (v!=null && v.handler!=null && v.handler.theme!=null)
            return v.handler.theme.theme;
        return defaultTheme.theme;
    }

    public Theme getDefaultTheme() {
        return defaultTheme.theme;
    }
    /////////////////////////////////////////////////////////
    public void init(ApplicationContext context) {
        HttpServletRequest request=context.request();
        // getSession() creates a session when none exists, so one is present for the rest of the
        // request.
        if (request!=null)
            request.getSession();

        User user=null;  
        ApplicationUser login=SecurityUtils.getLogin();
        View view=getView(context.getRequestUri());
        if (view != null) {
            // Values captured from the matched path are added first, and the path variables from
            // UI.getPathVariables after them.
            context.add_all(view.vals);
        }
        Map pathValues=UI.getPathVariables(context.request());
        context.add_all(pathValues);
        String username=context.getString("user");
        if (null != request) {
            LOG.info("URI="+context.getRequestUri()+" vars="+pathValues+" "+(DEBUG_UA?context.request().getHeader("User-Agent"):""));
        }
        
        // The "user" value in the context picks which user is loaded; this is separate from the
        // login returned by SecurityUtils.
        if (username!=null)
            user = UserService.getUser(userDAO, username);
        context.init(login, user, view, get_theme(view));
        // Runs last, so the setup hook sees login, user, view and theme already set.
        if (INIT_CONTEXT_SETUP!=null)
            INIT_CONTEXT_SETUP.setup(context);
    }

    public final Link buildLink(Path p, String text, ApplicationContext context, Map<String,String> vals) {
        Link link=new Link();
        // E.g. CONTEXT "/app" and a path rendered as "user/42" give "/app/user/42".
        link.href=ApplicationConfig.CONTEXT+"/"+p.getPath(context, vals);
        link.text=text;
        return link;
    }
    //////////////////////////////////////////////////////////////////////
    ///////// TEST
    public static void main(String[] a) throws Exception {
        // Builds the views from two config files and prints what "home" resolves to.
        Views views=new Views("navigation.txt", "tg.theme.txt", null);
        System.out.println(views.getView("home"));
    }

    static TreeNode getThemeNode(View view) {
        // Returns null when there is no view or when its handler carries no theme.
        if (view==null)
            return null;
        if (view.handler.theme==null)
            return null;
        return view.handler.theme.node;
    }

}
