/*
 * Static helpers for views and controllers. They keep a per-session map of login values, rebuild
 * the request URL, expose Spring Security's CSRF token as headers, a query pair or a hidden form
 * field, and read URI template variables. The login map lives in the session attribute
 * _LOGIN_INFO_. Only set_login_info creates it; the readers and removers return null or do nothing
 * when it is absent.
 */
package mm.spring;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mm.application.ApplicationContext;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.web.servlet.HandlerMapping;

public class UI {

    /* ****************** attribute 관리 */
    private static Map<String, String> _get_login_info(HttpSession ss, boolean bCreate) {
        if (ss == null) return null;

        @SuppressWarnings("unchecked")
        Map<String, String> info = (Map<String, String>) ss.getAttribute("_LOGIN_INFO_");
        System.out.println("mm.spring.UI login_info ============" + info);
        // The map is created only when bCreate is set. has_login_info passes false, so it never
        // adds the map, although its req.getSession() call may still create a session.
        if (info == null && bCreate) {
            info = new HashMap<>();
            ss.setAttribute("_LOGIN_INFO_", info);
        }
        return info;
    }

    /** 사용자가 로그인했는지 체크합니다. */
    public static boolean has_login_info(HttpServletRequest req) { Map<String, String> info = _get_login_info(req.getSession(), false); return info!=null && info.size()>0; }

    /** 로그인 정보를 모두 제거합니다. */
    public static void clear_login_info(HttpServletRequest req) { HttpSession ss = req.getSession(false); if (ss!=null) ss.removeAttribute("_LOGIN_INFO_");}

    /** 로그인 정보를 설정합니다. */
         public static void set_login_info(HttpServletRequest req, String key, String value)   { _get_login_info(req.getSession(),   true).put(key, value); }

    /**
     * Uses getSession(false), so reading never creates a session; a missing session, map or key
     * all give null.
     */
    public static String get_login_info(HttpServletRequest req, String key)                       {
        Map<String, String> info = _get_login_info(req.getSession(false), false);
        if ( info == null )   return null;
        else                  return info.get(key);
    }
    /** 로그인 정보를 제거합니다. */
    public static void remove_login_info(HttpServletRequest req, String key)                       { Map<String, String> info = _get_login_info(req.getSession(false), false); if (info!=null) info.remove(key); }

    /* ****************** 경로 생성 */
    public static String get_request_url(HttpServletRequest req) {
        // The default form is the context-relative path plus the query; for example, /app/list?p=2
        // under context /app gives /list?p=2.
        return get_request_url( req, false, true);
    }
    public static String get_request_url(HttpServletRequest req, boolean absolute, boolean include_query) {
        StringBuilder sb = new StringBuilder();
        if ( absolute) {
            sb.append( req.getScheme()).append("://").append( req.getServerName());
            sb.append("http".equals(req.getScheme())  && req.getServerPort() ==   80 ||
                             "https".equals(req.getScheme()) && req.getServerPort() ==  443 ?  "" :  (":"+req.getServerPort()));
            // getRequestURI includes the context path, so the absolute form keeps it while the
            // relative form strips it.
            sb.append( req.getRequestURI());
        } else {
            sb.append( req.getRequestURI().substring(req.getContextPath().length()));
        }
        if (include_query) {
            // A missing query adds nothing, not a bare question mark.
            sb.append( req.getQueryString() !=null ? ("?"+req.getQueryString()) : "");
        }
        return sb.toString();
    }


    /* ****************** CSRF 관리 */
    /** CSRF 토큰 정보를 응답 헤더에 설정합니다. */
    public static void csrf_header(HttpServletRequest req, HttpServletResponse resp) {
        // Spring Security's CSRF filter stores the token under the parameter name, _csrf by
        // default; if no token is there, no header is set.
        CsrfToken csrf = (CsrfToken) req.getAttribute( "_csrf");
        if (csrf==null) return;
        resp.setHeader("X-CSRF-HEADER", csrf.getHeaderName());
        resp.setHeader("X-CSRF-PARAM", csrf.getParameterName());
        resp.setHeader("X-CSRF-TOKEN", csrf.getToken());
    }
    public static String csrf_action(ApplicationContext ctx) {
        if (ctx==null) return "";
        HttpServletRequest req = ctx.request();
        if (req==null) return "";
        CsrfToken csrf = (CsrfToken) req.getAttribute( "_csrf");
        if (csrf==null) return "";
        // Gives name=value for appending to a URL or a form action, e.g. _csrf=abc123; an empty
        // string is returned when any piece is missing.
        return csrf.getParameterName()+"="+csrf.getToken();
    }
    public static String csrf(ApplicationContext ctx) {
        if (ctx==null) return "";
        HttpServletRequest req = ctx.request();
        if (req==null) return "";
        CsrfToken csrf = (CsrfToken) req.getAttribute( "_csrf");

        return csrf==null ? "" : ("<input type='hidden' name='"+csrf.getParameterName()+"' value='"+csrf.getToken()+"'/>");
    }

    public static Map<String, String> getPathVariables(HttpServletRequest req) {
        if (req==null) return null;
        // Spring MVC stores the {name} values matched from the mapping pattern under this
        // attribute; the result is null when no mapping has set it.
        return (Map<String, String>) req.getAttribute( HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
    }

    /**
     * <pre>
     * 요청 경로에서 {} 로 지정한 변수 값을 가져오게 함.
     * 예를 들어 @GetMapping({"{ver}/{id}"}) 로 지정하면 아래 처럼 처리할 수 있음.
     *
     * print(UI.pathVariable( req, "ver"));
     * print(UI.pathVariable( req, "id"));
     * </pre>
     **/
    public static String pathVariable(HttpServletRequest req, String name) {
        Map<String, String> vars = getPathVariables(req);

        if (vars==null) return null;
        return vars.get( name);
    }

}
