/*
 * Keeps one context object per HTTP request, stored as a request attribute, on top of Spring's
 * RequestContext. The static get methods look up that attribute or create and store a new context,
 * and the constructor also registers the instance with LOCAL and RendererView. Within a request
 * the object carries a string-keyed value map, the login and user, the view and theme set through
 * init, the client setup data and the style and script providers. It also offers message lookup,
 * translation, links, redirects and forwards.
 */
package mm.application;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mm.app.controllers.Errors;
import mm.app.ui.ScriptProvider;
import mm.app.ui.StyleProvider;
import mm.servlet.Action;
import mm.servlet.Context;
import mm.servlet.Renderer;
import mm.spring.RendererView;
import mm.spring.Support;
import mm.spring.UI;
import mm.util.Validator;
import mm.util.nav.Link;
import mm.util.tree.TreeNode;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.context.NoSuchMessageException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.web.servlet.support.RequestContext;

public class ApplicationContext extends RequestContext implements Context {
    private static final String CONTEXT_KEY = "_CONTEXT_";

    /**
     * Uses the request from Support and creates the context without a response, servlet context or
     * model when none is stored yet, so later calls in the same request get the same instance.
     */
    public static final ApplicationContext get() {
        HttpServletRequest req = Support.getRequest();
        Object obj = req.getAttribute(CONTEXT_KEY);
        if (obj != null) return (ApplicationContext) obj;

        ApplicationContext cxt = new ApplicationContext(req, null, null, null);
        req.setAttribute(CONTEXT_KEY, cxt);
        return cxt;
    }

    /**
     * Returns null if no context has been created for this request yet.
     */
    public static final ApplicationContext __get_from_request(HttpServletRequest req) {
        return (ApplicationContext) req.getAttribute(CONTEXT_KEY);
    }

    public static ApplicationContext get(
            HttpServletRequest request,
            HttpServletResponse response,
            ServletContext servletContext,
            Map<String, Object> modelMap, boolean reuse_existing) {
        // When reuse_existing is false, a new context always replaces the one stored on the
        // request.
        if (reuse_existing) {
            Object obj = request.getAttribute(CONTEXT_KEY);
            if (obj != null) return (ApplicationContext) obj;
        }

        ApplicationContext cxt = new ApplicationContext(request, response, servletContext, modelMap);
        request.setAttribute(CONTEXT_KEY, cxt);
        return cxt;
    }

    private ApplicationContext(
            HttpServletRequest request,
            HttpServletResponse response,
            ServletContext servletContext,
            Map<String, Object> modelMap) {
        super(request, response, servletContext, modelMap);
        _response = response;
        LOCAL.set(this);
        RendererView.init(this);
    }

    private ApplicationContext() {}

    /**
     * Builds a context that is not attached to any request and reports "/" as its request URI; it
     * is still registered with RendererView.
     */
    public static final ApplicationContext dummy() {
        ApplicationContext res = new ApplicationContext() {
            public String getRequestUri() {
                return "/";
            }
        };
        RendererView.init(res);
        return res;
    }

    static final String UI_TEMPLATE_KEY = "_UI_TEMPLATE_OBJECT_";

    /**
     * Holds the values copied in by add_all as well as those stored by set; getString casts, so a
     * value that is not a String stored under that key throws ClassCastException.
     */
    private Map map = new HashMap();

    void add_all(Map<String, String> params) {
        if (params != null)
            map.putAll(params);
    }

    public final void set(String key, Object value) {
        map.put(key, value);
    }

    public final Object get(String key) {
        return map.get(key);
    }

    public final String getString(String key) {
        return (String) map.get(key);
    }

    public final Object getUITemplate() {
        return map.get(UI_TEMPLATE_KEY);
    }

    private HttpServletResponse _response;
    private HttpServletRequest _request;

    /**
     * Once set, this request is returned by request() in place of the one RequestContext holds.
     */
    public void set_request(HttpServletRequest _req) {
        _request = _req;
    }

    public HttpServletRequest request() {
        if (_request != null) return _request;
        return getRequest();
    }

    public HttpServletResponse response() {
        return _response;
    }

    public ServletContext servlet_context() {
        return getServletContext();
    }

    private ApplicationUser user;
    private ApplicationUser login;
    private Views.View view;
    private Theme theme;

