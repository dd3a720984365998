/*
 * Copies a text file line by line from one character encoding to another. By default, the output
 * is named after the input plus a dot and the target encoding.
 */
package mm.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Convert from one encoding to another
 */
class I18NConv {

    public static void main(String args[]) throws Exception {

        if( args.length < 3 ) {
            System.out.println( "I18NConv  file  orig-enc new-enc [out-file]" );
            return;
        }
        String from = args[1];
        String to = args[2];
        String out=args[0] + "." + to;
        if( args.length >=4 ) {
            out=args[3];
        }
        System.out.println(out);
        BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream(  args[0] ), from  ));
        PrintWriter pw = new PrintWriter( new OutputStreamWriter(new FileOutputStream( out ), to ));

        String line;
        while( (line=br.readLine()) != null ) {
            // println ends every line, including the last, with the platform line separator,
            // whatever separator the input used.
            pw.println( line );
        }
        br.close();
        pw.close();
    }
}
