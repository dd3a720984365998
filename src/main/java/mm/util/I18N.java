/*
 * Looks up display strings by key with a fallback, and holds the command-line tools that maintain
 * the key files. Default answers lookups from a map. Merge and Merge2 use Util to walk directory
 * trees of .i18n files and rebuild them into one output that lists each key once. Values are
 * filled from an earlier translated file that Util.load reads first, and that file's text from its
 * ##NO_OVERWRITE## line on is appended. Html and Java scan source files for quoted keys passed to
 * lookup calls, and print empty key= lines for each file.
 */
package mm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public interface I18N {
    // An i18n that does nothing
    public static final I18N NULL = new I18N.Default(new HashMap());

    public String getString(String s);

    public String getString(String s, String deflt);

    /** Generic local i18n. Keeps a string per key
     */
    public static class Default implements I18N {
        protected HashMap<String, String> prop;

        public Default(HashMap<String, String> map) {
            prop = map;
        }
        
        public void dump() {
            System.out.println( prop );
        }

        public String getString(String k) {
            return getString(prop, k, k);
        }

        public String getString(String k, String deflt) {
            return getString(prop, k, deflt);
        }

        /**
         * A null map yields the key itself, even when a default was passed. A missing or blank
         * value yields the default, so a line such as "a=" in a file acts as if the key were
         * absent.
         */
        protected String getString(HashMap<String, String> map, String key, String dflt) {
            if (map == null) return key;
            String res = map.get(key);
            if (res == null || res.trim().length() == 0)
                return dflt;
            return res;
        }

        /**
         * Gives one answer per implementation, in the same order; a null slot gets the default.
         */
        public static String[] getStrings(I18N impl[], String key, String deflt) {
            String[] res = new String[impl.length];
            for (int i = 0; i < res.length; i++) {
                if (impl[i] == null) res[i] = deflt;
                else
                    res[i] = impl[i].getString(key, deflt);
            }
            return res;
        }

    }


    public static class Merge {
        public static void main(String args[]) throws Exception {

            HashMap h = null;
            File dir = new File(args[0]);
            String enc = null;
            // The output sits inside the input directory and is named after it: directory msg
            // gives msg/msg.MERGED.I18N, or msg.MERGED.I18N.UTF-8 when an encoding is passed. The
            // merge reads only names ending in lower-case .i18n, so this output is never read back
            // as input.
            String out = dir.getAbsolutePath() + "/" + dir.getName() +
                ".MERGED.I18N";
            if( args.length > 1 ) {
                enc = args[1];
                out = out + "." + enc;
            }
            System.out.println( "Generate " + out );
            String extra=null;
            // The previous output is read before the FileOutputStream below truncates it. Its
            // values up to the ##NO_OVERWRITE## line fill h. extra holds that line and everything
            // after it, or null when there is no such line.
            if( new File( out ).exists() ) {
                h = new HashMap();
                FileInputStream fis = new FileInputStream(new File(out));
                extra = Util.load(h, fis, enc, false);
                fis.close();
            }
            Writer fw = null;
            if( enc != null )
                fw = new OutputStreamWriter( new FileOutputStream(out),enc);
            else
                fw = new OutputStreamWriter( new FileOutputStream(out));
            // When there is no previous output, h stays null and every key is written with an
            // empty value.
            Collection v=Util.xxxxxmergeDir( dir ,enc, h );

            Iterator i=v.iterator();
            while( i.hasNext() ) {
                fw.write((String)i.next());
            }
            if( extra != null ) {
                System.out.println("Append no-overwrite content");
                fw.write( extra ); // content of 'no overwrite'
            }
            fw.close();
        }
    }



    /** Merge all i18n files under the given directories into one.
     *
     * Arguments: dir... input-file output-file.
     * Each key takes its value from the input file, or stays empty.
     * Comment lines are kept.
     *
     */
    public static class Merge2 {
        public static void main(String args[]) throws Exception {
            String enc = "UTF-8";
            // The last two arguments are the input and output files, and all earlier ones are
            // directories. The directories are merged in argument order through one shared table,
            // so a key found in an earlier directory is normally not repeated for a later one.
            File f0 = new File( args[ args.length - 2]);
            File f1 = new File( args[ args.length - 1]);

            HashMap h = null;
            String extra = null;
            if (f0.exists()) {
                h = new HashMap();
                FileInputStream fis = new FileInputStream(f0);
                extra = Util.load(h, fis, enc, false);
                fis.close();
            } else {
                System.err.println( "No input : " + f0 );
            }

            // The input has been fully read and closed before the output is opened, so both may
            // name the same file.
            Writer fw = new OutputStreamWriter(new FileOutputStream(f1), enc);

            HashMap merged= new HashMap();
            List v = new LinkedList();
            for( int i=0; i< args.length-2; i++ )
                Util.mergeDir(new File(args[i]),merged, v, enc, h);

            Iterator i = v.iterator();
            while (i.hasNext()) {
                fw.write((String) i.next());
            }
            if (extra != null) {
                System.out.println("Append no-overwrite content");
                fw.write(extra); // content of 'no overwrite'
            }
            fw.close();
        }
    }

    public static class Html {
        public static void main(String args[]) throws IOException {
            getStrings(new File(args[0]), new PrintWriter(new FileWriter(args[1])));
        }

        public static void getStrings(File dir, PrintWriter out)
            throws IOException {
            if (dir.isDirectory()) {
                File files[] = dir.listFiles();
                if (files == null) return;
                for (int i = 0; i < files.length; i++) {
                    getStrings( files[i], out );
                }
                return;
            }
            if( !dir.getName().endsWith( ".html" )) return;
            // A file is skipped when old appears anywhere in its absolute path after the first
            // character, including inside longer names.
            if( dir.getAbsolutePath().indexOf("old") > 0 ) return;
            
            Collection v=new LinkedList();

            BufferedReader br = new BufferedReader(new FileReader(dir));
            String line;
            while (null != (line = br.readLine())) {
                // Only one call per line is taken, found by trying these patterns in this order,
                // whatever their position on the line.
                int index = line.indexOf("UI.format(");
                if( index<0 ) index=line.indexOf("UI.i18n(");
                if( index<0 ) index=line.indexOf("I18N.getString(");
                if( index<0 ) index=line.indexOf("i18n.getString(");
                if( index<0 ) continue;
                int s = line.indexOf("\"", index );
                if( s<0 ) continue;
                int e=s;
                // Finds the closing quote, skipping quotes preceded by a backslash. In
                // UI.i18n("say \"hi\"") both inner quotes are passed over, and the key is say
                // \"hi\" with its backslashes kept. With no closing quote, e ends at -1 and the
                // line is skipped.
                while( true ) {
                    e=line.indexOf("\"",e+1);
                    if( e<0 ) break;
                    if( '\\' != line.charAt( e-1 ) ) break; 
                }
                if( e <s ) continue;
                line=line.substring( s+1,e);
                // Literals equal to their upper-case form, such as OK or 123, are reported on
                // stderr and left out; Ok would be kept.
                if( !line.equals( line.toUpperCase() ))
                    v.add(line );
                else
                    System.err.println( "Not add "+ line );
            }
            br.close();
            if( v.size() ==0 ) return;
            String f = dir.getName();
            // Each file gets a # header line naming it, then one key= line per literal, each
            // followed by a blank line because the printed text ends in its own newline.
            out.println("\n#=================" + f + "====================");
            Iterator i=v.iterator();
            while( i.hasNext() ) {
                out.println(i.next() + "=\n");
            }
            out.flush();
        }
    }
    
    public static class Java {
        public static void main(String args[]) throws IOException {
            getStrings(new File(args[0]), new PrintWriter(new FileWriter(args[1])));
        }

        public static void getStrings(File dir, PrintWriter out)
            throws IOException {
            if (dir.isDirectory()) {
                File files[] = dir.listFiles();
                if (files == null) return;
                for (int i = 0; i < files.length; i++) {
                    getStrings( files[i], out );
                }
                return;
            }
            if( !dir.getName().endsWith( ".java" )) return;
            if( dir.getAbsolutePath().indexOf("old") > 0 ) return;
            
            Collection v=new LinkedList();

            BufferedReader br = new BufferedReader(new FileReader(dir));
            String line;
            String pk = "";
            while (null != (line = br.readLine())) {
                // Remembers the package for the header: "package mm.util;" gives mm.util. A file
                // without a package line gets a header that starts with a dot.
                if (line.trim().startsWith("package")) {
                    pk = line.substring("package".length()).trim();
                    int index = pk.indexOf(";");
                    if (index > 0) pk = pk.substring(0, index);
                    continue;
                }

                int index = line.indexOf("I18N.getString(");
                if( index<0 ) index=line.indexOf("i18n.getString(");
                if( index<0 ) index=line.indexOf("i18n(");
                if( index<0 ) continue;
                int s = line.indexOf("\"", index );
                if( s<0 ) continue;
                int e=s;
                while( true ) {
                    e=line.indexOf("\"",e+1);
                    if( e<0 ) break;
                    if( '\\' != line.charAt( e-1 ) ) break; 
                }
                if( e <s ) continue;
                line=line.substring( s+1,e);
                if( !line.equals( line.toUpperCase() ))
                    v.add(line );
                else
                    System.err.println( "Not add "+ line );
            }
            br.close();
            if( v.size() ==0 ) return;
            String f = pk + "." + dir.getName();
            out.println("\n#=================" + f + "====================");
            Iterator i=v.iterator();
            while( i.hasNext() ) {
                out.println(i.next() + "=\n");
            }
            out.flush();
        }

        public static short MAX_ID_LENGTH = 16;

        static boolean isDigit(char c) {
            return (c >= '0' && c <= '9');
        }

        static boolean isChar(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c == '_');
        }

        /**
         * Turns text into an upper-case identifier. A first character that is not an ASCII letter
         * or underscore gets a _ prefix, and every character outside A-Z, 0-9 and _ becomes _.
         * Save file gives SAVE_FILE, and 1st item gives _1ST_ITEM. A name longer than
         * MAX_ID_LENGTH keeps that many characters plus its full length, so "Open the selected
         * file" (22 characters) gives OPEN_THE_SELECTE22. An empty trimmed name throws at
         * charAt(0).
         */
        static String toId(String origName) {
            StringBuffer buf = new StringBuffer();
            origName = origName.trim();
            if (!isChar(origName.charAt(0)))
                origName = "_" + origName;
            origName = origName.toUpperCase();
            if (origName.length() <= MAX_ID_LENGTH) {

                for (int i = 0; i < origName.length(); i++) {
                    char c = origName.charAt(i);
                    if (isChar(c) || isDigit(c))
                        buf.append(c);
                    else
                        buf.append('_');
                }
            } else {
                for (int i = 0; i < MAX_ID_LENGTH; i++) {
                    char c = origName.charAt(i);
                    if (isChar(c) || isDigit(c))
                        buf.append(c);
                    else
                        buf.append('_');
                }
                buf.append("" + origName.length()); // use the length of the string as postfix
            }
            return buf.toString();
        }
    }


    public static class Util {
    /**
     * In full mode the ##NO_OVERWRITE## marker is ignored, the whole stream is parsed, and the
     * result is always null.
     */
    public static String load(HashMap<String, String> map, InputStream is, String enc)
        throws IOException {
        return load(map, is, enc, true);
    }

    /**
     * Load i18n file.
     *
     * Blank lines and comments starting with '#' are ignored.
     */
    private static String load(HashMap<String, String> map, InputStream is, String enc,
                               boolean full)
        throws IOException {

        BufferedReader br = null;
        if (enc != null ) 
            br = new BufferedReader(new InputStreamReader(is,enc));
        else
            br = new BufferedReader(new InputStreamReader(is));

        String line;
        boolean notrim=false;
        while (null != (line = br.readLine())) {
            // Lines that start and end with ### and are longer than ten characters, such as the
            // file headers mergeFile writes, are stored as keys themselves with the value ### FILE
            // ###.
            if( line.startsWith("###") && line.endsWith("###") && 
                line.length() > 10 ) {
                map.put( line, "### FILE ###");
                continue;
            }
            // In partial mode, parsing stops at the first line holding ##NO_OVERWRITE##. That line
            // and everything after it are returned below instead of being loaded.
            if( !full && line.indexOf("##NO_OVERWRITE##" ) >=0 ) break;
            // #NO_TRIM and #YES_TRIM switch trimming for the lines after them. They then fall
            // through to key parsing, which finds no separator in them.
            if( line.trim().equals("#NO_TRIM") ) {
                notrim=true;
            } else if( line.trim().equals("#YES_TRIM") ) {
                notrim=false;
            } else if( line.trim().indexOf('#') == 0 ) {
                continue;
            }
            // The first = wins, and : is used only when there is no =, so a:b=c gives key a:b and
            // value c. A line with its separator at column zero, or with none, is skipped, which
            // covers blank lines too. A repeated key keeps its last value.
            int index = line.indexOf("=");
            if( index<0 ) index = line.indexOf(":");
            if (index > 0) {
                // Under #NO_TRIM, " a = b " gives key " a " and value " b "; otherwise it gives a
                // and b.
                if( notrim ) {
                    map.put(line.substring(0, index), line.substring(index + 1));
                } else {
                    map.put(line.substring(0, index).trim(),
                            line.substring(index + 1).trim());
                }
            }
        }
        if( line==null ) return null;
        StringBuffer sb=new StringBuffer( line ).append("\n");
        while (null != (line = br.readLine())) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /** Add all keys from a .i18n file.
     */
    public static void load(HashMap<String, String> map, File f) throws IOException {
        String enc = null;
        // A name such as msg.i18n.UTF-8 takes its encoding from the text after .i18n.; plain
        // msg.i18n uses the platform default charset.
        int dot=f.getName().indexOf(".i18n.");
        if( dot >0 ) {
            enc= f.getName().substring(dot+6);
        }
        load( map, new FileInputStream( f ), enc );
    }

    /**
     * Same format and rules as the map version, but fills a Properties; with full set the result
     * is always null.
     */
    public static String load(Properties prop, InputStream is, String enc)
            throws IOException {
            return load(prop, is, enc, true);
        }

        private static String load(Properties prop, InputStream is, String enc,
                                   boolean full)
            throws IOException {

            BufferedReader br = null;
            if( enc != null )
                br = new BufferedReader(new InputStreamReader(is,enc));
            else
                br = new BufferedReader( new InputStreamReader(is));
            String line;
            boolean notrim=false;
            while (null != (line = br.readLine())) {
                if( line.startsWith("###") && line.endsWith("###") && 
                    line.length() > 10 ) {
                    prop.put( line, "### FILE ###");
                    continue;
                }
                if( !full && line.indexOf("##NO_OVERWRITE##" ) >=0 ) break;
                if( line.trim().equals("#NO_TRIM") ) {
                    notrim=true;
                } else if( line.trim().equals("#YES_TRIM") ) {
                    notrim=false;
                } else if( line.trim().indexOf('#') == 0 ) {
                    continue;
                }
                int index = line.indexOf("=");
                if( index<0 ) index = line.indexOf(":");
                if (index > 0) {
                    if( notrim ) {
                        prop.put(line.substring(0, index), line.substring(index + 1));
                    } else {
                        prop.put(line.substring(0, index).trim(),
                                line.substring(index + 1).trim());
                    }
                }
            }
            if( line==null ) return null;
            // rest of the file from the no-overwrite marker on
            StringBuffer sb=new StringBuffer( line ).append("\n");
            while (null != (line = br.readLine())) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }

    public static void load(Properties prop, File f) throws IOException {
        String enc = null;
        int dot=f.getName().indexOf(".i18n.");
        if( dot >0 ) {
            enc= f.getName().substring(dot+6);
        }
	load(prop, new FileInputStream( f ), enc);
    }

    /**
     * Uses a fresh table, so keys are deduplicated only within this tree. Returns the text chunks
     * in write order.
     */
    public static Collection xxxxxmergeDir(File f1, String enc, HashMap<String, String> existing) 
	throws Exception
    {
	HashMap m = new HashMap();
	List l = new LinkedList();
	mergeDir( f1, m, l, enc, existing );
	return l;
    }
    
    /**
     * Adds a header chunk for the file to v, then one chunk per comment group: the comment lines
     * plus the key lines after them. Each key line is written as key=value, with the value taken
     * from existing or left empty, so the file's own values are dropped. table is shared across
     * files and maps each key to the comment it was first seen under. With existing open=Ouvrir,
     * the lines "# Menu", "open=Open", "save=Save" give "# Menu\nopen=Ouvrir\nsave=\n".
     */
    private static void mergeFile(File f1, HashMap table, List v, String enc, HashMap existing)
	throws Exception
    {
	BufferedReader br = null;
        if( enc != null )
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f1),enc));
        else 
            br = new BufferedReader(new InputStreamReader(new FileInputStream(f1)));
	
	String line;
	String comment=null;
        StringBuffer cb=new StringBuffer();

        v.add("\n####      " + f1.getName() + "      ###\n" );
	while (null != (line = br.readLine())) {
	    // Header lines from an earlier merge are dropped here whatever their length, unlike in
	    // load, which keeps long ones.
	    if( line.startsWith( "###" ) && line.endsWith( "###" ) )
		// ignore
		continue;
            // A comment line closes the current group. comment then holds its text after the #,
            // and that text applies to every following key until the next comment line.
            if (line.trim().indexOf('#') == 0) {
                if( cb.length() > 0 ) {
                    v.add( cb.toString());
                    cb.setLength(0);
                }
                cb.append( line ).append("\n");
                comment = line.trim().substring(1);
            } else {
		// Only = separates here; lines with just a :, blank lines and any other text are dropped.
		int index = line.indexOf("=");
		if (index >0) {
                    // The key is trimmed, as load() reads it, so "a =x" has the key "a".
                    String key = line.substring(0, index ).trim();
                    String s = (String)table.get( key );
                    if( s== null ) {
                        // A key is recorded in table only when a comment came earlier in this
                        // file. A key seen before any comment is therefore written again if it
                        // recurs; a recorded key is skipped, with a warning when its comment
                        // differs.
                        if( comment != null )
                            table.put( key, comment);
                        String sb="";
                        if( existing != null ) {
                            sb = (String)existing.get( key );
                        }
                        if( sb == null ) sb = "";
                        cb.append(key+ "=" + sb ).append("\n");
                    } else if( comment != null && !comment.equals( table.get( key  ))) {
			System.out.println( "Warning merging file " + f1 + "\nName=" +
					    key + " " +  comment + ": " + table.get( key ));
		    }
                }
            }
        }
        br.close();
        v.add( cb.toString() ); // content for this particular file
    }

    static final FileFilter FF_I18N = new FileFilter() {
                public boolean accept(File f) {
                    if( f.isDirectory() ) return false;
                    return f.getName().endsWith(".i18n");
                }
            };

    static final FileFilter FF_DIR = new FileFilter() {
                public boolean accept(File f) {
                    return (f.isDirectory());
                }
            };

    private static void mergeDir( File dir, HashMap table, List v, String enc, HashMap existing )
	throws Exception
    {
            // Both branches accept the same plain files ending in .i18n. listFiles gives no
            // guaranteed order, so the output order follows the platform's listing.
            File files[] = null;
            if( enc==null ) {
                files=dir.listFiles( FF_I18N );
            } else {
                files = dir.listFiles(new FileFilter() {
                        public boolean accept(File f) {
                            if( f.isDirectory() ) return false;
                            return f.getName().endsWith(".i18n");
                        }
                    });
            }
	    if (files != null) {
                for( int i=0; i<files.length; i++ ) {
                    if(files[i].isDirectory() ) continue;
                    System.out.println( "Merge " + files[i] );
	            mergeFile(files[i], table, v, enc, existing);
                }
	    }
	    // Subdirectories are visited after all files of this directory, and only when the first
	    // listing succeeded.
	    if (files != null) {
                files = dir.listFiles( FF_DIR );
            }
                
            if (files != null) {
                for( int i=0; i<files.length; i++ ) {
                    if (files[i].isDirectory()) {
                         mergeDir( files[i], table, v, enc, existing );
                    }
                }
            }
    }

}
}
