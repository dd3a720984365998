/*
 * Serves resources through a pluggable InputSource, chosen by class name in the producer init
 * parameter. It hands naming, content type, last-modified times and body streaming to that source,
 * and adds caching headers itself.
 */
package mm.servlets;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class FileServlet extends HttpServlet {

	public static final boolean DEBUG_PERFORMANCE = false;

	private InputSource producer = InputSource.FILE_INPUT_SOURCE;

	public void init(ServletConfig cfg) throws ServletException {
		super.init(cfg);
		String c = cfg.getInitParameter("producer");
		try {
			log("init producer : " + c);
			// A class that fails to load or instantiate is only logged, and the default file
			// source is kept. A failure in producer.init stops servlet startup.
			if (c != null) {
				try {
					producer = (InputSource) Class.forName(c).newInstance();
				} catch (Exception e) {
					log("Can not init producer ", e);
				}
			}
			producer.init(cfg);
		} catch (Throwable e) {
			log("Can not init producer ", e);
			throw new ServletException("Can not init producer " + c, e);
		}
	}

	/**
	 * HttpServlet calls this when handling conditional GET requests.
	 */
	public long getLastModified(HttpServletRequest req) {
		return producer.getLastModified(req);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String ct = producer.getContentType(req);
		if (ct != null) {
			resp.setContentType(ct);
		}
		resp.setHeader("Content-Disposition",
				"inline; filename=" + producer.getName(req));
		resp.setHeader("Cache-Control", "public");
		// Sets Expires one day ahead: 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
		resp.setDateHeader("Expires", System.currentTimeMillis()
				+ (24 * 60 * 60 * 1000));
		producer.handle(req, resp);
	}

}
