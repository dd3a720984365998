/*
 * Streams files from a shared image root directory, choosing the file by the file request
 * parameter, and answers 404 when the resolved path falls outside that root. The file-name, buffer
 * and lookup steps are protected so subclasses can change them, and pump is shared as a static
 * helper.
 */
package mm.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageServlet extends HttpServlet {

	static Logger LOG = LoggerFactory.getLogger(ImageServlet.class);

	/**
	 * Static and unset here, so it has to be assigned before requests arrive; while it is null,
	 * names resolve against the working directory.
	 */
	public static File IMAGE_ROOT_DIR = null;

	public final void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		File file = getImageFile(getFileName(req));
		if (file == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		resp.setHeader("Content-Disposition",
				"inline; filename=" + file.getName());

		OutputStream out = resp.getOutputStream();
		InputStream in = new FileInputStream(file);

		pump(getBuf(), in, out);
		in.close();
		out.close();

	}

	public static final void pump(byte[] buf, InputStream in, OutputStream out)
			throws IOException {
		int read = -1;
		while ((read = in.read(buf)) > 0) {
			out.write(buf, 0, read);
		}
	}

	protected String getFileName(HttpServletRequest req) {
		return req.getParameter("file");
	}

	protected byte[] getBuf() {
		return new byte[8192];
	}

	protected File getImageFile(String fileName) {
		File file = new File(IMAGE_ROOT_DIR, fileName);
		return isWithinRoot(file) ? file : null;
	}

	/**
	 * Compares normalized absolute paths. With root /img, a/../b.png stays inside, ../x.png leads
	 * outside and is rejected, and an empty name equals the root itself and is rejected too.
	 */
	private static boolean isWithinRoot(File file) {
		File root = IMAGE_ROOT_DIR != null ? IMAGE_ROOT_DIR : new File("");
		Path base = root.toPath().toAbsolutePath().normalize();
		Path path = file.toPath().toAbsolutePath().normalize();
		return path.startsWith(base) && !path.equals(base);
	}

}
