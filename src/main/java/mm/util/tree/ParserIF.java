/*
 * Declares the parse() entry point and a reader that joins backslash-continued lines.
 */
package mm.util.tree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public interface ParserIF {
  public TreeNode parse() throws IOException ;
  
  public static class XBufferedReader extends BufferedReader {
    private BufferedReader br = null;
    /**
     * The argument must already be a BufferedReader, or the cast fails.
     */
    public XBufferedReader(Reader r) {
      super(r);
      br = (BufferedReader)r;
    }
    /**
     * Reads from the wrapped reader directly; backslashes are kept when lines are joined, so "a\"
     * then "b" gives "a\b".
     */
    public String readLine() throws IOException {
      String curLine = br.readLine();
      if (curLine == null) {
        return null;
      }
      if (!curLine.trim().endsWith("\\")) {
        return curLine;
      } else {
        StringBuffer sb = new StringBuffer(curLine);
        while ((curLine = br.readLine()) != null) {
          sb.append(curLine);
          if (!curLine.trim().endsWith("\\")) {
            break;
          }
        }
        return sb.toString();
      }
    }
  }
}
