/*
 * Escapes the four HTML-sensitive characters in a string. As a command-line tool, it gathers the
 * style blocks of the .html files in one directory into a CSS file, and writes a shell script that
 * fetches or copies the images those blocks reference. The first argument is the directory and the
 * second is the CSS path. The CSS file is appended to, and the script is written beside it with a
 * .sh suffix. Remote image urls are rewritten to local img/ paths unless the CSS path starts with
 * "orig".
 */
package mm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class Html {

    /**
     * Filter the specified string for characters that are sensitive to HTML
     * interpreters, returning the string with these characters replaced by the
     * corresponding character entities.
     *
     * @param value The string to be filtered and returned
     */
    public static String filter(String value) {
        if (value == null) {
            return (null);
        }
        // Does the passed string have any chars we need to modify? 
        if( value.indexOf("<") <0 && value.indexOf(">") <0 && value.indexOf("&") <0 && value.indexOf("\"") <0 ) return value;
        char content[] = new char[value.length()];
        value.getChars(0, value.length(), content, 0);
        // Leaves 50 chars of headroom for the longer entities. For example, "a<b" grows from 3 to
        // 6 chars as "a&lt;b".
        StringBuffer result = new StringBuffer(content.length + 50);
        for (int i = 0; i < content.length; i++) {
            switch (content[i]) {
            case '<':
                result.append("&lt;");
                break;
            case '>':
                result.append("&gt;");
                break;
            case '&':
                result.append("&amp;");
                break;
            case '"':
                result.append("&quot;");
                break;
            default:
                result.append(content[i]);
            }
        }
        return (result.toString());
    }

    public static void main(String args[]) throws Exception {
        File v[] = new File(args[0]).listFiles();
        Collection urls = new HashSet();
        StringBuffer all = new StringBuffer();
        PrintWriter cssWriter =
        new PrintWriter( new FileWriter(new File(args[1]),true));

        for (int i = 0; i < v.length; i++) {
            // Only names ending in .html, in any letter case, are read. The listing order decides
            // the order of the blocks in the CSS.
            if (!v[i].getName().toString().toLowerCase().endsWith(".html")) continue;
            BufferedReader fr = new BufferedReader(new FileReader(v[i]));
            String line;
            boolean markStart = false;
            while (null != (line = fr.readLine())) {
                // A block is announced by a line that begins with <!--, ends with --> and holds
                // --STYLE-- or ==STYLE== in any case. The block itself starts at the next line
                // that is exactly <style> after trimming.
                if ((line.toUpperCase().indexOf("--STYLE--") > 0 ||
                            line.toUpperCase().indexOf("==STYLE==") > 0) &&
                    line.startsWith("<!--") && line.endsWith("-->")) {
                    while (null != (line = fr.readLine())) {
                        if (line.trim().toLowerCase().equals("<style>")) {
                            markStart = true;
                            break;
                        }
                    }
                    if( markStart ) {
                        StringBuffer sb = new StringBuffer();

                        while( null != (line = fr.readLine()) ) {
                            if( line.trim().startsWith("/***") )
                                continue;
                            if( line.trim().toLowerCase().equals( "</style>"))
                                break;
                          

                            if( line.indexOf("url(") > 0 ) {
                                int start = line.indexOf("url(") + 3;
                                int end = line.indexOf(")", start);
                                String url= line.substring( start+1, end);
                                String url2 = url;
                                if( url.startsWith("'") || url.startsWith("\"")) 
                                    url2 = url.substring(1,url.length()-1 );
                                if( url.indexOf("://") > 0 ) {
                                    int pos = url2.lastIndexOf("/");
                                    url2 = "img/" + url2.substring( pos +1 )  ;
                                }
                                // With a CSS path starting with orig, lines keep their urls and
                                // nothing is printed, but each url is still recorded for the
                                // script.
                                if( !args[1].startsWith("orig")) {
                                    System.out.println(url + "=>" + url2 );
                                    line = line.replace(url, url2);
                                }
                                urls.add( url );
                            }
                            sb.append(line).append("\n");
                            
                        }
                        String cont = sb.toString().trim();

                        if (cont.length() > 0) {
                            String name = v[i].getName();
                            name = name.substring(0, name.lastIndexOf("."));
                            all.append("/*** ").append(name).append(" ***/\n");
                            all.append(cont).append("\n");
                        }
                    }
                }
            }
            fr.close();
        }
        cssWriter.println( all.toString());
        cssWriter.close();
        // Unlike the CSS file, the script is overwritten on every run. Each distinct url gives one
        // line: wget for remote ones, cp into the current directory for local ones. The url, without
        // its own quotes, is one single-quoted shell word.
        PrintWriter wget = new PrintWriter( new FileWriter( new File(args[1]+".sh")));
        // The set holds each url once, as written and with its quotes, in no set order.
        Iterator i=urls.iterator();
        while( i.hasNext() ) {
            String s=(String)i.next();
            if( s.startsWith("'") || s.startsWith("\"")) 
                s = s.substring(1,s.length()-1 );
            // For example, it's becomes 'it'\''s', which the shell reads back as it's.
            s = "'" + s.replace("'", "'\\''") + "'";
            if( s.indexOf("://") > 0) 
                wget.println("wget " + s);
            else
                wget.println("cp " + s + "  .");
        }
        wget.close();
    }

}
