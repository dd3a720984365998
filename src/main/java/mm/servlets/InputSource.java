/*
 * Defines where FileServlet's response bodies come from. Simple implements everything except
 * getInput: it keeps the servlet context from init, maps the request URI to a resource path, and
 * copies the opened stream to the response. FILE_INPUT_SOURCE opens that path as a servlet context
 * resource.
 */
package mm.servlets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface InputSource {

	InputSource FILE_INPUT_SOURCE = new InputSource.Simple() {

		public InputStream getInput(String path, ServletContext sc)
				throws IOException {
			return sc.getResourceAsStream(path);
		}

	};

	String getName(HttpServletRequest req);

	String getContentType(HttpServletRequest req);

	long getLastModified(HttpServletRequest req);

	void init(ServletConfig sc) throws ServletException;

	void handle(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException;

	public static abstract class Simple implements InputSource {

		private ServletContext sc = null;

		public void init(ServletConfig sc) throws ServletException {
			this.sc = sc.getServletContext();
		}

		/**
		 * Name and content type come from the path info, while handle and getLastModified use the
		 * path derived from the URI. A null content type leaves FileServlet's content type unset.
		 */
		public String getName(HttpServletRequest req) {
			return getName(req.getPathInfo());
		}

		public String getContentType(HttpServletRequest req) {
			return getContentType(req.getPathInfo());
		}

		/**
		 * Needs init to have stored the context first. Both streams are closed after copying.
		 */
		public void handle(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {

			InputStream in = getInput(path(req), sc);

			OutputStream out = resp.getOutputStream();
			pump(in, out);
			in.close();
			out.close();
		}

		/**
		 * With a non-empty context path, drops the first URI segment, so /app/img/a.png becomes
		 * /img/a.png. A URI with no second slash is kept whole.
		 */
		private static String path(HttpServletRequest req) {
			String path = req.getRequestURI();
			if (req.getContextPath().length() > 0) {
				int slash = path.indexOf("/", 1);
				if (slash > 0) {
					path = path.substring(slash);
				}
			}
			return path;
		}

		public long getLastModified(HttpServletRequest req) {
			String path = path(req);
			String realPath = sc.getRealPath(path);
			if (realPath == null) {
				// When the resource has no file system path, reports a time five minutes ago
				// (300,000 ms).
				return System.currentTimeMillis() - 5 * 60 * 1000;
			}
			return new File(realPath).lastModified();
		}

		private static final void pump(InputStream in, OutputStream out)
				throws IOException {
			byte[] buf = new byte[8192];
			int read = -1;
			while ((read = in.read(buf)) > 0) {
				out.write(buf, 0, read);
			}
		}

		public String getName(String path) {
			return path;
		}

		public String getContentType(String path) {
			return null;
		}
		
		public abstract InputStream getInput(String path, ServletContext sc)
				throws IOException;

	}

}
