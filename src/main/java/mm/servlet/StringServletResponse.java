/*
 * Wraps a response so that its output is kept in memory and read back with toString instead of
 * reaching the client; content type and locale changes are dropped and the status is held locally.
 */
package mm.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class StringServletResponse extends HttpServletResponseWrapper {
  public StringServletResponse(HttpServletResponse rep) {
    super(rep);
  }

  public void setContentType(String type) {
  }

  public void setLocale(Locale locale) {
  }

  public ServletOutputStream getOutputStream() {
    // As in the servlet contract, a response may use either the stream or the writer, not both.
    if (_pw != null) {
      throw new IllegalStateException();
    }
    if (_sos == null) {
      _baos = new ByteArrayOutputStream();
      _sos = new ServletOutputStream() {
        public void setWriteListener(WriteListener listener) {
        }

        public boolean isReady() {
          return true;
        }

        @Override
        public void write(int b) throws IOException {
          _baos.write(b);
        }
      };
    }
    return _sos;
  }

  public int getStatus() {
    return _status;
  }

  public void setStatus(int status) {
    this._status = status;
  }

  public String toString() {
    // Captured bytes decode with the platform default charset.
    if (_baos != null) return _baos.toString();
    if (_sw != null) return _sw.toString();
    return "";
  }

  public void reset() {
    // Clears only the captured output; the status stays as set.
    if (_baos != null) _baos.reset();
    if (_sw != null) _sw.getBuffer().setLength(0);
  }

  public PrintWriter getWriter() {
    if (_sos != null) {
      throw new IllegalStateException();
    }
    if (_pw == null) {
      _sw = new StringWriter();
      _pw = new PrintWriter(_sw);
    }
    return _pw;
  }

  private ByteArrayOutputStream _baos = null;
  private ServletOutputStream _sos = null;
  private StringWriter _sw = null;
  private PrintWriter _pw = null;
  /**
   * Starts at 200, and setStatus never passes it to the wrapped response.
   */
  private int _status = HttpServletResponse.SC_OK;
}