    Theme get_theme() {
        return theme;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public ApplicationUser getLogin() {
        return login;
    }

    public void __set_login__(ApplicationUser login) {
        this.login = login;
    }

    public void __set_user__(ApplicationUser user) {
        this.user = user;
    }

    /**
     * Returns the login if there is one. Otherwise it records a redirect target with
     * UI.set_login_info: the theme's login_redirect property, or the Referer header when that
     * property is absent; a value of "none" records nothing. In every case without a login it then
     * throws.
     */
    public ApplicationUser GetLogin() throws InsufficientAuthenticationException {
        if (login != null) return login;

        String login_redirect = getThemeProperty("login_redirect");
        if (!"none".equals(login_redirect)) {
            String ds = login_redirect != null ? login_redirect : request().getHeader("Referer");
            if (ds != null) {
                UI.set_login_info(request(), "redirect", ds);
            }
        } else {
            System.out.println("No Redirect");
        }

        throw new InsufficientAuthenticationException("NeedLogin");
    }

    /**
     * Needs theme to have been set by init.
     */
    public <T> T getInstance(Class<T> ic) {
        return theme.GetInstance(ic, this);
    }

    public <T> T singleton(Class<T> ic) {
        return theme.singleton(ic);
    }

    /**
     * Used by the static Singleton, which fails while this is still null.
     */
    static Theme default_theme;

    public static <T> T Singleton(Class<T> ic) {
        return default_theme.singleton(ic);
    }

    void init(ApplicationUser login, ApplicationUser user, Views.View view, Theme theme) {
        this.login = login;
        this.user = user;
        this.view = view;
        this.theme = theme;
    }

    public final Link buildLink(Path path, String p1, Map<String, String> ps) {
        return RendererView.buildLink(path, p1, this, ps);
    }

    public String getRequestNodeId() {
        return view == null ? "" : view.getId();
    }

    /**
     * Looks in the current view's theme node first and falls back to the theme's own config when
     * the view has none.
     */
    public String getThemeProperty(String key) {
        TreeNode views = Views.getThemeNode(view);
        if (views == null) views = theme.config;
        return views.getString(key, true);
    }

    /**
     * Reads the "page" entry of the value map, not a request parameter directly.
     */
    public final int getPage() {
        return ApplicationUtil.getPage(getString("page"));
    }

    public final boolean isSubmit() {
        return Renderer.Util.isSubmit(getRequest());
    }

    public final Renderer redirect(String url) {
        return new Action.Redirect(url);
    }

    public final Renderer forward(String url) {
        return new Action.Forward(url);
    }

    /**
     * Returns the position of an exact match in LANGUAGES, or 0 for an empty or unknown code; with
     * {"en","fr"}, "fr" gives 1 and "de" gives 0.
     */
    private static int getLangIndex(String lang) {
        int res = 0;
        if (Validator.empty(lang)) return res;
        for (int i = 0; i < ApplicationConfig.LANGUAGES.length; i++) {
            if (ApplicationConfig.LANGUAGES[i].equals(lang))
                return i;
        }
        return res;
    }

    /**
     * -1 means the index has not been worked out yet; it is computed once from the locale and then
     * reused.
     */
    private int langIndex = -1;

    public int getLangIndex() {
        if (langIndex == -1) langIndex = getLangIndex(getLocale().getLanguage());
        return langIndex;
    }

    /**
     * A missing message gives the locale and the key instead of an error, for example
     * "en_US:title".
     */
    public String msg(String key) {
        try {
            return getMessage(key);
        } catch (NoSuchMessageException e) {
            return getLocale() + ":" + key;
        }
    }

    public String msg(String key, Object... args) {
        try {
            return getMessage(key, args);
        } catch (NoSuchMessageException e) {
            return getLocale() + ":" + key;
        }
    }

    /**
     * Passes the key as the default, so an untranslated key comes back unchanged.
     */
    public String i18n(String key) {
        return ApplicationConfig.I18NS[getLangIndex()].getString(key, key);
    }

    private JSONArray client_setup_data;

    /**
     * The array is created on first use, so get_client_setup_data returns null until something has
     * been added.
     */
    public void add_client_setup_data(JSONObject js) {
        if (client_setup_data == null) client_setup_data = new JSONArray();
        client_setup_data.add(js);
    }

    public JSONArray get_client_setup_data() {
        return client_setup_data;
    }

    public static interface Setup {
        public void setup(ApplicationContext cxt);
    }

    private List<StyleProvider> style_providers;
    private List<ScriptProvider> script_providers;

    /**
     * The provider lists are created on first registration, so the getters return null before
     * that; registration order is kept.
     */
    public void registerStyleProvider(StyleProvider provider) {
        if (style_providers == null)
            style_providers = new LinkedList<StyleProvider>();
        style_providers.add(provider);
    }

    public void registerScriptProvider(ScriptProvider provider) {
        if (script_providers == null)
            script_providers = new LinkedList<ScriptProvider>();
        script_providers.add(provider);
    }

    public Collection<StyleProvider> get_style_providers() {
        return style_providers;
    }

    public Collection<ScriptProvider> get_script_providers() {
        return script_providers;
    }

    /**
     * Each value is cut to its first 60 characters so that long entries do not flood the output.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object obj : map.keySet()) {
            Object value = map.get(obj);
            String _value = value == null ? null : value.toString();
            if (_value != null && _value.length() > 60)
                _value = _value.substring(0, 60);
            sb.append(obj).append(":").append(_value).append("\n");
        }
        return sb.toString();
    }

    /**
     * Writes what Errors.HandleError prints for this request into a string and returns it.
     */
    public String toDebugString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Errors.HandleError(request(), null, pw);
        pw.close();
        return sw.toString();
    }
}
