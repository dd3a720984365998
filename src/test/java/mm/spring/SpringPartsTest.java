/*
 * Tests the Spring MVC glue and UI helpers. ReturnHandler and ArgResolver are checked against the
 * handler method below, and Contexts.get ties an ApplicationContext to a request so later lookups
 * find the same one. The second test covers CSRF output, login info kept per request, request
 * URLs, path variables, and lookups through RequestContextHolder.
 */
package mm.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import mm.application.ApplicationContext;
import mm.application.Contexts;
import mm.servlet.Action;
import mm.servlet.Renderer;

import org.junit.Test;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.web.csrf.DefaultCsrfToken;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerMapping;

public class SpringPartsTest {

    /**
     * Only its signature is used: MethodParameter index -1 stands for the Renderer return type and
     * 0 for the ApplicationContext parameter.
     */
    public Renderer handler(ApplicationContext ctx) {
        return null;
    }

    @Test
    public void returnValuesAndArguments() throws Exception {
        MethodParameter ret = new MethodParameter(getClass().getMethod("handler", ApplicationContext.class), -1);
        MethodParameter arg = new MethodParameter(getClass().getMethod("handler", ApplicationContext.class), 0);
        assertTrue(new ReturnHandler().supportsReturnType(ret));
        assertTrue(new ArgResolver().supportsParameter(arg));

        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/home");
        Contexts.get(req);
        ServletWebRequest web = new ServletWebRequest(req, new MockHttpServletResponse());
        ModelAndViewContainer mav = new ModelAndViewContainer();
        // An Action return value becomes the view name given by its toString; null marks the
        // request as handled so Spring renders no view.
        new ReturnHandler().handleReturnValue(new Action.Redirect("home"), ret, mav, web);
        assertEquals("redirect:/home", mav.getViewName());
        mav = new ModelAndViewContainer();
        new ReturnHandler().handleReturnValue(null, ret, mav, web);
        assertTrue(mav.isRequestHandled());

        ApplicationContext ctx = new ArgResolver().resolveArgument(arg, new ModelAndViewContainer(), web, null);
        assertSame(req, ctx.request());
        // Resolving the argument also stores the context in mm.servlet.Context.LOCAL.
        assertSame(ctx, mm.servlet.Context.LOCAL.get());
    }

    @Test
    public void csrfTokensLoginInfoAndPaths() {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/app/items");
        ApplicationContext ctx = Contexts.get(req);
        // Without a _csrf attribute the helper writes nothing; with a DefaultCsrfToken under _csrf
        // it gives a hidden field, a query pair and an X-CSRF-TOKEN header.
        assertEquals("", UI.csrf(ctx));
        req.setAttribute("_csrf", new DefaultCsrfToken("X-CSRF", "_csrf", "t1"));
        assertEquals("<input type='hidden' name='_csrf' value='t1'/>", UI.csrf(ctx));
        assertEquals("_csrf=t1", UI.csrf_action(ctx));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        UI.csrf_header(req, resp);
        assertEquals("t1", resp.getHeader("X-CSRF-TOKEN"));
        // ts ends with the CSRF field when the request carries a token.
        assertTrue(Renderer.Util.ts(ctx).endsWith("<input type='hidden' name='_csrf' value='t1'/>"));

        assertNull(UI.get_login_info(req, "redirect"));
        assertFalse(UI.has_login_info(req));
        UI.set_login_info(req, "redirect", "/back");
        assertEquals("/back", UI.get_login_info(req, "redirect"));
        UI.remove_login_info(req, "redirect");
        assertFalse(UI.has_login_info(req));
        req.addHeader("Referer", "/from");
        try {
            // GetLogin on an unauthenticated request throws and leaves the Referer as the redirect
            // entry, as checked next.
            ctx.GetLogin();
            throw new AssertionError();
        } catch (org.springframework.security.authentication.InsufficientAuthenticationException expected) {
        }
        assertEquals("/from", UI.get_login_info(req, "redirect"));
        UI.clear_login_info(req);
        assertFalse(UI.has_login_info(req));

        req.setContextPath("/app");
        req.setQueryString("id=3");
        req.setServerPort(8080);
        // The one-argument form gives the path after the context path plus the query; the
        // three-argument form here gives an absolute URL with scheme, host and port but no query.
        assertEquals("/items?id=3", UI.get_request_url(req));
        assertEquals("http://localhost:8080/app/items", UI.get_request_url(req, true, false));
        req.setAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE, Collections.singletonMap("id", "3"));
        assertEquals("3", UI.pathVariable(req, "id"));

        // RequestContextHolder is bound to the thread, so the finally block resets it to keep this
        // request out of later tests.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
        try {
            assertSame(req, Support.getRequest());
            assertSame(ctx, ApplicationContext.get());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
