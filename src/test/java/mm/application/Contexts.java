/*
 * Builds an ApplicationContext for a mock request, loading config the way the web program's start
 * does. It loads ApplicationConfig, the views from navigation.txt with the theme tg.theme.txt, and
 * the nav from nav.txt, then attaches a refreshed, empty Spring web context to the request. Each
 * call repeats these static inits, so tests do not depend on which one ran first.
 */
package mm.application;

import mm.spring.RendererView;
import mm.ui.NAV;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Request contexts over the web program's config, built the way its Spring start builds them.
 */
public class Contexts {

    public static ApplicationContext get(MockHttpServletRequest req) {
        ApplicationConfig.init(null);
        RendererView.setViews(new Views("navigation.txt", "tg.theme.txt", null));
        NAV.init("nav.txt");
        MockServletContext sc = new MockServletContext();
        StaticWebApplicationContext wac = new StaticWebApplicationContext();
        wac.setServletContext(sc);
        // The context must be refreshed before use. The DispatcherServlet attribute lets request
        // code find it as it would under the real servlet.
        wac.refresh();
        req.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac);
        return ApplicationContext.get(req, new MockHttpServletResponse(), sc, null, false);
    }
}
