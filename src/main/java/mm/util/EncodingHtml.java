/*
 * Command-line tool that turns a text file into an HTML page, writing it next to the input with
 * ".html" appended.
 */
package mm.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

class EncodingHtml {
  static HashMap charsetMap = new HashMap();
  /**
   * Arguments: input file and its charset. Text is copied inside a pre element, its markup
   * characters escaped.
   */
  public static void main(String args[]) {
    String charset;
    String inputFilename;
    String outputFilename;
    inputFilename = args[0];
    charset = args[1];
    // For example "notes.txt" becomes "notes.txt.html".
    outputFilename = inputFilename + ".html";
    try {
      InputStreamReader in =
        new InputStreamReader(new FileInputStream(inputFilename), charset);
      // The output uses the input's charset, which matches the charset that writeHead declares in
      // the meta tag.
      OutputStreamWriter out =
        new OutputStreamWriter(new FileOutputStream(outputFilename), charset);
      writeHead(out, charset);
      int c = in.read();
      int n = 0;
      while (c != -1) {
        // Each character passes through Html.filter on its own.
        out.write(Html.filter(String.valueOf((char) c)));
        c = in.read();
        n++;
      }
      writeTail(out);
      in.close();
      out.close();
      System.out.println("Number of characters: " + n);
    } catch (IOException e) {
      System.out.println(e.toString());
    }
  }
  /**
   * Must be written before the body, opening the pre element that writeTail closes.
   */
  public static void writeHead(OutputStreamWriter out, String charset)
    throws IOException
  {
    out.write("<html><head>\n");
    out.write("<meta http-equiv=\"Content-Type\" " +
      "content=\"text/html; charset=" + charset + "\">\n");
    out.write("</head><body><pre>");
     }
  public static void writeTail(OutputStreamWriter out) throws IOException {
    out.write("</pre></body></html>\n");
  }
}
