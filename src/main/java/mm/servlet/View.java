/*
 * Defines the contract for a servlet-side view: render writes the response, while getLastModified
 * and getContentType let the caller set caching and type headers first. Simple supplies the
 * defaults of an unknown modification time and HTML, and leaves render to subclasses. ViewUtil
 * sends the request elsewhere through the request dispatcher or a redirect, or captures an
 * included resource as a string.
 */
package mm.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface View {

	void render(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException;

	/**
	 * @return -1 if unknown
	 */
	long getLastModified(HttpServletRequest req);

	String getContentType(HttpServletRequest req);

	/**
	 * 
	 * contentType => "text/html"
	 * 
	 */
	public static abstract class Simple implements View {

		/**
		 * Always returns -1, which the interface contract defines as unknown, so a subclass has to
		 * override this to report a real time.
		 */
		public long getLastModified(HttpServletRequest req) {
			return -1;
		}

		public String getContentType(HttpServletRequest req) {
			return "text/html";
		}

	}

	public static final class ViewUtil {

		/**
		 * Each of forward, include and redirect does its dispatch and then always returns null, so
		 * none of them gives back a Renderer to write with afterwards.
		 */
		public static final Renderer forward(String path,
				HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			req.getRequestDispatcher(path).forward(req, resp);
			return null;
		}

		public static final Renderer include(String path,
				HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			req.getRequestDispatcher(path).include(req, resp);
			return null;
		}

		public static final Renderer redirect(String path,
				HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			resp.sendRedirect(path);
			return null;
		}

		public static final String toString(String path,
				HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			// The include writes into a StringServletResponse wrapped around resp rather than into
			// resp itself, and that wrapper's toString then supplies the captured output.
			StringServletResponse r = new StringServletResponse(resp);
			req.getRequestDispatcher(path).include(req, r);
			return r.toString();
		}
	}

}
