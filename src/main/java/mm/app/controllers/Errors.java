/*
 * Serves the /error page and writes request dumps for failures, both resting on framework code:
 * the page escapes the context's debug string, and HandleError delegates to the default error
 * handler.
 */
package mm.app.controllers;

import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import mm.application.ApplicationContext;
import mm.servlet.ErrorHandler;
import mm.servlet.Renderer;
import mm.util.Html;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The error page: it shows the dump of the failed request.
 */
@Controller
public class Errors {

    @RequestMapping("/error")
    public Renderer error(ApplicationContext ctx) {
        // Html.filter escapes the dump before it goes inside pre, so markup in request values
        // shows as text.
        return new Renderer.Str("<pre>" + Html.filter(ctx.toDebugString()) + "</pre>");
    }

    /**
     * Writes the request dump of ErrorHandler.DefaultErrorHandler.
     */
    public static void HandleError(HttpServletRequest req, Throwable ex, PrintWriter out) {
        try {
            ErrorHandler.DefaultErrorHandler.HandleError(req, null, ex, out);
        } catch (ServletException e) {
            // If the handler itself fails, its stack trace goes to the same writer instead of the
            // exception escaping.
            e.printStackTrace(out);
        }
    }
}
