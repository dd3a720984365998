/*
 * Renders the site's page frame and supplies the per-view renderers and the nav wrapper. The
 * two-argument render prints the title from the parameters, then the links and body renderers set
 * into the public fields, skipping either when it is null. home, user and me each return a view
 * body as a string renderer. sidebar and links give the nav source and its wrapper; the wrapper is
 * this same object, whose three-argument render prints the links as a list.
 */
package mm.app.ui;

import java.io.IOException;
import java.io.PrintWriter;

import mm.application.ApplicationContext;
import mm.application.ApplicationUser;
import mm.servlet.Renderer;
import mm.ui.NAV;
import mm.ui.Parameters;
import mm.util.Html;
import mm.util.nav.NavLinks;

/**
 * The site's views (config/navigation.txt), the page template of theme tg (config/tg.theme.txt)
 * with its components, the nav source and the wrapper that prints the nav links.
 */
public class Page extends Parameters.Renderer.Base implements NavLinks.Wrapper {

    /** The view's own renderer, the theme's $body component. */
    public Renderer body;

    /** The nav links, the theme's &links component. */
    public Renderer links;

    public void render(PrintWriter out, ApplicationContext ctx) throws IOException {
        // The title is read and escaped twice, once for the head and once for the h1.
        out.print("<html><head><title>" + Html.filter(getParameters().string("title")) + "</title></head><body>\n");
        out.print("<h1>" + Html.filter(getParameters().string("title")) + "</h1>\n");
        // The nav links always come before the view body.
        if (links != null) links.render(out, ctx);
        if (body != null) body.render(out, ctx);
        out.print("\n</body></html>\n");
    }

    public Renderer home(ApplicationContext ctx) {
        // Appending the current milliseconds makes each render differ visibly.
        return new Renderer.Str("<p>" + ctx.i18n("home.text") + ", " + System.currentTimeMillis() + "</p>");
    }

    public Renderer user(ApplicationContext ctx) {
        ApplicationUser user = ctx.getUser();
        // Signed-out visitors get the "user.none" text instead of a name.
        if (user == null) return new Renderer.Str("<p>" + ctx.i18n("user.none") + "</p>");
        return new Renderer.Str("<p class=\"user\">" + Html.filter(user.getName()) + " (" + Html.filter(user.getUid()) + ")</p>");
    }

    public Renderer me(ApplicationContext ctx) {
        ApplicationUser login = ctx.GetLogin();
        // The login is used without a null check, so this view must only be reached by a signed-in
        // user; otherwise a NullPointerException is thrown.
        return new Renderer.Str("<p>" + ctx.i18n("me.text") + " " + Html.filter(login.getName()) + "</p>");
    }

    public NavLinks sidebar(ApplicationContext ctx) {
        return NAV.nav_sidebar(ctx, "main");
    }

    public NavLinks.Wrapper links(ApplicationContext ctx) {
        // Returning this makes the nav print through the three-argument render below.
        return this;
    }

    public void render(PrintWriter out, ApplicationContext ctx, NavLinks nav) throws IOException {
        out.print("<ul class=\"nav\">\n");
        // nav.current is an index into links. With current 0, the first item gets class="current",
        // which is the markup ApplicationUtilTest expects for /home.
        for (int i = 0; i < nav.links.length; i++) {
            out.print("<li" + (i == nav.current ? " class=\"current\"" : "") + "><a href=\""
                    + nav.links[i].href + "\">" + Html.filter(nav.links[i].text) + "</a></li>\n");
        }
        out.print("</ul>\n");
    }
}
