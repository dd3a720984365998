/*
 * Serves a single-form text editor for files under a root directory, and the form's buttons decide
 * what doPost does. Init parameters set the root, the charset used for the page and for file reads
 * and writes, the text area size and the backup mode. Each request resolves the file name through
 * newFile. It then either streams the file as a download or renders the editor page. Save and
 * delete run only after rendering, and save first copies the old contents to a backup.
 */
package mm.servlets;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mm.util.Html;

/**
 * Parameters: file, text, edit/save/download/delete/lowercase
 */

public class EditorServlet extends HttpServlet {

        /**
         * Default root, replaced by the basedir init parameter; newFile resolves every requested
         * name against it.
         */
        private File ROOT_DIR = new File("/space/docs");

        /**
         * Used for the response content type and as the encoding of every file read and write. The
         * init value "ime" maps to utf8 and also selects the IME page.
         */
        private String charset = "gb2312";

        private int rows = 40;
        private int cols = 80;
        /**
         * When true, save keeps a single .backup copy instead of numbered ones.
         */
        private boolean noversion = false;

        public void init() {
                String basedir = getInitParameter("basedir");
                if (basedir != null) {
                        ROOT_DIR = new File(basedir);
                }

                String cs = getInitParameter("charset");
                if ("ime".equals(cs)) {
                        charset = "utf8";
                } else if (cs != null) {
                        charset = cs;
                }

                // A missing or non-numeric parameter throws during parsing, and the throw is
                // swallowed, so the defaults of 40 rows and 80 columns stay.
                try {
                        rows = Integer.parseInt(getInitParameter("rows"));
                } catch (Throwable e) {
                }

                try {
                        cols = Integer.parseInt(getInitParameter("cols"));
                } catch (Throwable e) {
                }

                noversion = "true".equals(getInitParameter("noversion"));

        }

        public void doGet(HttpServletRequest req, HttpServletResponse resp)
                        throws IOException, ServletException {
                doPost(req, resp);
        }

        public void doPost(HttpServletRequest req, HttpServletResponse resp)
                        throws IOException, ServletException {

                // Reads back the charset the container actually applied and uses it to decode
                // request parameters, so submitted text decodes in the same encoding the page was
                // served in.
                resp.setContentType("text/html; charset=" + this.charset);
                String charset = resp.getCharacterEncoding();
                req.setCharacterEncoding(charset);

                String text = req.getParameter("text");
                String file = req.getParameter("file");

                if (text == null)
                        text = "";
                if (file == null)
                        file = "default.txt";

                String download = req.getParameter("download");
                // Streams the raw bytes and returns before getWriter is called, because a response
                // cannot use both its output stream and its writer. A missing file or a directory
                // falls through to the editor page instead.
                if (download != null) {
                        File b = newFile(file);
                        if (b.exists() && !b.isDirectory()) {
                                resp.setContentType("application/x-download");
                                resp.setHeader("Content-Disposition",
                                                "attachment; filename=" + file);
                                copy(b, resp.getOutputStream());
                                return;
                        }
                }
                if (req.getParameter("lowercase") != null) {
                        text = text.toLowerCase();
                }
                PrintWriter w = resp.getWriter();
                String edit = req.getParameter("edit");
                // edit replaces the submitted text with the file's current contents, which also
                // discards any lowercasing done above.
                if (edit != null) {
                        text = output(newFile(file));
                }
                // The ampersand is escaped first; otherwise the entities produced for < and >
                // would be escaped again. The unescaped text is still what save writes.
                String t = text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
                // Checks the raw init parameter rather than the charset field, so only the literal
                // value ime switches to the IME page.
                if ("ime".equals(getInitParameter("charset"))) {
                        IME ime = new IME();
                        ime.cols = cols + "";
                        ime.rows = rows + "";
                        ime.text = t;
                        ime.fname = file;
                        // IME writes text as given, so it receives the escaped copy. It never
                        // reads the context, which is why null is passed.
                        ime.render(w, null);
                } else {
                        w.println("<html>");
                        w.println("<head>");
                        w.println("<title>Editor</title>");
                        w.println("</head>");
                        w.println("<body bgcolor=\"white\">");
                        w.println("<form method=post>");
                        w.println("<input type=text name=file value=\"" + Html.filter(file)
                                        + "\"><input type=submit name=edit value=edit><br>");
                        w.println("<TEXTAREA NAME='text' COLS=" + cols + " ROWS=" + rows
                                        + ">");
                        w.print(t);
                        w.println("</TEXTAREA><br>");
                        w.println("<input type=submit name=save value=save>");

                        w.println("<input type=submit name=download value=download>");
                        w.println("<input type=submit name=delete value=delete>");
                        w.println("<input type=submit name=lowercase value=lowercase>");
                        w.println("</form>");
                        w.println("</body>");
                        w.println("</html>");
                }
                // Save and delete run after the page has been written, so the page shows the text
                // being saved, not the result of the write.
                String save = req.getParameter("save");
                if (save != null) {
                        save(newFile(file), text);
                }
                String delete = req.getParameter("delete");
                if (delete != null) {
                        delete(newFile(file));
                }

        }

