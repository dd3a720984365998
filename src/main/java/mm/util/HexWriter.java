/*
 * Command-line tool that dumps a file as uppercase hex, one output line per 16 input bytes, with
 * no separators between bytes; arguments are the input and output file names.
 */
package mm.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

class HexWriter {
  static char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                            'A', 'B', 'C', 'D', 'E', 'F'};
  public static void main(String args[]) {
    String inputFilename;
    String outputFilename;
    inputFilename = args[0];
    outputFilename = args[1];
    int n = 0;
    byte[] xb = new byte[16];
    String lineSep = System.getProperty("line.separator");
    try {
      FileInputStream in = new FileInputStream(inputFilename);
      OutputStreamWriter out =
        new OutputStreamWriter(new FileOutputStream(outputFilename));
      // A read may return fewer than 16 bytes, so only the c bytes read are converted, and the
      // final line is usually shorter.
      int c = in.read(xb, 0, xb.length);
      String s;
      while (c != -1) {
        n += c;
        s = bytesToHex(xb, 0, c);
        out.write(s);
        out.write(lineSep);
        c = in.read(xb, 0, xb.length);
      }
      in.close();
      out.close();
      System.out.println("Number of input bytes: " + n);
    } catch (IOException e) {
      System.out.println(e.toString());
    }
  }
  public static String bytesToHex(byte[] xb, int offset, int length) {
    StringBuffer buf = new StringBuffer();
    int i;
    for (i = 0; i < length; i++) {
      buf.append(byteToHex(xb[offset+i]));
    }
    return buf.toString();
  }
  public static String byteToHex(byte b) {
    // Masking with 0x0f drops the sign bits of the shifted byte: byte -1 (0xFF) gives 15 twice,
    // "FF", and 0x3C gives "3C".
    char[] hb = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
    return new String(hb);
  }
}
