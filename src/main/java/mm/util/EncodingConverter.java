/*
 * Command-line tool that re-encodes a text file; arguments are the input file, its charset, the
 * output file and the output charset.
 */
package mm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class EncodingConverter {

    public static void main(String args[]) {

        try {
            InputStreamReader in =
                new InputStreamReader(new FileInputStream(args[0]), args[1]);
            OutputStreamWriter out =
                new OutputStreamWriter(new FileOutputStream(args[2]), args[3]);
            int c = in.read();
            int n = 0;
            // Copies one decoded character at a time; n counts characters, not bytes.
            while (c != -1) {
                out.write(c);
                c = in.read();
                n++;
            }
            in.close();
            // Closing the writer flushes the encoded bytes, so the file lengths printed next are
            // final.
            out.close();
            System.out.println("Number of characters: " + n);
            System.out.println("Number of input bytes: " +
                (new File(args[0])).length());
            System.out.println("Number of output bytes: " +
                (new File(args[2])).length());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }
}