        /**
         * Encodes through a PrintWriter into memory and decodes with the same charset; a missing
         * file yields an empty string.
         */
        private String output(File f) throws IOException {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
                PrintWriter w = new PrintWriter(new OutputStreamWriter(baos, charset));
                output(f, w);
                w.close();
                return new String(baos.toByteArray(), charset);

        }

        private void output(File f, PrintWriter w) throws IOException {
                if (!f.exists())
                        return;
                // A directory produces the absolute paths of its entries, one per line, instead of
                // file contents.
                if (f.isDirectory()) {
                        File[] fs = f.listFiles();
                        if (fs != null) {
                                for (int i = 0; i < fs.length; i++)
                                        w.println(fs[i].getAbsolutePath());
                        }
                } else {

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        new FileInputStream(f), charset));
                        String line = null;
                        try {
                                // Each line is rewritten with println, so line endings come out as
                                // the platform separator.
                                while ((line = reader.readLine()) != null)
                                        w.println(line);
                        } finally {
                                reader.close();
                        }
                }
        }

        private static void delete(File f) {
                // Directories are never deleted, and the result of delete is ignored.
                if (!f.isDirectory())
                        f.delete();
        }

        private void save(File f, String text) throws IOException {
                // Backs up an existing file before it is overwritten. In numbered mode the first
                // free suffix is used: with notes.txt.0 and notes.txt.1 present, the old contents
                // go to notes.txt.2.
                if (f.exists()) {
                        if (noversion) {
                                copy(f, new File(f.getAbsolutePath() + ".backup"));
                        } else {
                                int i = 0;
                                for (;; i++) {
                                        File f2 = new File(f.getAbsolutePath() + "." + i);
                                        if (!f2.exists()) {
                                                copy(f, f2);
                                                break;
                                        }
                                }
                        }
                }

                FileOutputStream out = new FileOutputStream(f);
                out.write(text.getBytes(charset));
                out.close();
        }

        private static final void copy(File src, File dst) throws IOException {
                FileInputStream in = new FileInputStream(src);
                FileOutputStream out = new FileOutputStream(dst);
                byte[] b = new byte[1024];
                int read = -1;
                while ((read = in.read(b)) > 0)
                        out.write(b, 0, read);
                in.close();
                out.close();
        }

        /**
         * Closes only the input stream; os stays open for the caller.
         */
        private static void copy(File f, OutputStream os) throws FileNotFoundException,
                        IOException {
                InputStream bis = null;
                try {
                        bis = new BufferedInputStream(new FileInputStream(f));
                        byte[] buffer = new byte[4 * 1024];

                        int read = -1;

                        while ((read = bis.read(buffer)) != -1) {
                                os.write(buffer, 0, read);
                        }

                } finally {
                        if (bis != null)
                                bis.close();
                }
        }

        /**
         * Plain names go straight under ROOT_DIR. Any name containing .. becomes unknown.txt, and
         * leading slashes are stripped, so /a/b.txt resolves to ROOT_DIR/a/b.txt.
         */
        private File newFile(String file) {
                if (file.indexOf("/") < 0 && file.indexOf("..") < 0)
                        return new File(ROOT_DIR, file);

                if (file.indexOf("..") >= 0)
                        file = "unknown.txt";
                while (file.startsWith("/")) {
                        file = file.substring(1);
                }

                return new File(ROOT_DIR, file);
        }

}
